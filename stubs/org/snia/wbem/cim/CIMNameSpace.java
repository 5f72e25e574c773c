/*
 * Stand-in for the CIM client library's CIMNameSpace (no registry serves that library):
 * the URL of a CIM server (scheme, host and port) and a namespace on it.
 */
package org.snia.wbem.cim;

/**
 * A CIM server URL and a namespace on it.
 */
public class CIMNameSpace {

	String url;
	String nameSpace;

	/**
	 * @param url the server, e.g. https://host:5989
	 * @param nameSpace the namespace, e.g. root/cimv2
	 */
	public CIMNameSpace(String url, String nameSpace) {
		this.url = url;
		this.nameSpace = nameSpace;
	}

	/**
	 * @return the server URL
	 */
	public String getHostURL() {
		return url;
	}

	/**
	 * @return the namespace
	 */
	public String getNameSpace() {
		return nameSpace;
	}
}

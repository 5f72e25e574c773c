/*
 * Stand-in for the CIM client library's CIMObjectPath (no registry serves that library):
 * a class name in a namespace.
 */
package org.snia.wbem.cim;

/**
 * The path of a CIM class: its name and namespace.
 */
public class CIMObjectPath {

	String className;
	String nameSpace;

	/**
	 * @param className the class name
	 */
	public CIMObjectPath(String className) {
		this.className = className;
	}

	/**
	 * @param nameSpace the namespace, e.g. root/cimv2
	 */
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	/**
	 * @return the class name
	 */
	public String getObjectName() {
		return className;
	}

	/**
	 * @return the namespace
	 */
	public String getNameSpace() {
		return nameSpace;
	}
}

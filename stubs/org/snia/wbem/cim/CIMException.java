/*
 * Stand-in for the CIM client library's CIMException (no registry serves that library):
 * a failure known by its ID, e.g. CIM_ERR_METHOD_NOT_FOUND or CIMCLIENT_ERR_CONNECTION_FAILED.
 */
package org.snia.wbem.cim;

/**
 * A CIM failure with its ID; the message is never null.
 */
public class CIMException extends Exception {

	String id;

	/**
	 * @param id the failure ID
	 * @param message what failed
	 */
	public CIMException(String id, String message) {
		super(id + ": " + message);
		this.id = id;
	}

	/**
	 * @param id the failure ID
	 * @param cause the failure underneath
	 */
	public CIMException(String id, Throwable cause) {
		super(id + ": " + cause, cause);
		this.id = id;
	}

	/**
	 * @return the failure ID
	 */
	public String getID() {
		return id;
	}
}

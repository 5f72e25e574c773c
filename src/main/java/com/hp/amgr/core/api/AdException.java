/*
 * Base exception that keeps its message in its own field. getMessage returns that field, so
 * setMessage changes what callers read, while Throwable's own detail keeps the constructor text.
 */
package com.hp.amgr.core.api;

import java.io.Serializable;

/**
 * Base class of the exceptions of the AD API.
 */

public class AdException extends Exception implements Serializable {

	private static final long serialVersionUID = 3318950255490570626L;
	String message = "AdException";
	
	protected AdException() {super("AdException");}
	/**
	 * For a detail of "x", both messages become "AdException: x".
	 */
	protected AdException(String detail) {super("AdException: "+detail); message = "AdException: "+detail; }
	protected AdException(String msg, String detail) {super(msg+": "+detail); message = msg+": "+detail;}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}

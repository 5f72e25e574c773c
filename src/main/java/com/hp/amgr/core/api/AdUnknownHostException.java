/*
 * AdException whose message is "AdException: " followed by the host name.
 */
package com.hp.amgr.core.api;

public class AdUnknownHostException extends AdException {
	private static final long serialVersionUID = 5657401882788725548L;

	public AdUnknownHostException(String host) {
		super(host);
	}
}

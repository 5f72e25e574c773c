/*
 * AdException whose message is "AdException: " followed by the application id.
 */
package com.hp.amgr.core.api;

public class AdUnknownAppException extends AdException {
	private static final long serialVersionUID = 6717492577210798315L;

	public AdUnknownAppException(String appId) {
		super(appId);
	}
}

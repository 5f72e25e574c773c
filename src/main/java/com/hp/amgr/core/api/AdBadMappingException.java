/*
 * AdException whose message is "AdException: " followed by the given type.
 */
package com.hp.amgr.core.api;

public class AdBadMappingException extends AdException {
	private static final long serialVersionUID = 6805666419468291494L;

	public AdBadMappingException(String type) {
		super(type);
	}
}

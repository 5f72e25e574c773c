/*
 * AdException whose message is "AdException: " followed by the detail passed to the constructor.
 */
package com.hp.amgr.core.api;

/**
 * Signals insufficient filesystem permissions.
 */

public class AdFilesystemPermissionException extends AdException {
	private static final long serialVersionUID = 8259364484633297829L;

	public AdFilesystemPermissionException(String detail) {
		super(detail);
	}
}

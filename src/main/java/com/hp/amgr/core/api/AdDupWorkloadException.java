/*
 * AdException whose message is "AdException: " followed by the given detail.
 */
package com.hp.amgr.core.api;

public class AdDupWorkloadException extends AdException {
	private static final long serialVersionUID = 7394561481260089097L;

	public AdDupWorkloadException(String detail) {
		super(detail);
	}
}

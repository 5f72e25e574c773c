/*
 * AdException whose message is "AdException: " followed by the workload id.
 */
package com.hp.amgr.core.api;

public class AdUnknownWorkloadException extends AdException {
	private static final long serialVersionUID = 2896632852953839572L;

	public AdUnknownWorkloadException(String wlId) {
		super(wlId);
	}
}

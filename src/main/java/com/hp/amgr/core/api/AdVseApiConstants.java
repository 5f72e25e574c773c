package com.hp.amgr.core.api;

// API-specific constants AD / VSE interface.

public class AdVseApiConstants {
	/* constants used for hostGetApps() */
	public static final int TYPE_VISIBLE = 0x0001;
	/**
	 * Distinct bits, so TYPE_ values can be OR-ed; e.g. live and visible is 0x0003.
	 */
	public static final int TYPE_LIVE = 0x0002;
	public static final int TYPE_PROJECTABLE = 0x0004;
	/* flags used for appMap() and workloadMap() */
	public static final int PROJ_IGNOREVERSION = 0x0001;
	/**
	 * PROJ_ flags are separate bits for the flags mask of appMap and workloadMap.
	 */
	public static final int PROJ_IGNOREIMMUTABLE = 0x0002;
}

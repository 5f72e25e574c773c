/*
 * Stand-in for the CIM client library's GlobalConfig (no registry serves that library):
 * keeps the name of the trust manager class used for user/password logons over https.
 */
package org.snia.wbemcfg;

/**
 * Client-wide settings.
 */
public class GlobalConfig {

	static String trustManager = null;

	/**
	 * @param className the X509TrustManager class, built by its public no-argument constructor,
	 * that checks servers on user/password logons over https
	 */
	public static void setTrustManager(String className) {
		trustManager = className;
	}

	/**
	 * @return the trust manager class name, or null
	 */
	public static String getTrustManager() {
		return trustManager;
	}
}

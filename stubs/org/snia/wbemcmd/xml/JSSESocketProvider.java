/*
 * Stand-in for the CIM client library's JSSESocketProvider (no registry serves that library):
 * makes the TLS socket factory for user/password logons over https, checking the server with
 * the trust manager class GlobalConfig names.
 */
package org.snia.wbemcmd.xml;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.snia.wbem.cim.CIMException;
import org.snia.wbemcfg.GlobalConfig;

/**
 * TLS sockets for user/password logons.
 */
public class JSSESocketProvider {

	/**
	 * A socket factory that presents no client key and trusts servers through the trust manager
	 * GlobalConfig names (the JDK default when none is named).
	 * @return the socket factory
	 * @throws CIMException CIMCLIENT_ERR_SSL_HANDSHAKE_FAILED when the trust manager can't be made
	 */
	public static SSLSocketFactory getSocketFactory() throws CIMException {
		try {
			TrustManager[] tm = null;
			String name = GlobalConfig.getTrustManager();
			if (name != null) {
				tm = new TrustManager[] {
					(TrustManager) Class.forName(name).getConstructor().newInstance()
				};
			}
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tm, null);
			return ctx.getSocketFactory();
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new CIMException("CIMCLIENT_ERR_SSL_HANDSHAKE_FAILED", e.getCause());
		} catch (Exception e) {
			throw new CIMException("CIMCLIENT_ERR_SSL_HANDSHAKE_FAILED", e);
		}
	}
}

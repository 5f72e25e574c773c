package com.hp.amgr.io;

import com.hp.amgr.core.Properties;
import com.hp.amgr.core.api.AdVseApiSoapBindingImpl;
import com.hp.amgr.core.api.AmAdminApiSoapBindingImpl;

import java.rmi.registry.LocateRegistry;
import java.util.logging.Logger;

/**
 * The Amgr AD RMI Server class that starts RMI.
 */
public class AdRmiServer {

	static Logger logger = Logger.getLogger("am.rmi"); 

	/**
	 * Contructor. The server-side ad-server component.
	 */
	public AdRmiServer() {
	}
	
	/**
	 * Start the Amgr RMI server.
	 * @throws Exception
	 */
	public void start() throws Exception {
		// The registry listens on core.api.port (9146) with the ad-specific client and server socket
		// factories; it must exist before the bindMe calls below register into it.
		LocateRegistry.createRegistry(Properties.getProperties().getPropertyInt("core.api.port"), 
				CtxRmiClientSocketFactory.makeAdRmiClientSocketFactory(),
				CtxRmiServerSocketFactory.makeAdRmiServerSocketFactory());

		// Start *Api services ...
		
		AmAdminApiSoapBindingImpl.bindMe();
		AdVseApiSoapBindingImpl.bindMe();
	}

}

/*
 * Serves the admin operations to remote clients over RMI, exported through the custom client and
 * server socket factories and bound in the registry at core.api.port under the name AmAdminApi.
 * The calls that touch discovery data fetch the shared store from Data.getData on each call and
 * hand the work straight to it. Log level reads and changes go through the Logging helper.
 * stopServer ends the process from a separate thread after a delay. bindMe needs that registry to
 * be running already.
 */
package com.hp.amgr.core.api;

import com.hp.amgr.Constants;
import com.hp.amgr.core.Data;
import com.hp.amgr.core.DataInterfaceThick;
import com.hp.amgr.core.Host;
import com.hp.amgr.core.Properties;
import com.hp.amgr.io.CtxRmiClientSocketFactory;
import com.hp.amgr.io.CtxRmiServerSocketFactory;
import com.hp.amgr.io.SimSslUtil;
import com.hp.amgr.util.Logging;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RMI admin interface implementation for the Discovery Agent.
 */
public class AmAdminApiSoapBindingImpl 
		extends UnicastRemoteObject 
		implements AmAdminApi, Serializable {
	
	private static final long serialVersionUID = 6498352811069464920L; 

	static Logger logger = Logger.getLogger("am.admin");

	
	static final String keyPath = SimSslUtil.getAdKeyStorePath();

	public AmAdminApiSoapBindingImpl()
		throws IOException, RemoteException, GeneralSecurityException	{
		// Port 0 lets RMI pick any free port for the exported object, and clients find it through
		// the registry, so no fixed port is needed.
		super (0,
				CtxRmiClientSocketFactory.makeAdRmiClientSocketFactory(),
				CtxRmiServerSocketFactory.makeAdRmiServerSocketFactory());
	}

	public static void bindMe(
			) throws IOException, RemoteException, GeneralSecurityException, AlreadyBoundException {
		
		// Shares registry port core.api.port with the VSE API, bound here under its own name.
		Registry regi = LocateRegistry.getRegistry(null, Properties.getProperties().getPropertyInt("core.api.port"), CtxRmiClientSocketFactory.makeAdRmiClientSocketFactory());
		AmAdminApiSoapBindingImpl obj = new AmAdminApiSoapBindingImpl();
		regi.bind("AmAdminApi", obj);
  }

	public String getVersion()
	{
		String v = Constants.AMVERSION;
		logger.info("getVersion()");
		return v;
	}

	public void dump()
	{
		DataInterfaceThick data = Data.getData();
		logger.info("dump()");
		data.dump();
	}

	public String getLogLevel() {
		Level lev=Logging.getLevel();
		// Returns the level's name as Level.toString gives it, for example INFO.
		return  lev.toString();
	}
	
	public String setLogLevel(String level)
	{		
		try{
			// Level.parse takes a name such as FINE or a number such as 500; an unknown value
			// throws IllegalArgumentException, which is caught below.
			Level parsed = Level.parse(level);
			Logging.setLevel(parsed);
			logger.info("setLogLevel(\"" + level + "\")");
			return level;
		} catch (IllegalArgumentException e)
		{
			logger.warning("bad admin log command level: " + level);
			// The bad value is logged, then the same exception goes back to the remote caller in
			// place of a level string.
			throw e;
		}
		
	}

	public void addHost(String hostname)
	{
		DataInterfaceThick data = Data.getData();
		logger.info("addHost(\"" + hostname + "\")");
		// Passes Host.AgentSource.MANUAL so the store records that this host was added by hand.
		data.findaddHost(hostname, Host.AgentSource.MANUAL);
	}
	
	public void dumpRules()
	{
		DataInterfaceThick data = Data.getData();
		logger.info("dumpRules()");
		data.dumpRules();
	}
	
	public void stat()
	{
		DataInterfaceThick data = Data.getData();
		logger.info("stat()");
		data.stat();
	}

	public void stopServer()
	{
		// exit after a short delay so the remote call can return first
		Thread th = new Thread()
			{
			public void run()
				{
					// An interrupt only ends the wait early; the exit below still runs.
					try {Thread.sleep(3000);} catch (InterruptedException ee) {};
					// Status 0 ends the whole JVM, including every other RMI object exported from
					// it.
					System.exit(0);
				}
			};

		logger.warning("stopServer()");
		th.start();
	}
}

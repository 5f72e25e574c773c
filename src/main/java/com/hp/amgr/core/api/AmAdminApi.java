/*
 * Declares the admin operations a remote client can call over RMI: version and log level queries
 * and changes, adding a host by hand, diagnostic dumps and stats, and server shutdown.
 */
package com.hp.amgr.core.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI admin interface for the Discovery Agent.
 */
public interface AmAdminApi extends Remote {
	public String getVersion() throws RemoteException;
	public String getLogLevel() throws RemoteException; 
	public String setLogLevel(String level) throws RemoteException; 
	public void addHost(String host) throws RemoteException; 
	public void dump() throws RemoteException; 
	public void dumpRules() throws RemoteException; 
	public void stat() throws RemoteException; 
	public void stopServer() throws RemoteException;
}

/*
 * Holds one process-wide table of string settings, plus a separate settings table for each user
 * name. The constructor loads the server config file if it exists and then fills in defaults only
 * for keys the file did not set, so values from the file win. Reads are served from memory. Every
 * setter updates memory and then calls write(), which rewrites the global file and one file per
 * user under the data root. If the host name cannot be found, a directory cannot be created or a
 * file cannot be stored, the process ends with System.exit(1).
 */
package com.hp.amgr.core;

import com.hp.amgr.Constants;
import com.hp.amgr.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

public class Properties extends Accessor {
	
	java.util.Properties global = null;
	Hashtable perUser = null;
	
	protected static final Properties singleton = new Properties();
	
	Object sync = new Object();
	boolean doWrite = true;
	
	/**
	 * When the system property is absent, the result depends on enabled. When it is set but empty,
	 * valueEnabled is returned. Otherwise the raw text is returned.
	 */
	private String getEnableSysProp(String key, String valueEnabled, 
			String valueDisabled, boolean enabled) {
		
		String value = System.getProperty(key);
		if (value == null) {
			return enabled ? valueEnabled : valueDisabled;
		}
		
		if (value.length() == 0) {
			return valueEnabled;
		}
		
		return value;
	}
	
	/**
	 * Same rules as the String version. Example: absent with enabled=false gives valueDisabled,
	 * -Dkey alone gives valueEnabled, and -Dkey=3 gives 3. Non-numeric text makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	private int getEnableSysProp(String key, int valueEnabled, 
			int valueDisabled, boolean enabled) {
		
		String value = System.getProperty(key);
		if (value == null) {
			return enabled ? valueEnabled : valueDisabled;
		}
		
		if (value.length() == 0) {
			return valueEnabled;
		}
		
		return Integer.parseInt(value);
	}
	
	private String getSysProp(String key, String value) {
		
		return getEnableSysProp(key, value, value, true);
	}

	private Object getSysProp(String key, int value) {

		return getEnableSysProp(key, value, value, true);
	}
	
	/**
	 * Sets the key only if it is absent, so a value loaded from the config file or set earlier is
	 * never overwritten by a default.
	 */
	private void initProperty(String k, String v) {
		if (!global.containsKey(k)) {
			global.setProperty(k, v);
		}
	}
	
	private void initProperty(String k, long v) {
		initProperty(k, Long.toString(v)); 
	}
	
	private Properties()
	{
		global = new java.util.Properties();
		perUser = new Hashtable();
		
    	String NAME = "agmr";

    	// The local host name becomes the default for core.hostname. Without it the process exits
    	// before any defaults are set.
    	String hostName = null;
    	try {
    		hostName = InetAddress.getLocalHost().getHostName();
    	} catch (UnknownHostException uhe) {
    		logger.severe("can't get own hostname");
    		System.exit(1);
    	}
    	
    	// This must run before the initProperty calls, because those calls only fill keys that are
    	// still missing after the file is loaded.
    	readConfig();
    	
    	// With no system property this becomes 0, because enabled is false. -Dam.verification with
    	// an empty value gives 1, and any other value is used as given.
    	initProperty("am.verification", 
    			getEnableSysProp("am.verification", 1, 0, false));
    	
    	// write() builds its output directories from this key, so a dataroot set in the config
    	// file moves where properties are saved.
    	initProperty("dataroot", SEPARATOR + "var" + SEPARATOR + "opt" + 
    			SEPARATOR + "amgr");
    	
    	initProperty("execroot", SEPARATOR + "opt" + SEPARATOR + "amgr");
    	
    	initProperty("procmaploc", SEPARATOR + "var" + SEPARATOR + "opt" + 
    			SEPARATOR + "amgr" + SEPARATOR + "procmaps" + SEPARATOR);
    	
    	initProperty("workloadloc", SEPARATOR + "var" + SEPARATOR + "opt" + 
    			SEPARATOR + "amgr" + SEPARATOR + "server" + SEPARATOR + 
    			"workloads" + SEPARATOR);

    	// Server Host Name & Ports
    	
    	initProperty("core.hostname", hostName);
    	initProperty("core.agent.port", Constants.PORTCOREAGENT);
    	initProperty("core.agent.port.ssl", Constants.PORTCOREAGENTSSL);
		initProperty("agent.port", Constants.PORTAGENT);
    	initProperty("core.admin.port", Constants.PORTCOREADMIN);
    	initProperty("core.api.port", Constants.PORTCOREADAPI);
    	
    	// Run interval times and timeouts
    	
    	initProperty("sim.interval", 15*60);
    	initProperty("sim.authentication", 1);
		initProperty("vse.interval", 10);
    	// Stored as the string "300". The int widens to the long overload, which formats it with
    	// Long.toString.
    	initProperty("eventspruner.interval", 5*60);
    	initProperty("matcher.interval", 5);
    	initProperty("stater.interval", 10);
    	initProperty("templatereader.interval", 30);
    	initProperty("threadwatcher.interval", 10);
    	initProperty("agent.interval.process", 60);
    	initProperty("agent.interval.package", 300);
    	initProperty("agentmonitor.interval", 10);
    	initProperty("agent.timeout.factor", 4);

    	initProperty("agent.autoacceptcert", "off");
    	initProperty("core.RetryDiscovery", "off");
    	initProperty("core.DynamicDiscovery", "off");
    	
    	// Listen Queue for sockets

    	initProperty("core.backlog", 1000);
    		
    	// Log rotation parameters
    	
    	initProperty("log.limit", 20*1024*1024);
    	initProperty("log.count", 2);
    	
    	initProperty("build.time", Constants.AMBUILDEPOC);
    	initProperty("version", Constants.AMVERSION);
    	initProperty("protoversion", Constants.AMPROTOVERSION);
    	// The cast picks the long overload; the value is stored as "0".
    	initProperty("timebomb", (long)0);
    	initProperty("build.machine", Constants.AMBUILDMACHINE);
    	
        // Captured once, when the singleton is built. A value already loaded from the config file
        // takes precedence.
        initProperty("time.start", System.currentTimeMillis());
    	
    	// Limit on historical archiving of events
    	
    	initProperty("events.globalmaxevents", 500);
    	
    	initProperty("host.throttle.interval", 100);

    	// Time between Garbage Collection invocations
    	
    	initProperty("gcer.interval", 300);
	}
	
	/**
	 * Joins every key=value pair, each preceded by a space, into a single info log line.
	 */
	public void log()
	{
		String s = "";
		for (Enumeration e = global.propertyNames(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			s += " "+ key + "=" + global.getProperty(key);
		}
		logger.info("global properties:"+s);
	}
	
	public static Properties getProperties() { return singleton; }
	
	public boolean haveProperty(String name) {
		return null != global.getProperty(name);
	}
	
	/**
	 * True only for the exact, case-sensitive text "on". A missing key, "ON" or "true" all give
	 * false.
	 */
	public boolean isOn(String name) { 
		
		String s = global.getProperty(name);
		if (null == s) {
			return false;
		}
		if (!s.equals("on")) {
			return false;
		}
		return true;
	}
	
	public String[] getKeys() { 
		
		Vector v = new Vector();
		for (Enumeration e = global.propertyNames(); e.hasMoreElements(); ) {
			v.add((String)e.nextElement());
		}
		return Util.toArray(v);
	}
	
	public String[] getUsers() {
		
		Vector v = new Vector();
		for (Enumeration e = perUser.keys(); e.hasMoreElements(); ) {
			v.add((String)e.nextElement());
		}
		return Util.toArray(v);
	}
	
	public String[] getUserKeys(String user) {
		
		Vector v = new Vector();
		java.util.Properties prop = (java.util.Properties)perUser.get(user);
		if (null != prop) {
			for (Enumeration e = prop.propertyNames(); e.hasMoreElements(); ) {
				v.add((String)e.nextElement());
			}
		}
		return Util.toArray(v);
	}
	
	/**
	 * The assert only fires when assertions are enabled. Otherwise a missing key returns null to
	 * the caller.
	 */
	public String getProperty(String key) {
		
		String s = global.getProperty(key);
		assert(s != null): "missing property "+key;
		return s;
	}
	
	/**
	 * A missing key and a non-numeric value both return 0, so a caller cannot tell them apart from
	 * a stored "0".
	 */
	public int getPropertyInt(String key) {

		String s = global.getProperty(key);
		if (null == s) {
			return 0;
		}
		
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}
	
	public boolean haveUser(String user) {
		java.util.Properties p = (java.util.Properties)perUser.get(user);
		if (null == p) {
			return false;
		}
		return true;
	}
	
	public boolean haveProperty(String user, String name) {
		java.util.Properties p = (java.util.Properties)perUser.get(user);
		if (null == p) {
			return false;
		}
		return null != p.getProperty(name);
	}
	
	/**
	 * Returns null both when the user has no table and when the key is missing from it.
	 */
	public String getUserProperty(String user, String name) { 
		
		java.util.Properties p = (java.util.Properties)perUser.get(user);
		if (null == p) {
			return null;
		}
		String s = p.getProperty(name);
		return s;
	}
	
	/**
	 * Each setter call rewrites every properties file, so a batch of n updates performs n full
	 * writes.
	 */
	public void setProperty(String key, String value) {
		global.setProperty(key, value);
		write();
	}
	
	public void setProperty(String key, int value) {
		global.setProperty(key, Integer.toString(value));
		write();
	}
	
	public void setProperty(String key, long value) {	
		global.setProperty(key, Long.toString(value));
		write();
	}
	
	/**
	 * The user's table is created on first use. Per-user tables start empty at construction
	 * because readConfig fills only the global table.
	 */
	public void setUserProperty(String user, String key, String value) {
		
		java.util.Properties p = (java.util.Properties)perUser.get(user);
		if (null == p) {
			p = new java.util.Properties();
			perUser.put(user, p); 
		}
		p.setProperty(key, value);
		write();
	}

	public void setUserProperty(String user, String key, int value)	{
		
		java.util.Properties p = (java.util.Properties)perUser.get(user);
		if (null == p) {
			p = new java.util.Properties();
			perUser.put(user, p); 
		}
		p.setProperty(key, Integer.toString(value));
		write();
	}

	/**
	 * A missing file is not an error and leaves only the defaults. A read failure is logged and
	 * startup continues. Errors while closing the stream are ignored.
	 */
	private void readConfig()
	{
		File file = new File(SEPARATOR + "var" + SEPARATOR + "opt" + SEPARATOR + 
				"amgr" + SEPARATOR + "server.properties");
		if (!file.exists()) {
			return;
		}
		
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			global.load(is);
			
		} catch(IOException ioe) { 
			
			logger.log(Level.SEVERE, "io exception reading "+file.toString(), ioe);
			
		} finally {
			
			try {
				if (null != is) {
					is.close();
				}
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * The sync lock covers only the check of doWrite. The directory and file writes that follow
	 * run outside it.
	 */
	private void write()
	{
		synchronized (sync) {
			if (!doWrite) {
				return;
			}
		}
		
		// Both paths come from dataroot. getProperty would assert if dataroot were missing, but
		// the constructor always supplies a default for it.
		String propRoot = getProperty("dataroot") + SEPARATOR + "properties";
		String userpropRoot = getProperty("dataroot") + SEPARATOR + "properties" + 
				SEPARATOR + "user";
		
		File dir = new File(propRoot);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				logger.severe("failed to mkdir "+propRoot);
				System.exit(1);
			}
		}
		dir = new File(userpropRoot);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				logger.severe("failed to mkdir "+userpropRoot);
				System.exit(1);
			}
		}
		
		// The global table goes to a file named "global", and each user's table goes to
		// user/<name>.
		write(propRoot+SEPARATOR+"global", global, "global AM properties");
		
		for (Enumeration e = perUser.keys(); e.hasMoreElements(); ) {
			
			String name = (String)e.nextElement();
			java.util.Properties props = (java.util.Properties)perUser.get(name);
			write(userpropRoot+SEPARATOR+name, props, "AM properties for user "+name);
		}
	}
	
	/**
	 * createNewFile's result is ignored, so an existing file is simply reused. FileOutputStream
	 * then truncates it before store writes the header and entries.
	 */
	private void write(String fileName, java.util.Properties props, 
			String header) {
		
		File file = null;
		try {
			file = new File(fileName);
			file.createNewFile();
			
		} catch(IOException ioe) {
			logger.log(Level.SEVERE, "io exception creating "+fileName, ioe);
			System.exit(1);
		}
		try {
			FileOutputStream os = new FileOutputStream(file);
			try {
				props.store(os, header);
			} finally {
				os.close();
			}
			
		} catch(IOException ioe) {
			logger.log(Level.SEVERE, "io exception storing "+fileName, ioe);
			System.exit(1);
		}
	}
}

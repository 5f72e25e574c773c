/*
 * Holds the server's whole in-memory model in one shared instance: hosts, packages, abstract,
 * installed and running applications, platforms, template files, a bounded event log and
 * workloads, each in its own table. Most methods lock the table they scan, so a multi-step pass
 * sees a steady view. Template files use the separate syncTemplates lock instead. Key lookups
 * return null when nothing is stored under the key, and the findadd methods search by matching
 * fields before building a new object. The count and key methods summarise the tables for
 * statistics and clients, and some event queries nest locks in the order rApps, then aApps, then
 * eventsHash.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Hostname;
import com.hp.amgr.util.Ukey;
import com.hp.amgr.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Callers reach the one store through getInstance. Guarded blocks lock the table object itself,
 * which is the same monitor that Hashtable and Vector methods take internally, so a lone put
 * cannot interleave with a synchronized scan of the same table.
 */
public class DataServer extends Data implements DataInterfaceThick {

	/**
	 * Lets statMemory turn byte counts into whole megabytes.
	 */
	final int MB = 1024 * 1024;
	
	/**
	 * Keyed by each host's own ukey. addHost keeps only the first host stored under a key.
	 */
	Hashtable<Ukey,Host> hosts = new Hashtable<Ukey,Host>();
	
	/**
	 * The monitor of this table also guards packParentless, so the two package collections always
	 * change together.
	 */
	Hashtable<Ukey,Package> packBypack = new Hashtable<Ukey,Package>();
	
	/**
	 * Packages whose parent is not known yet. Each successful addPackage retries connectParent on
	 * every entry and drops the ones that connect.
	 */
	Vector<Package> packParentless = new Vector<Package>();

	Hashtable<Ukey,AbstractApplication> aApps = new Hashtable<Ukey,AbstractApplication>();
	Hashtable<Ukey,InstalledApplication> iApps = new Hashtable<Ukey,InstalledApplication>();
	Hashtable<Ukey,RunningApplication> rApps = new Hashtable<Ukey,RunningApplication>();
	/**
	 * addEventable fills this table and getEventable reads it, logging at severe level when a key
	 * is missing.
	 */
	Hashtable<Ukey,Eventable> eventables = new Hashtable<Ukey,Eventable>();
	
	Hashtable<Ukey,Platform> platforms = new Hashtable<Ukey,Platform>();
	
	/**
	 * Maps file name strings to TemplateFile objects. This table and userTemplateFiles are guarded
	 * by syncTemplates, not by their own monitors.
	 */
	Hashtable amgrTemplateFiles = new Hashtable();
	Hashtable userTemplateFiles = new Hashtable();
	/**
	 * eventsHash gives lookup by key and eventsVector keeps arrival order with the oldest event at
	 * index 0. Both change together under eventsHash's lock so that their sizes stay equal.
	 */
	Hashtable<Ukey,Event> eventsHash = new Hashtable<Ukey,Event>();
	Vector<Event> eventsVector = new Vector<Event>();
	
	/**
	 * Keyed by the workload id string rather than by a Ukey.
	 */
	Hashtable<String,VseWorkload> vseWorkloads = new Hashtable<String,VseWorkload>();
	
	long startTime = 0;
	
	/**
	 * Time series of heap sizes and object counts. statMemory appends one time stamp and one set
	 * of measurements on each call.
	 */
	RealInterval dataset = new RealInterval();
	
	/**
	 * Single lock for both template file tables and every template read or write. getSyncTemplates
	 * hands it out so callers can hold it across several calls.
	 */
	Object syncTemplates = new Object();

	/**
	 * Built once when the class is initialised, so getInstance returns the same object from every
	 * thread without extra locking.
	 */
	protected final static DataServer singleton = new DataServer();

	protected DataServer() {
		logger.info("dataserver initialized");
		startTime = System.currentTimeMillis();
	}

	public static DataInterfaceThick getInstance() {
		return singleton;
	}
	
	public void clean() {
		assert(false) : "implement me";
	}

	public int getHostCount() {
		return hosts.size();
	}

	public int getActiveHostCount() {
		return hosts.size();
	}

	public Host[] getHosts() {
		synchronized (hosts) {
			// The copy is taken while the hosts lock is held, so a concurrent addHost cannot
			// change the table partway through the copy.
			return Host.toArray(hosts);
		}
	}
	
	public boolean isHostEnableVisible(Ukey hKey) {
		Host h = getHost(hKey);
		// An unknown key reads as not visible instead of failing.
		return (h == null ? false : h.isEnableVisible());
	}
	public void setHostEnableVisible(Ukey hKey, boolean vis) {
		Host h = getHost(hKey);
		if (h != null)
			h.setEnableVisible(vis);
		
	}

	
	public Host[] getVisibleHosts() {
		// Visible hosts are gathered under the lock, and the array is built after the lock is
		// released from this private snapshot.
		Vector<Host> v = new Vector<Host>();
		synchronized(hosts) {
			for (Enumeration e = hosts.elements(); e.hasMoreElements();) {
				Host h = (Host)e.nextElement();
				if (h.isVisible())
					v.add(h);
			}
		}
		return Host.toArray(v);
	}	
	
	public Ukey[] getVisibleHostKeys() {
		Vector<Host> v = new Vector<Host>();
		synchronized (hosts) {
			for (Enumeration e=hosts.elements(); e.hasMoreElements();) {
				Host h = (Host)e.nextElement();
				if (h.isVisible())
					v.add(h);
			}
		}
		// Keys are taken from the collected hosts after the lock is released, so the result
		// matches the snapshot even if hosts change meanwhile.
		Ukey[] a = new Ukey[v.size()];
		for (int i = 0; i < v.size(); i++)
			a[i] = v.get(i).getUkey();
		return a;
	}



	public Ukey[] getMatchHosts(String shortname) {
		// Several hosts can share one short name, so the key of every host that matches is
		// returned.
		Vector<Ukey> v = new Vector<Ukey>();
		synchronized (hosts) {
			for (Enumeration e=hosts.elements(); e.hasMoreElements();) {
				Host h = (Host)e.nextElement();
				if (h.sameShortName(shortname))
					v.add(h.getUkey());
			}
		}
		return Ukey.toArray(v);
	}	


	public void addHost(Host host) {
		synchronized (hosts) {
			// A second host with the same key fails an assertion when assertions are enabled.
			// Otherwise it is ignored and the first host stays stored.
			if (! hosts.containsKey(host.getUkey())) {
				hosts.put(host.getUkey(), host);
			} else {
				assert(false) : "host " + host.getName() + " already in data";
			}
		}
	}
	
	public Host getHost(Ukey ukey) {
		Host h = null;
		
		// Returning early also avoids Hashtable.get, which throws NullPointerException on a null
		// key.
		if (ukey == null)
			return null;
		
		synchronized (hosts) {
			h = hosts.get(ukey);
		}
		
		return h;
		
	}


	public Host getHost(String dnsName) {
			
		Host h = null;
		
		if (dnsName == null)
			return null;

		// Two cheap table lookups come first: one with the name exactly as given and one with its
		// short form from Hostname.getShortName.
		Ukey ukey1 = Host.makeUkey(dnsName);
		Ukey ukey2 = Host.makeUkey(Hostname.getShortName(dnsName));
		String canonicalName = null;
		
		// The lock is released before any DNS work, so slow name resolution does not block other
		// users of the hosts table.
		synchronized (this.hosts) {
			h = this.hosts.get(ukey1);
			if (h != null)
				return h;
			h = this.hosts.get(ukey2);
			if (h != null)
				return h;
		}
		// didn't find the host
		
		try {
			// A resolution failure is swallowed and leaves canonicalName null, which skips the
			// canonical-name stage.
			canonicalName = InetAddress.getByName(dnsName).getCanonicalHostName();
		} catch (Exception e) {}
		
		if (canonicalName != null) {
			Ukey ukey3 = Host.makeUkey(canonicalName);	
			synchronized (this.hosts) {					
				h = this.hosts.get(ukey3);
				if (h != null)
					return h;
			}
		}	
		
		InetAddress[] allAddrs = null;
		try {
			// This last stage resolves every address for the name and compares it with the
			// addresses each stored host knows.
			allAddrs = InetAddress.getAllByName(dnsName);
		} catch (Exception e) {}
		
		if ((allAddrs != null) && (allAddrs.length > 0)) {
			
			synchronized (this.hosts) {
				// search through all hosts and check for a match
				for (Enumeration e = this.hosts.elements(); e.hasMoreElements() ;) {
					Host localHost = (Host)e.nextElement();
					if (localHost.matchInetAddresses(allAddrs)) {
						h = localHost;
						break;
					}
				}
				
				// Returns null when the addresses resolved but no stored host matched them.
				return h;
			}
		}
		
		return h;
	}


	/**
	 * A host matches only when its short name matches and its IP string is exactly equal. The
	 * platform and source arguments play no part in the match.
	 */
	private Host findHost(String hostname, String ip, Platform platform, Host.AgentSource source) {
		
		// This lock is reentrant, and findaddHost already holds it when it calls here.
		synchronized (this.hosts) {
			
			for (Enumeration e = this.hosts.elements(); e.hasMoreElements();) {
				Host host = (Host)e.nextElement();
				if ((Hostname.equalShortName(host.getName(), hostname)) && (ip.equals(host.getIP()))) {
					return(host);
				}
			}
		}
		return(null);
	}

	
	public Host findaddHost(String hostname, String ip, Platform platform, Host.AgentSource source) {
		
		Host host = null;
		boolean found = true;
		// The search and the construction happen under one hosts lock.
		synchronized (this.hosts) {
			host = this.findHost(hostname, ip, platform, source);
			
			if (host == null) {
				found = false;
				
				// The new host is built from the arguments and returned. This method does not put
				// it into hosts, which is what addHost does.
				host = new Host(hostname, platform, source);
				host.setIp(ip);
			}
		}
		// workPush runs only for a host that was not found and came from an agent. It is called
		// after the hosts lock has been released.
		if ((!found) && (source == Host.AgentSource.AGENT)) {
			SimReader.getInstance().workPush();
		}
		
		return(host);
	}
	
	public Host findaddHost(String hostname, Host.AgentSource source) {
		// The IP comes from resolving the name through Hostname.getIP before the shared lookup
		// runs.
		String ip = Hostname.getIP(hostname);
		return (this.findaddHost(hostname, ip, null, source));
	}

	public Host findaddHost(String hostname, String ip, Host.AgentSource source) {
		return (this.findaddHost(hostname, ip, null, source));
	}
	
	public Ukey[] getHostKeys() {
		synchronized (hosts) {
			return Ukey.toArray(hosts);
		}
	}

	
	/**
	 * pct is recomputed on every pass, so after the loop it equals connected divided by the table
	 * size. For example, 3 connected out of 4 hosts gives 0.75. An empty table skips the loop and
	 * returns 0.
	 */
	public double getConnectedPct() {
		double pct = 0;
		synchronized (hosts) {
			double connected = 0;
			for (Enumeration e = this.hosts.elements(); e.hasMoreElements(); ) {
				final Host h = (Host)e.nextElement();
				if (h.isConnected())
					connected = connected+1;
				
				pct = connected / this.hosts.size();
			}
		}
		return pct;
	}
	
	public long getProcessInterval(Ukey hostKey) {
		// Unknown hosts report an interval of 0.
		Host h = getHost(hostKey);
		if (h!= null)
			return h.getProcessInterval();
		return 0;
	}

	public long getPackageInterval(Ukey hostKey) {
		Host h = getHost(hostKey);
		if (h!= null)
			return h.getPackageInterval();
		return 0;
	}

	/**
	 * Fraction of stored packages that are complete. For example, 8 complete out of 10 gives 0.8.
	 */
	public float getWarmup() {
		int total = 0;
		int complete = 0;
		synchronized(this.packBypack) {
			total = this.packBypack.size();
			for (Enumeration e = this.packBypack.elements(); e.hasMoreElements();) {
				final Package pkg = (Package)e.nextElement();
				if (pkg.isComplete())
					complete += 1;
			}
		}
		// With no packages the method returns 0 instead of computing 0/0, which would be NaN.
		if (total == 0)
			return 0;
		return ((float)complete / total);
	}

	public void addAbstractApplication(AbstractApplication aApp) {
		synchronized (aApps) {
			// A duplicate key is ignored and the first application stays stored.
			if ( ! aApps.containsKey(aApp.getUkey())) {
				aApps.put(aApp.getUkey(), aApp);
			}
		}
	}

	public AbstractApplication getAbstractApplication(Ukey ukey) {
		AbstractApplication aApp = null;
		synchronized (aApps) {
			aApp = aApps.get(ukey);
		}
		// A missing key is logged as a warning and null is returned. Several callers use this
		// method partly for that log line.
		if (aApp == null)
			logger.warning("missing aapp for key " + ukey);
		return aApp;
	}


	/**
	 * Find AApp that matches, null if not found.
	 */
	public AbstractApplication findAbstractApplication(Matchable matchable) {
		// Linear scan that returns the first application whose matches() accepts the argument, in
		// the table's enumeration order.
		synchronized (aApps) {
			for (Enumeration e = aApps.elements(); e.hasMoreElements();) {
				AbstractApplication aApp = (AbstractApplication)e.nextElement();
				if (aApp.matches(matchable)) {
					return aApp;
				} 
			}
			return(null);
		}
	}
	

	/**
	 * Find AApp or add a new one if not found
	 */
	public AbstractApplication findaddAbstractApplication(Matchable matchable) {
		// aApps stays locked across the search and the construction. findAbstractApplication takes
		// the same lock again, which is allowed because Java locks are reentrant. A new
		// application is returned but not stored by this method.
		synchronized (aApps) {
			AbstractApplication aApp = findAbstractApplication(matchable);
			if (aApp == null) {
				aApp = new AbstractApplication(matchable);
					logger.fine("match: data: add aapp " + matchable.getName() + " to Data");
			}
			return(aApp);
		}
	}

	public int getAbstractApplicationCount() {
		synchronized (aApps) {
			return aApps.size();
		}
	}

	public Ukey[] getAbstractApplicationKeys() {
		synchronized (aApps) {
			return Ukey.toArray(aApps);
		}
	}

	public boolean isAbsAppVisible(Ukey aappKey) {
		AbstractApplication aApp = getAbstractApplication(aappKey);
		boolean vis = false; 
		if (aApp != null)
			vis = aApp.isVisible();
		return vis;
	}

	public void addInstalledApplication(InstalledApplication iApp) {
		synchronized (iApps) {
			// A duplicate key is ignored, so the first installed application stays stored.
			if ( ! iApps.containsKey(iApp.getUkey())) {
				iApps.put(iApp.getUkey(), iApp);
			}
		}
	}

	public void delInstalledApplication(InstalledApplication iApp) {
		synchronized (iApps) {
			iApps.remove(iApp.getUkey());
		}
	}

	
	public int getInstalledApplicationCount() {
		synchronized (iApps) {
			return iApps.size();
		}
	}


	public Ukey[] getInstalledApplicationKeys() {
		synchronized (iApps) {
			return Ukey.toArray(iApps);
		}
	}


	public Ukey[] getInstalledApplicationKeys(Ukey hostKey) {
		// An unknown host gives null, which is different from a host with no installed
		// applications.
		Host h = getHost(hostKey);
		if (h== null)
			return null;
		return h.getInstalledApplicationKeys();
	}


	public InstalledApplication getInstalledApplication(Ukey ukey) {
		InstalledApplication iApp = null;
		synchronized (iApps) {
			iApp = iApps.get(ukey);
		}
		if (iApp == null)
			logger.warning("missing iapp for key " + ukey);
		return iApp;
	}

	public boolean isInstAppVisible(Ukey iappKey) {
		InstalledApplication iApp = getInstalledApplication(iappKey);
		boolean vis = false; 
		if (iApp != null)
			vis = iApp.isVisible();
		return vis;
	}


	public void addRunningApplication(RunningApplication rApp) {
		// There is no explicit lock here, but Hashtable.put locks rApps itself. Unlike the other
		// add methods, an existing entry with the same key is replaced.
		rApps.put(rApp.getUkey(), rApp);
	}

	public int getRunningApplicationCount() {
		int count = 0;
		synchronized (rApps) {
			// Internal and dead running applications are not counted.
			for (RunningApplication ra : rApps.values())
				if (!ra.isInternal() && !ra.isDead())
					count++;
		}
		return count;
	}

	public Ukey[] getRunningApplicationKeys() {
		synchronized (rApps) {
			return Ukey.toArray(rApps);
		}
	}

	public Ukey[] getRunningApplicationKeys(Ukey hostKey) {
		Host h = getHost(hostKey);
		if (h== null)
			return null;
		return h.getRunningApplicationKeys();
	}


	public Ukey[] getRunningApplicationKeysByMatchable(Ukey ukey) {
		// Matches are gathered in a temporary table keyed by ukey, so each application appears
		// once in the result.
		Hashtable<Ukey,RunningApplication> mrApps = new Hashtable<Ukey,RunningApplication>();
		synchronized (rApps) {
			for (Enumeration e = rApps.elements(); e.hasMoreElements();) {
				final RunningApplication rApp = (RunningApplication)e.nextElement();
				// Applications without a real matchable are skipped, since there is no key to
				// compare.
				final Matchable matchable = rApp.getRealMatchable();
				if ((matchable != null) && matchable.getUkey().sameAs(ukey))
					mrApps.put(rApp.getUkey(), rApp);
			}
		}
		return Ukey.toArray(mrApps);
	}

	public Ukey[] getLiveRunningApplicationKeys() {
		// This method and getDeadRunningApplicationKeys split rApps by isDead, so each application
		// appears in exactly one of the two results for the same state of the table.
		Hashtable<Ukey,RunningApplication> lrApps = new Hashtable<Ukey,RunningApplication>();
		synchronized (rApps) {
			for (Enumeration e = rApps.elements(); e.hasMoreElements();) {
				final RunningApplication rApp = (RunningApplication)e.nextElement();
				if (! rApp.isDead())
					lrApps.put(rApp.getUkey(), rApp);
			}
		}
		return Ukey.toArray(lrApps);

	}

	public Ukey[] getDeadRunningApplicationKeys() {
		Hashtable<Ukey,RunningApplication> drApps = new Hashtable<Ukey,RunningApplication>();
		synchronized (rApps) {
			for (Enumeration e = rApps.elements(); e.hasMoreElements();) {
				final RunningApplication rApp = (RunningApplication)e.nextElement();
				if (rApp.isDead())
					drApps.put(rApp.getUkey(), rApp);
			}
		}
		return Ukey.toArray(drApps);
	}
	
	public RunningApplication getRunningApplication(Ukey ukey) {
		RunningApplication rApp = null;
		synchronized (rApps) {
			rApp = rApps.get(ukey);
		}
		if (rApp == null)
			logger.warning("missing rapp for key " + ukey);
		return rApp;
	}

	public RealInterval getRunningApplicationDataset(Ukey ukey) {   
		RunningApplication rApp = getRunningApplication(ukey);
		if (rApp == null)
			return null;
		return rApp.getDataset();
	}
	
	public boolean isRunAppVisible(Ukey rappUkey) {
		RunningApplication rApp = getRunningApplication(rappUkey);
		boolean vis = false; 
		if (rApp != null)
			vis = rApp.isVisible();
		return vis;
	}


	public void addEventable(Eventable e) {
		if ( ! eventables.containsKey(e.getUkey())) {
			eventables.put(e.getUkey(), e);
		}
	}

	public Eventable getEventable(Ukey ukey) {
		// A null key returns null before the table is touched. A key that is not stored is logged
		// at severe level.
		if (ukey == null)
			return null;
		Eventable e = null;
		synchronized (eventables) {
			e = eventables.get(ukey);
		}
		if (e == null)
			logger.severe("missing eventable for key " + ukey);
		return e;
	}




	public boolean isWarm() {
		// TODO: implement figuring out warmth
		return true;
	}


	/**
	 * Returns the template lock so a caller can group several template calls together. The
	 * template methods lock it again reentrantly.
	 */
	public Object getSyncTemplates() {
		return syncTemplates;
	}


	public void dump() {
		logger.info("start dumping data");
		// Collects the entities from every table into one list and calls dump on each. Templates
		// come from getTemplates, so a user template hides an amgr template with the same key here
		// as well.
		Vector<Entity> entities = new Vector<Entity>();
		entities.addAll(hosts.values());
		entities.addAll(packBypack.values());
		entities.addAll(aApps.values());
		entities.addAll(iApps.values());
		entities.addAll(rApps.values());
		entities.addAll(List.of(getTemplates()));
		entities.addAll(eventsVector);
		entities.addAll(vseWorkloads.values());
		for (Entity entity : entities)
			entity.dump();
		logger.info("finish dumping data");
	}

	public void dumpRules() {

		logger.info("start dumping rules");

		FileOutputStream os = null;
		try {
			// Any earlier rules dump is removed before the new file is opened, so each run starts
			// with an empty file.
			final File file = new File("/var/opt/amgr/logs/amrules");
			if (file.exists())
				file.delete();
			os = new FileOutputStream(file);
			// Autoflush means each println is written through at once, so a failure partway keeps
			// the rules written so far.
			final PrintWriter pw = new PrintWriter(os, true);

			final Package[] packages = this.getPackages();
			// Packages write and check their rules first, then templates do the same.
			for (int i = 0; i < packages.length; i++) {
				packages[i].dumpRules(pw);
				packages[i].checkRules();
			}

			final Template[] templates = this.getTemplates();
			for (int i = 0; i < templates.length; i++) {
				templates[i].dumpRules(pw);
				templates[i].checkRules();
			}
			// Closing the writer also closes os. The finally block covers the case where an
			// exception skips this line.
			pw.close();
		} catch (final Exception e) {
			// Any failure is logged with its location, and the partly written file is left in
			// place.
			this.logger.warning("while dumping rules caught "+e+" at "+Util.getLocAll(e));
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
				this.logger.warning("closing the rules dump failed: "+e);
			}
		}

		logger.info("finish dumping rules");

	}

 

	public void stat() {   
		
		// Each host logs its own statistics first, then the totals are logged and statMemory
		// records a new dataset sample.
		final Host[] localHosts = getHosts();
		for (int i=0; i<localHosts.length; i++)
			localHosts[i].stat();

		this.statObjects();
		this.statMemory();
    
	}

	public void statObjects() {
		// Builds one log line of abbreviated counts. Each count takes its own lock, so the figures
		// are not one atomic snapshot.
		String s = "data objects:";
		s = s + " ho=" + hosts.size();
		s = s + " pr=" + this.getProcessCount();
		s = s + " sy=" + this.getSystemCount();
		s = s + " de=" + this.getDebrisCount();
		s = s + " teFU=" + userTemplateFiles.size();
		s = s + " teU=" + this.getUserTemplateCount();
		
		s = s + " teFA=" + amgrTemplateFiles.size();
		s = s + " teA=" + this.getAmgrTemplateCount();

		
		s = s + " pa=" + this.getPackageCount();
		s = s + " paC=" + this.getCompletePackageCount();
		s = s + " paP=" + this.getPendingPackageCount();
		s = s + " paN=" + this.getParentlessPackageCount();
		s = s + " apI=" + this.getInstalledApplicationCount();
		s = s + " apR=" + this.getRunningApplicationCount();
		s = s + " wu=" + this.getWarmup();
		s = s + " wl=" + this.getVseWorkloadCount();
		logger.info(s);
	}

	public void statMemory() {
		final Runtime runtime = Runtime.getRuntime();
		String s = "memory:";
		// Integer division truncates. For example, 1,572,864 free bytes is logged as 1m.
		s = s + " free="+runtime.freeMemory()/MB+"m";
		s = s + " total="+runtime.totalMemory()/MB+"m";
		s = s + " max="+runtime.maxMemory()/MB+"m";
		logger.info(s);
    
		// update dataset while we're at it
		this.dataset.addTime(System.currentTimeMillis());
		
		this.dataset.addMeasurement(Metric.Type.Maxheap, runtime.maxMemory());
		// Used heap is total minus free. For example, a total of 512 MB with 200 MB free records
		// 312 MB, expressed in bytes.
		this.dataset.addMeasurement(Metric.Type.Usedheap, runtime.totalMemory()-runtime.freeMemory());
		this.dataset.addMeasurement(Metric.Type.Processes, this.getProcessCount());
		this.dataset.addMeasurement(Metric.Type.System, this.getSystemCount());
		this.dataset.addMeasurement(Metric.Type.Debriss, this.getDebrisCount());
		this.dataset.addMeasurement(Metric.Type.PackAll, this.getPackageCount());
		this.dataset.addMeasurement(Metric.Type.PackCompl, this.getCompletePackageCount());
		this.dataset.addMeasurement(Metric.Type.Hosts, hosts.size());
	}

	public long getTime() {
		return System.currentTimeMillis();
	}

	public RealInterval getDataset() {
		return dataset;
	}

	public long getStartTime() {
		return startTime;
	}
	
/**
   * Get the count of Package objects in this Data server.
   *
   * @return count of Package objects in this Data server
   */
	public int getPackageCount() {
		synchronized (packBypack) {
			return packBypack.size();
		}
	}

	/**
	 * Get the count of parentless Package objects in this Data server.
	 *
	 * @return count of parentless Package objects in this Data server
	 */
	public int getParentlessPackageCount() {
		synchronized (packBypack) {
			// The parentless list is read under the packBypack lock, which is the lock that guards
			// its updates.
			return packParentless.size();
		}
	}

	/**
	 * Get the count of pending Package objects in this Data server.
	 *
	 * @return count of pending Package objects in this Data server
	 */
	public int getPendingPackageCount() {
		int n = 0;
		synchronized (packBypack) {
			// Counts packages marked pending, which getPackageRequests does as it hands them out.
			for (Enumeration e = packBypack.elements(); e.hasMoreElements();) {
				final Package pkg = (Package)e.nextElement();
				if (pkg.isPending())
					n++;
			}
			return n;
		}
	}

	/**
	 * Get the count of complete package objects in this Data server.
	 *
	 * @return count of complete package objects in this Data server
	 */
	public int getCompletePackageCount() {
		int n = 0;
		synchronized (packBypack) {
			for (Enumeration e = packBypack.elements(); e.hasMoreElements();) {
				final Package pkg = (Package)e.nextElement();
				if (pkg.isComplete())
					n++;
			}
			return n;
		}
	}

  /**
   * Get the Package objects.
   *
   * @return the array of Package objects
   */
	public Package[] getPackages() {
		synchronized (packBypack) {
			return Package.toArray(packBypack);
		}
	}

	/**
	 * Get the package keys.
	 * 
	 * @return the array of package keys
	 */
	public Ukey[] getPackageKeys() {
		synchronized (packBypack) {
			// The array is sized and filled under the same lock, so its length matches the number
			// of keys written into it.
			final Ukey[] ukeys = new Ukey[packBypack.size()];
			int i = 0;
			for (Enumeration e = packBypack.elements(); e.hasMoreElements();) {
				final Package pckage = (Package)e.nextElement();
				ukeys[i++] = pckage.getUkey();
			}
			return ukeys;      
		}
	}

	/**
	 * Get the top level package keys.
	 *
	 * @return the array of top level package keys
	 */
	public Ukey[] getTopPackageKeys() {
		final Vector<Ukey> ukeys = new Vector<Ukey>();
		synchronized (packBypack) {
			for (Enumeration e = packBypack.elements(); e.hasMoreElements();) {
				final Package pckage = (Package)e.nextElement();
				// Only packages that report isTop are included.
				if (pckage.isTop())
					ukeys.add(pckage.getUkey());
			}
			return Ukey.toArray(ukeys);      
		}
	}

	/**
	 * Get the packages that match the specified platform.
	 *
	 * @param platform
	 *    the Platform to match Packages
	 * @return the array of Package objects whose Platform match that specified
	 */
	public Package[] getPackages(Platform platform) {
		final Vector v = new Vector();
		synchronized (packBypack) {
			for (Enumeration e = packBypack.elements(); e.hasMoreElements();) {
				final Package pkg = (Package)e.nextElement();
				if (pkg.matches(platform)) {
					v.add(pkg);
				}
			}
		}
		return Package.toArray(v);
	}


	/**
   * Add a Package object into the Data server.
   *
   * @param pkg
   *    the Package object to be added into the Data server
   */
	public void addPackage(Package pkg) {
		synchronized (packBypack) {
			// A duplicate key fails an assertion when assertions are enabled. Otherwise it is
			// ignored.
			if ( ! packBypack.containsKey(pkg.getUkey())) {
				packBypack.put(pkg.getUkey(), pkg);
        logger.info("match: data: add pkg "+pkg.getName());

				// A new package may be the parent some waiting package needs, so the parentless
				// list is retried. The walk runs backwards so that remove(i) only shifts entries
				// already visited. For example, with [A, B, C] where C connects, C is removed and
				// B and A keep their indices.
				for(int i = packParentless.size() - 1; i >= 0; --i) {
					Package child = packParentless.get(i);
					if (child.connectParent()) {
						logger.info("connected parentless package " + child.getFingerprint() + " to " + child.getParent().getFingerprint());
						packParentless.remove(i);
					}
				}
			} else {
				assert(false) : "package " + pkg.getName() + " already in data";
			}
		}
	}
   
	/**
	 * Add a parentless package.
	 * @param pkg
	 *            the Package object to be added into the Data server
	 */
	public void addPackageParentless(Package pkg) {
		synchronized (packBypack) {
			// The comparison uses object identity, so only the very same object added twice is
			// ignored.
			for (int i = 0; i < packParentless.size(); ++i) {
				Package p = packParentless.get(i);
				if (pkg == p)
					return;
			}
			packParentless.add(pkg);
			logger.info("found parentless package " + pkg.getFingerprint());
		}
	}

	public Package getPackage(Ukey ukey) {
		// Returning early avoids Hashtable.get, which throws NullPointerException on a null key.
		if (ukey == null)
			return null;
		synchronized (packBypack) {
			return packBypack.get(ukey);
		}
	}

  /**
   * Get the file listing for a given Package.
   *
   * @param ukey
   *    the key for the Package of interest
   * @return the array of file name strings for the Package of interest
   */
  public String[] getPackageFiles(Ukey ukey) {
    Package pkg = null;
		synchronized (packBypack) {
			pkg = packBypack.get(ukey);
		}
    // An unknown package gives null, while getPackageFileCount gives 0 in the same case.
    if (pkg == null)
      return null;
    return pkg.getFiles();
  }


	/**
	 * Get the Ukey of all package's children.
	 *
	 * @param ukey
	 *         Ukey of requested package
	 * @return the array of children Ukey 
	 */
	public Ukey[] getChildrenKeys(Ukey ukey) {
		Package pkg= null;
		synchronized (packBypack) {
			pkg = packBypack.get(ukey);
		}
		if (pkg == null)
			return null;
		return pkg.getChildrenKeys();
	}


	/**
   * Get the count of the file listing for a given Package.
   *
   * @param ukey
   *    the key for the Package of interest
   * @return count of files for the Package of interest
   */
  public int getPackageFileCount(Ukey ukey) {
    Package pkg = null;
		synchronized (packBypack) {
			pkg = packBypack.get(ukey);
		}
    if (pkg == null)
      return 0;
    return pkg.getFileCount();
  }
  
  
  /**
   * Get the total count of files for a given Package plus all its descendants' packages.
   *
   * @param ukey
   *    the key for the Package of interest
   * @return total count of files for the Package plus all descendants' packages of interest
   */
  public int getPackageTreeFileCount(Ukey ukey) {
    Package pkg = null;
		synchronized (packBypack) {
			pkg = packBypack.get(ukey);
		}
    if (pkg == null)
      return 0;
    return pkg.getTreeFileCount();
  }



	public boolean isPackageVisible(Ukey pkgKey) {
		Package pkg = this.getPackage(pkgKey);
		boolean ret = false;
		if (pkg != null)
			ret = pkg.isVisible();
		return(ret);
	}
	

	public void setPackageVisibility(Ukey pckageKey, boolean vis) {
		Package pkg = this.getPackage(pckageKey);
		if (pkg != null)
			pkg.setVisible(vis);
	}


	/**
	 * Find Package by matching name and platform.
	 * 
	 * @param name
	 *    Package name to match
	 * @param platform
	 *    Platform to match
	 * @return the matching package, null if not found
	 */
	public Package findPackage(String name, Platform platform) {
		// The isLoggable check skips building the message string when fine logging is off.
		if (logger.isLoggable(Level.FINE))
			logger.fine("match: data: fpkg: name=" + name + " platform=" + platform);
		Vector<Package> candidates = new Vector<Package>();
		synchronized (packBypack) {
			for (Enumeration e = this.packBypack.elements(); e.hasMoreElements();) {
				Package pkg = (Package) e.nextElement();
				if (pkg.matches(name, platform)) {
					candidates.add(pkg);
				}
			}
		}
		// When several packages match, the first one in enumeration order is kept and each of the
		// others is logged as discarded. Hashtable order is not defined, so which package wins is
		// not fixed.
		if (candidates.size() > 0) {
			for (int i = 1; i < candidates.size(); ++i) {
				if (logger.isLoggable(Level.WARNING))
					logger.warning("match: data: fpkg: discarded candidate parent "
							+ candidates.get(i).getName() + ":" + candidates.get(i).getVersion()
							+ " in favor of " + candidates.get(0).getVersion());
			}
			return candidates.get(0);
		}
		return null;
	}

  /**
   * Find Package by matching name, version and platform.
   *
   * @param name
   *    Package name to match
   * @param version
   *    Package version to match
   * @param platform
   *    Platform to match
   * @return the Package for the arguments, null if not found
   */
  public Package findPackage(String name, String version, Platform platform) {
    if (logger.isLoggable(Level.FINE))
      logger.fine("match: data: fpkg: name=" + name + " version=" + version + " platform=" + platform);
    // Exact lookup by the key that Package.makeUkey derives from all three fields. Hashtable.get
    // locks the table itself.
    return packBypack.get(Package.makeUkey(name, version, platform));
  }


  /**
   * Find Package or add a new one if not found.
   *
   * @param name
   *    Package name to match
   * @param version
   *    Package version to match
   * @param platform
   *    Platform to match
   * @return the found or newly created Package for the arguments
   */
	public Package findaddPackage(String name, String version, Platform platform) {
		// Interning makes equal name and version strings share one instance across all packages.
		if (name != null) {
			name = name.intern();
		}
		if (version != null) {
			version = version.intern();
		}
		// The lookup and the construction share one lock. A new package is returned but not stored
		// by this method.
		synchronized (packBypack) {
			Package pkg = findPackage(name, version, platform);
			if (pkg == null) {
				pkg = new Package(name, version, platform);
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("new package " + pkg.getName());
				}
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("existing package " + pkg.getName() + " for name=" + name + " verion=" + version + "platform=" + platform);
				}
			}
			return pkg;
		}
	}


	/**
	 * Get the next set of package requests.
	 * @param host
	 *          the Host requesting packages
	 * @param maxsize
	 *          the limit for the number of requested packages
	 */
	public Package[] getPackageRequests(Host host, int maxsize) {
		final Vector<Package> v = new Vector<Package>();
		synchronized (packBypack) {
			// The scan stops once maxsize packages have been picked, so a maxsize of 0 or less
			// returns none.
			for (Enumeration e = packBypack.elements(); e.hasMoreElements()
					&& (v.size() < maxsize);) {
				final Package pkg = (Package) e.nextElement();
				// Packages that are complete, are patches, or are already pending are skipped, as
				// are packages not on this host. Each package picked is marked pending for this
				// host, so a later call does not hand it out again. For example, with maxsize 2
				// and three eligible packages, two are marked and the third waits for the next
				// call.
				if (!(pkg.isComplete() || pkg.isPatch() || pkg.isPending())
						&& pkg.onHost(host)) {
					pkg.setPending(host);
					v.add(pkg);
				}
			}
		}
		if (v.size() > 0)
			logger.info("asking " + v.size() + " packages from "
					+ host.getName());
		return Package.toArray(v);
	}



	public int getProcessCount() {
		// Sums the process count of every host while holding the hosts lock.
		int n = 0;
		synchronized (hosts) {
			for (Enumeration e = hosts.elements(); e.hasMoreElements();) {
				Host host = (Host)e.nextElement();
				n += host.getProcessCount();
			}
		}
		return n;
	}


	public int getProcessCount(Ukey appKey) {
		// An unknown application reports 0 processes. getRunningApplication still logs a warning
		// for it.
		RunningApplication ra = getRunningApplication(appKey);
		if (ra == null)
			return 0;
		return ra.getProcessCount();
	}



	public Ukey[] getProcessKeys(Ukey appKey) {
		RunningApplication ra = getRunningApplication(appKey);
		if (ra == null)
			return null;
		return ra.getProcessKeys();
	}

	public Process getProcess(Ukey appKey, Ukey procKey) {
		RunningApplication ra = getRunningApplication(appKey);
		if (ra == null)
			return null;
		return ra.getProcess(procKey);
	}


	public int getSystemCount() {
		int n = 0;
		synchronized (hosts) {
			for (Enumeration e = hosts.elements(); e.hasMoreElements();) {
				Host host = (Host)e.nextElement();
				n += host.getSystemCount();
			}
		}
		return n;
	}

	public int getMatchedCount() {
		int n = 0;
		synchronized (hosts) {
			for (Enumeration e = hosts.elements(); e.hasMoreElements();) {
				Host host = (Host)e.nextElement();
				n += host.getMatchedCount();
			}
		}
		return n;
	}


	public int getDebrisCount() {
		int n = 0;
		synchronized (hosts) {
			for (Enumeration e = hosts.elements(); e.hasMoreElements();) {
				Host host = (Host)e.nextElement();
				n += host.getDebrisCount();
			}
		}
		return n;
	}


	public Ukey[] getDebrisKeys(Ukey hostKey) {
		Host h = null;
		synchronized (hosts) {
			// The host is fetched straight from the table, so unlike getHost a null key reaches
			// Hashtable.get.
			h = hosts.get(hostKey);
		}
		if (h== null)
			return null;
		return h.getDebrisKeys();
	}


	public Process getDebris(Ukey hostKey, Ukey debrisKey) {
		Host h = null;
		synchronized (hosts) {
			h = hosts.get(hostKey);
		}
		if (h== null)
			return null;
		return h.getDebris(debrisKey);
	}

	public int getUserTemplateCount() {
		int n = 0;
		// Sums the template count of every user file while holding the template lock.
		synchronized(syncTemplates) {
			for (Enumeration e = userTemplateFiles.elements(); e.hasMoreElements();) {
				final TemplateFile tf = (TemplateFile)e.nextElement();
				n += tf.getTemplateCount();
			}
		}
		return n;
	}

	public int getAmgrTemplateCount() {
		int n = 0;
		synchronized(syncTemplates) {
			for (Enumeration e = amgrTemplateFiles.elements(); e.hasMoreElements();) {
				final TemplateFile tf = (TemplateFile)e.nextElement();
				n += tf.getTemplateCount();
			}
		}
		return n;
	}

	public int getTemplateCount() {
		// The keys come from the merged template set, so a key that is both a user and an amgr
		// template counts once. The total can therefore be lower than the sum of the two per-file
		// counts.
		final Ukey[] templates = this.getTemplateKeys();
		return (templates == null? 0 : templates.length);
	}

	
  public boolean templatesModified(long time) {
	  return true;
  }

  public boolean isTemplateExist(Ukey ukey) {
	    boolean exist = false;
	    // getTemplates takes syncTemplates again reentrantly. Keys are compared with equals, so
	    // the match depends on Ukey's equality rather than on object identity.
	    synchronized(syncTemplates) {
	       final Template[] templates = this.getTemplates();
	       for (int i = 0; i < templates.length; i++) {
	          if(templates[i].getUkey().equals(ukey)) {
    	         exist = true;
		         break;
			   }
	       }
		return exist;
	    }

	  
  }

  /**
   * Get all templates for the specified platform, user and amgr Templates.
   *
   * @param platform
   *    the Platform to selects Templates
   * @return the array of all Template objects for the specified Platform
   */
  public Template[] getTemplates(Platform platform) {

	// Keying by ukey is what lets user templates hide amgr templates with the same key.
	final Hashtable hash = new Hashtable();
	if (platform == null)
		logger.fine("getTemplates");
	else {
		// With assertions enabled, an imprecise platform fails here.
		assert(platform.isPrecise()) : "imprecise platform in Data.getTemplates()";
		logger.fine("getTemplates for " + platform.toString());
	}
	synchronized(syncTemplates) {
		
		// getTemplates for all user templates
		for (Enumeration e = userTemplateFiles.elements(); e.hasMoreElements();) {
			final TemplateFile tf = (TemplateFile)e.nextElement();
			final Template[] templates = tf.getTemplates();
			if (templates != null)
				for (int i = 0; i < templates.length; i++) {
					// A null platform selects every template. Otherwise only templates that match
					// the platform are added.
					if (platform == null) {
						hash.put(templates[i].getUkey(), templates[i]);
					} else if (templates[i].matches(platform)) {
						hash.put(templates[i].getUkey(), templates[i]);
					}
				}
		}
 
		// add all Amgr templates if non-colliding (key collides with user)
		for (Enumeration e = amgrTemplateFiles.elements(); e.hasMoreElements();) {
			final TemplateFile tf = (TemplateFile)e.nextElement();
			final Template[] templates = tf.getTemplates();
			if (templates != null)
				for (int i = 0; i < templates.length; i++) {
					if (platform != null) {
						if (! templates[i].matches(platform))
							logger.fine("getTemplates skip template "+templates[i]+" platform "+platform);
						else if (! hash.containsKey(templates[i].getUkey()))
							hash.put(templates[i].getUkey(), templates[i]);
					} else if (! hash.containsKey(templates[i].getUkey()))
						hash.put(templates[i].getUkey(), templates[i]);
				}
		}

	}
  
	if (platform == null)
		logger.fine("getTemplates got " + hash.size());
	else
		logger.fine("getTemplates for " + platform.toString() + " got " + hash.size());
	return Template.toArray(hash);

  }


  /**
   * Get all templates for all platforms.
   *
   * @return the array for all Template objects
   */
  public Template[] getTemplates() {
    return getTemplates(null);
  }



	/**
	 * Get the keys of all templates for all platforms.
	 *
	 * @return the array for keys to all Template objects
	 */
	public Ukey[] getTemplateKeys() {
	
		Template[] templates = this.getTemplates();

		Ukey[] keys = new Ukey[templates.length];
		for(int i = 0; i < templates.length; i++) {
			keys[i] = templates[i].getUkey();		}
		return keys;
	}





  public Template getTemplate(Ukey ukey) {

    // A null key returns null before any file is searched.
    if (ukey == null)
      return null;

		// User files are searched before amgr files, so on a shared key the user template wins,
		// which is the same order getTemplates uses.
		synchronized(syncTemplates) {

			// check user templates
			for (Enumeration e = userTemplateFiles.elements(); e.hasMoreElements();) {
				final TemplateFile tf = (TemplateFile)e.nextElement();
				final Template t = tf.getTemplate(ukey);
				if (t != null)
					return t;
			}

			// check amgr templates
			for (Enumeration e = amgrTemplateFiles.elements(); e.hasMoreElements();) {
				final TemplateFile tf = (TemplateFile)e.nextElement();
				final Template t = tf.getTemplate(ukey);
				if (t != null)
					return t;
			}

			return null;
		}
  }

	public Template getTemplateBykey(String key){
	    return getTemplate(new Ukey(key));
	}
  
  public TemplateFile findUserTemplateFile(String filename) {
	  synchronized (syncTemplates) {
		  return (TemplateFile)userTemplateFiles.get(filename);
		}
	}

	public TemplateFile findaddUserTemplateFile(String filename) {
	        TemplateFile tf = null; 
	        // The lookup and the creation share one lock, so two callers asking for the same file
	        // name get the same TemplateFile. The log line runs after the lock is released.
	        synchronized (syncTemplates) {

	            tf = findUserTemplateFile(filename);
	            if (tf != null)
	                return tf;

	            tf = new TemplateFile(filename);
	            userTemplateFiles.put(filename, tf);
	        }

	        logger.info("createad user template file " + filename);
	        return tf;
	    }


	public TemplateFile findAmgrTemplateFile(String filename) {
		synchronized (syncTemplates) {
			return (TemplateFile)amgrTemplateFiles.get(filename);
		}
	}
	public TemplateFile findaddAmgrTemplateFile(String filename) {
	    TemplateFile tf = null; 
	    // Same find-or-create pattern as for user files, but on the amgr table.
	    synchronized (syncTemplates) {
	        tf = findAmgrTemplateFile(filename);
	        if (tf != null)
	            return tf;
	        tf = new TemplateFile(filename);
	        amgrTemplateFiles.put(filename, tf);
	        }
	    logger.info("createad amgr template file " + filename);   
	    return tf;
	}
	

	public void validateUserTemplateFiles() {
	        synchronized(syncTemplates) {
	            for (Enumeration e = userTemplateFiles.elements(); e.hasMoreElements();) {
	                final TemplateFile tf = (TemplateFile)e.nextElement();
	                // A file that fails validate is logged, refreshed and removed from the table.
	                if (!tf.validate()) {
	                    logger.info("user template file " + tf.getName() + " was deleted");
	                    tf.refresh();
	                    userTemplateFiles.remove(tf.getName());
	                }
	                // The templates of every file scanned, including one just removed, are then
	                // flagged as user templates.
	                Template[] templates = tf.getTemplates();
	                for (int i = 0; i < templates.length; i++) {
	                    templates[i].setUser(true);
	                }
	            }
	        }
	    }


	public void validateAmgrTemplateFiles() {
	        synchronized(syncTemplates) {
	            for (Enumeration e = amgrTemplateFiles.elements(); e.hasMoreElements();) {
	                final TemplateFile tf = (TemplateFile)e.nextElement();
	                // Amgr files that fail validate are refreshed and removed. Their templates are
	                // not re-flagged.
	                if (!tf.validate()) {
	                    logger.info("amgr template file " + tf.getName() + " was deleted");
	                    tf.refresh();
	                    amgrTemplateFiles.remove(tf.getName());
	                }
	            }
	        }
	    }

	public void addUserTemplate(Template t) throws AmExceptionDuplicateEntity {
		synchronized(syncTemplates) {
			try {
				// The TemplateFile built from the template supplies the file name used to find an
				// existing file.
				final TemplateFile tf = new TemplateFile(t);
				TemplateFile realTf = this.findUserTemplateFile(tf.getName());
				// With no existing file, the new file is created on disk with the template and
				// registered under its name.
				if (realTf == null) {
				    tf.create(t);
					userTemplateFiles.put(tf.getName(), tf);
				} else {
					// A key that already exists in the file is rejected. The exception is caught
					// below and rethrown as AmExceptionDuplicateEntity.
					if(realTf.getTemplate(t.getUkey()) != null) {		
					   throw new AmExceptionDuplicateObject(t.getUkey().toString(), "Can not create template with duplicated key, "+ t.getUkey());
					}
				    realTf.update(t);		
				}
				// Reached only when the add succeeded, so a rejected template is not flagged as a
				// user template.
				t.setUser(true);
			} catch (AmExceptionDuplicateObject e) {
				logger.severe("Can't create template file " + e);
				throw new AmExceptionDuplicateEntity(t, e.getMessage());
	
			}

		}
	}

	/**
	 * Delete all aapps/rapps which is template t's application
	 * 
	 * @param t 
	 * 		whose applications will be deleted
	 */
    private void deleteAffectedApplications(Template t) {
      // Works in two phases. Matching applications are collected and removed from rApps under its
      // lock, then detached from hosts and workloads without holding rApps.
      List<RunningApplication> affectedRApps = new ArrayList<RunningApplication>();
      // collect affectedRApps
      synchronized (rApps) {
        Iterator<RunningApplication> i = rApps.values().iterator();
        while (i.hasNext()) {
          RunningApplication rApp = i.next();
          Matchable m = rApp.getMatchable();
          // An application is affected when its matchable's key equals the template's key.
          if(m!=null && m.getUkey().equals(t.getUkey())) {          
            affectedRApps.add(rApp);
            i.remove();
          }
        }
      }
      
      // delete
      Iterator<RunningApplication> i1 = affectedRApps.iterator();
      while (i1.hasNext()) {
        RunningApplication rApp = i1.next();
        Ukey hostkey = rApp.getHostKey();
        Host h = getHost(hostkey);
        if (h != null) {
          // A host that is no longer stored is skipped, and the workload cleanup still runs.
          h.delRunningApplication(rApp);
        }
        // remove apps from vse workloads
        synchronized (vseWorkloads) {
          Iterator<VseWorkload> j = vseWorkloads.values().iterator();
          while (j.hasNext()) {
            VseWorkload workload = j.next();
            workload.removeApplication(rApp);
          }
        }
      }
      
      // Finally removes the abstract application that matches the template, if there is one.
      AbstractApplication aApp = findAbstractApplication(t);
      if (aApp != null) aApps.remove(aApp.getUkey());
    }


	public void deleteUserTemplate(Template t) throws AmException {
		// The template lock is held while the applications are deleted, so locks nest as
		// syncTemplates, then rApps, then hosts and vseWorkloads.
		synchronized(syncTemplates) {
			try {
				final TemplateFile tf = new TemplateFile(t);
				TemplateFile realTf = this.findUserTemplateFile(tf.getName());
				if (realTf == null) {
					// A missing file raises AmExceptionMissingEntity. The catch below logs it and
					// rethrows it unchanged.
					throw new AmExceptionMissingEntity(t, "Can not find template file to delete!");
				} else {
					// The template is removed from its file before the applications that matched
					// it are cleared.
					realTf.deleteTemplate(t);
					this.deleteAffectedApplications(t);
					logger.warning("Deleted affected running applications for template delete.");
				}
			} catch (AmException e) {
				logger.severe("Can't delete template " + e);
				throw e;	
			}

		}
	}
	

	@SuppressWarnings("deprecation")
	public void updateUserTemplate(Template t) throws AmExceptionMissingEntity,
			AmExceptionDuplicateEntity {
		synchronized(syncTemplates) {
			try {
				final TemplateFile tf = new TemplateFile(t);
				TemplateFile realTf = this.findUserTemplateFile(tf.getName());
				// An existing file is updated in place. Otherwise the new file is written by
				// update and registered under its name.
				if (realTf != null) {
					realTf.update(t);
				} else {
					tf.update(t);
					userTemplateFiles.put(tf.getName(), tf);
				}
				t.setUser(true);
			} catch (Exception e) {
				// Any exception is logged and swallowed, so the caller sees no failure, and
				// setUser is skipped in that case.
				logger.severe("Can't update template file " + e);
			}

		}
	}




  public boolean validTemplate(Template t) {
    assert(false) : "implement me";
    return false;
  }


	public boolean isTemplateVisible(Ukey tKey) {
		Template t = getTemplate(tKey);
		boolean vis = false;
		if (t != null)
			vis = t.isVisible();
		return vis;
	}

	public void setTemplateVisible(Ukey tKey, boolean vis) {
		Template t = getTemplate(tKey);
		if (t != null)
			t.setVisible(vis);

	}


	public TemplateFile[] getErrorTemplateFiles() {
		Vector<TemplateFile> templateFiles = new Vector<TemplateFile>();
		// Amgr files with errors come first in the result, followed by user files.
		synchronized(amgrTemplateFiles) {
			for (Enumeration e = amgrTemplateFiles.elements(); e.hasMoreElements();){
				final TemplateFile tf = (TemplateFile)e.nextElement();
				if (tf.hasError())
					templateFiles.add(tf);
			}
		}
		synchronized(userTemplateFiles) {
			for (Enumeration e = userTemplateFiles.elements(); e.hasMoreElements();){
				final TemplateFile tf = (TemplateFile)e.nextElement();
				if (tf.hasError())
					templateFiles.add(tf);
			}
		}			

		TemplateFile[] tfArray = new TemplateFile[templateFiles.size()];
		for (int i=0; i< templateFiles.size(); i++)
			tfArray[i]=templateFiles.get(i);

		return tfArray;
	}
	
	public int getPlatformCount() {
		synchronized(platforms) {
			return platforms.size();
		}
	}

	public Platform[] getPlatforms() {
		synchronized(platforms) {
			return Platform.toArray(platforms);
		}
	}

	public String[] getOstypes() {
		// The table keys give each ostype once. Null values are skipped because Hashtable rejects
		// null keys. The added empty-string entry means the result always has at least one
		// element.
		final Hashtable hash = new Hashtable();
		synchronized(platforms) {
			for (Enumeration e = platforms.elements(); e.hasMoreElements();) {
				final Platform p = (Platform)e.nextElement();
				if (p.getOstype() != null)
					hash.put(p.getOstype(), p);
			}
		}
		hash.put("", "");
		return Util.toSortedArray(hash.keys());
	} 


	public String[] getOsversions() {
		// Same distinct-value pattern as getOstypes, applied to OS versions.
		final Hashtable hash = new Hashtable();
		synchronized(platforms) {
			for (Enumeration e = platforms.elements(); e.hasMoreElements();) {
				final Platform p = (Platform)e.nextElement();
				if (p.getOsversion() != null)
					hash.put(p.getOsversion(), p);
			}
		}
		hash.put("", "");
		return Util.toSortedArray(hash.keys());
	} 


	public String[] getArchs() {
			// Same distinct-value pattern, applied to architectures. Here the sorting also happens
			// while platforms is still locked.
			final Hashtable hash = new Hashtable();
		String s[];
		synchronized(platforms) {
			for (Enumeration e = platforms.elements(); e.hasMoreElements();) {
				final Platform p = (Platform)e.nextElement();
				if (p.getArch() != null)
					hash.put(p.getArch(), p);
			}
			hash.put("", "");
			s = Util.toSortedArray(hash.keys());
		}
		return s;
	} 


	public void addPlatform(Platform platform) {
		synchronized (platforms) {
			// A duplicate key fails the assertion when assertions are enabled. Otherwise the new
			// platform replaces the stored one.
			assert (! platforms.containsKey(platform.getUkey())) : "I'm gonna die";
				
			platforms.put(platform.getUkey(), platform);
		}
	}
		

	public Platform getPlatform(Ukey ukey) {
		Platform platform = null;
		synchronized (platforms) {
			platform = platforms.get(ukey);
		}
		return platform;
		
	}


	public Platform findPlatform(String ostype, String osversion, String arch) {
		
		synchronized (platforms) {
			
			for (Enumeration e = platforms.elements(); e.hasMoreElements();) {
				Platform platform = (Platform)e.nextElement();
				// Linear scan for the first platform whose sameAs accepts all three fields.
				if (platform.sameAs(ostype, osversion, arch)) {
					return(platform);
				}
			}
		}
		return(null);
	}
	
	public Platform findaddPlatform(String ostype, String osversion, String arch) {
		
		Platform platform = null;
		
		// intern strings
		if (ostype != null) {
			// Interning makes equal field strings share one instance across platforms.
			ostype = ostype.intern();
		}
		if (osversion != null) {      
			osversion = osversion.intern();
		}
		if (arch != null) {      
			arch = arch.intern();
		}
		// The lookup and the construction share one lock. A new platform is returned but not
		// stored by this method.
		synchronized (platforms) {
			
			platform = this.findPlatform(ostype, osversion, arch);
			if (platform == null) {
				
				platform = new Platform(ostype, osversion, arch);
			}
		}
		return(platform);
	}


	public Ukey[] getPlatformKeys() {
		synchronized(platforms) {
			Ukey[] ukeys = new Ukey[platforms.size()];
			int i = 0;
			for (Enumeration e = platforms.elements(); e.hasMoreElements();) {
				Platform platform = (Platform)e.nextElement();
				ukeys[i++] = platform.getUkey();
			}
			return ukeys;
		}
	}


	public Application[] matchApplications(Template template) {

		assert (false) : "implement me";
		return null;
	}


	public void addEvent(Event e) {

		// The limit is read from the properties on every call. A missing or non-numeric value
		// makes parseInt throw NumberFormatException before the lock is taken.
		Properties properties = Properties.getProperties();
		String globalMaxEvents = properties.getProperty("events.globalmaxevents");
		int globalMax = Integer.parseInt(globalMaxEvents);

		synchronized (eventsHash) {
			assert(eventsHash.size() == eventsVector.size()) : "events hash and vector out of sync";
			// When the log is full, the oldest event is evicted before the new one is considered.
			// For example, with a limit of 3 and 3 stored events, the oldest is dropped and the
			// new one appended, so the size stays 3. Eviction happens even when the new event
			// turns out to be a duplicate.
			if (eventsVector.size() >= globalMax) {
				Event evt = eventsVector.get(0);
				eventsHash.remove(evt.getUkey());
				eventsVector.remove(0);
			}
			// An event whose key is already stored is not added again, which keeps the hash and
			// the vector the same size.
			if( ! eventsHash.containsKey(e.getUkey())) {
				eventsHash.put(e.getUkey(), e);
				eventsVector.add(e);
			}
		}
	}

	public Event getEvent(Ukey key) {
		synchronized (eventsHash) {
			return eventsHash.get(key);
		}
	}

	public int getEventerLocationAndEventCount(Ukey key) {

		int n = 0;
		synchronized (eventsHash) {
			// Counts events that either name this key as their eventable or share its location.
			for (int i = 0; i < eventsVector.size(); i++) {
				if (eventsVector.get(i).hasEventable(key) || eventsVector.get(i).hasSameLocation(key)) {
					n++;
				}
			}
		}
		return n;
	}

	public int getEventerEventCount(Ukey key) {
		int n = 0;
		synchronized (eventsHash) {
			for (int i = 0; i < eventsVector.size(); i++) {
				if (eventsVector.get(i).hasEventable(key)) { 
					n++;
				}
			}
		}
		return n;
	}

	// the methods below are for collecting the logical applications 
	// from the reference ones which bounds to the logical applications
	// then use it for getting event count or event keys
	private Vector<Ukey>  getRappEventKeysForAbsApp(Ukey absAppUkey) {
		// Maps each non-internal running application to its abstract application through
		// findAbstractApplication, then collects that application's event keys. Locks nest as
		// rApps, then aApps, then eventsHash.
		Vector<Ukey> vec = new Vector<Ukey>();
		synchronized(rApps) {
			Enumeration e = rApps.elements();
			while (e.hasMoreElements()){
				RunningApplication rApp = (RunningApplication)e.nextElement();
				if (rApp.isInternal())
					continue;
				AbstractApplication aa= this.findAbstractApplication(rApp.getMatchable());
				
				if (aa != null) {
					if (aa.getUkey().sameAs(absAppUkey)) {
						vec.addAll(this.getEventerEventKeysAsVector(rApp.getUkey()));
					}
				}
			}
		}
		return vec;
	}
	
	private int  getRappEventCountForAbsApp(Ukey absAppUkey) {
		// Same mapping as getRappEventKeysForAbsApp, but it sums event counts instead of
		// collecting keys.
		int n=0;
		synchronized(rApps) {
			Enumeration e = rApps.elements();
			while (e.hasMoreElements()){
				RunningApplication rApp = (RunningApplication)e.nextElement();
				if (rApp.isInternal()){
					continue;
				}
				AbstractApplication aa= this.findAbstractApplication(rApp.getMatchable());
				if (aa != null) {
					if (aa.getUkey().sameAs(absAppUkey)) {
						n+=this.getEventerEventCount(rApp.getUkey());
					}
				}
			}
		}
		return n;
	}
	
	private Vector<Ukey>  getIappEventKeysForAbsApp(Ukey absAppUkey) {
		// Installed applications are mapped the same way. No internal filter applies here.
		Vector<Ukey> vec = new Vector<Ukey>();
		synchronized(iApps) {
			AbstractApplication aa = null;
			Enumeration e = iApps.elements();
			while (e.hasMoreElements()){
				InstalledApplication iApp = (InstalledApplication)e.nextElement();
				aa = this.findAbstractApplication(iApp.getMatchable());
				if (aa != null) {
					if (aa.getUkey().sameAs(absAppUkey)) {
						vec.addAll(this.getEventerEventKeysAsVector(iApp.getUkey()));
					}
				}
			}
		}
		return vec;
	}
	
	private int getIappEventCountForAbsApp(Ukey absAppUkey) {
		// Sums the event counts of the installed applications that map to the given abstract
		// application.
		int n=0;
		synchronized(iApps) {
			AbstractApplication aa = null;
			Enumeration e = iApps.elements();
			while (e.hasMoreElements()){
				InstalledApplication iApp = (InstalledApplication)e.nextElement();
				aa = this.findAbstractApplication(iApp.getMatchable());
				
				if (aa != null) {
					if (aa.getUkey().sameAs(absAppUkey)) {
						n+=this.getEventerEventCount(iApp.getUkey());
					}
				}
			}
		}
		return n;
	}

	public int getAbsAppEventCount(Ukey absAppUkey) {
		int count = 0;
		// The lookup result is discarded. The call only logs a warning when the key is unknown.
		this.getAbstractApplication(absAppUkey);
		// The total is the abstract application's own events plus those of the running and
		// installed applications that map to it.
		count += this.getEventerEventCount(absAppUkey);
		count += this.getRappEventCountForAbsApp(absAppUkey);
		count += this.getIappEventCountForAbsApp(absAppUkey);
		return count;
	}

	public Ukey[] getAbsAppEventKeys(Ukey absAppKey) {

		Vector<Ukey> vector = new Vector<Ukey>();
		this.getAbstractApplication(absAppKey);
		// The abstract application's own keys come first, followed by running-application and
		// installed-application keys. No de-duplication is done across the three groups.
		Ukey[] keys = this.getEventerEventKeys(absAppKey);
		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				vector.add(keys[i]);
			}
		}
		Vector<Ukey> v = this.getRappEventKeysForAbsApp(absAppKey);
		vector.addAll(v);
		v = this.getIappEventKeysForAbsApp(absAppKey);
		vector.addAll(v);
		return Ukey.toArray(vector);
	}

	public Ukey[] getEventerEventKeys(Ukey key) {

		// Collects events by arrival order, so the keys come out oldest first.
		Vector<Ukey> vector = new Vector<Ukey>();
		synchronized (eventsHash) {
			for (int i = 0; i < eventsVector.size(); i++) {
				if (eventsVector.get(i).hasEventable(key)) {
					vector.add(eventsVector.get(i).getUkey());
				}
			}
		}
		return Ukey.toArray(vector);
	}

	public Ukey[] getEventerLocationAndEventKeys(Ukey key) {
		Vector<Ukey> vector = new Vector<Ukey>();
		synchronized (eventsHash) {
			for (int i = 0; i < eventsVector.size(); i++) {
				if (eventsVector.get(i).hasEventable(key) || eventsVector.get(i).hasSameLocation(key)) {
					vector.add(eventsVector.get(i).getUkey());
				}
			}
		}
		return Ukey.toArray(vector);
	}
	
	public Vector getEventerEventKeysAsVector(Ukey key){
		// Same filter as getEventerEventKeys, but it returns the Vector so the private helpers can
		// append to it directly.
		Vector<Ukey> vector = new Vector<Ukey>();
		synchronized (eventsHash) {
			for (int i = 0; i < eventsVector.size(); i++) {
				if (eventsVector.get(i).hasEventable(key)) {
					vector.add(eventsVector.get(i).getUkey());
				}
			}
		}
		return vector;
	}

	public void pruneEvents() {
		// The limit property is parsed as in addEvent.
		Properties properties = Properties.getProperties();
		String globalMaxEvents = properties.getProperty("events.globalmaxevents");
		int globalMax = Integer.parseInt(globalMaxEvents);

		synchronized (eventsHash) {
			assert(eventsHash.size() == eventsVector.size()) : "events hash and vector out of sync";
			logger.info("Data pruneEvents start " + eventsHash.size());
			// Drops the oldest events until the count is at or below the limit. For example, 120
			// events with a limit of 100 lose the first 20.
			while (eventsVector.size() > globalMax) {
				Event e = eventsVector.get(0);
				eventsHash.remove(e.getUkey());
				eventsVector.remove(0);
			}
			logger.info("Data pruneEvents end " + eventsHash.size());
		}
	}
	
	public Ukey[] getEventKeys() {

		synchronized(eventsHash) {
			// The array is sized and filled under the same lock, so its length matches the log, in
			// arrival order.
			int n = eventsVector.size();
			Ukey[] ukeys = new Ukey[n];
			for (int i = 0; i < n; i++) {
				Event e = eventsVector.get(i);
				ukeys[i] = e.getUkey();
			}
			return ukeys;
		}
	}

	public EventType[] getEventTypes() {
		return EventType.getEventTypes();
	}

	public EventType[] getSortedEventTypes() {
		return EventType.getSortedEventTypes();
	}

	public EventType.Severity[] getEventSeverities() {
		return EventType.getSeverities();
	}

	public int[] getEventSeverityCounts() {
		int nSeverities = EventType.getSeverityCount();
		// Counts are indexed by severity ordinal. This needs every ordinal to be below
		// getSeverityCount, or the increment throws ArrayIndexOutOfBoundsException.
		int[] counts = new int[nSeverities];
		synchronized(eventsHash) {
			for (int i = 0; i < eventsVector.size(); i++) {
				Event e = eventsVector.get(i);
				counts[e.getSeverity().ordinal()]++;
			}
		}
		return counts;
	}

	public String getProperty(String prop) {
		// The property accessors below pass straight through to the shared Properties object.
		Properties properties = Properties.getProperties();
		return properties.getProperty(prop);
	}

	public void setPropertyInt(String prop, int val) {
		Properties properties = Properties.getProperties();
		properties.setProperty(prop, val);
	}

	public void setPropertyLong(String prop, long val) {
		Properties properties = Properties.getProperties();
		properties.setProperty(prop, val);
	}

	public void setPropertyString(String prop, String val) {
		Properties properties = Properties.getProperties();
		properties.setProperty(prop, val);
	}

	public void setSeverityString(EventType.Type t, String Sev) {

		// Severity and action changes apply to the shared EventType for that type, not to events
		// already stored.
		EventType evt = EventType.get(t);
		evt.setSeverity(Sev);

	}

	public void setAction(EventType.Type t, String action) {

		EventType evt = EventType.get(t);
		evt.setAction(action);

	}
	
	public void resurrectWorkloads() {
		try {
			String path = Properties.getProperties().getProperty("workloadloc");
			// Every regular file in the configured directory is treated as one persisted workload.
			File dir = new File(path);
			File[] filesInDir = dir.listFiles();
			if (filesInDir != null) {
			  
				for (int i = 0; i < filesInDir.length; i++) {
					File f = filesInDir[i];
					if (f.isFile()) {
						FileInputStream fin = new FileInputStream(f);
						InputStreamReader inr = new InputStreamReader(fin);
						BufferedReader br = new BufferedReader(inr);
						// Only the first line of each file is read and decoded.
						String encodedWorkload = br.readLine();
						br.close();
						VseWorkload wl = VseWorkload.decode(encodedWorkload);
						this.addVseWorkload(wl);
						logger.info("resurrected workload: " + wl.getName() 
								+ " from " + encodedWorkload);	
					}
				}
			}
		} catch (Exception ex) {
			// Any failure stops processing of the remaining files. Workloads already added stay in
			// the table.
			logger.warning("unable to read persisted workloads: caught " + ex);
			ex.printStackTrace();
		}
	}
	
	public void completeWorkloadAssociations() {
		synchronized (vseWorkloads) {
			for (Enumeration e = vseWorkloads.elements(); e.hasMoreElements();) {
				VseWorkload workload = (VseWorkload)e.nextElement();
				// Only workloads not yet connected are completed, so connected ones are left as
				// they are.
				if (!workload.isConnected()) {
					workload.complete();
				}
			}
		}
	}

	public int getVseWorkloadCount() {
		synchronized (vseWorkloads) {
			return vseWorkloads.size();
		}
	}
	
	public VseWorkload[] getVseWorkloads() {
		
		synchronized (vseWorkloads) {
			 return VseWorkload.toArray(vseWorkloads);
		}	
		
	}
	
	public String[] getVseWorkloadIds() {
		String[] a = null;
		synchronized (vseWorkloads) {
			// An empty table gives null rather than an empty array.
			if (vseWorkloads.size() > 0) {
				a = new String[vseWorkloads.size()];
				int i = 0;
				for (Enumeration e = vseWorkloads.elements(); e.hasMoreElements();) {
					VseWorkload workload = (VseWorkload)e.nextElement();
					a[i++] = workload.getId();
				}
			}
		}
		return a;
	}

	public String[] getConnectedVseWorkloadIds(Ukey[] rAppKeys) {
		List workloads = new ArrayList<String>();
		// A null key array gives an empty result before any lock is taken.
		if (rAppKeys == null) 
			return new String[0];
		synchronized (vseWorkloads) {
			for (Enumeration e = vseWorkloads.elements(); e.hasMoreElements();) {
				VseWorkload workload = (VseWorkload)e.nextElement();
				for (int i = 0; i < rAppKeys.length; i++) {
					// Unknown keys are logged by getRunningApplication. The break lists each
					// workload id at most once, even if several of its applications match.
					RunningApplication rApp = getRunningApplication(rAppKeys[i]);
					if (workload.hasApplication(rApp)) {	
						workloads.add(workload.getId());
						break;
					}
				}
			}
		}
		return (String[])workloads.toArray(new String[] {});
	}
	
	public void addVseWorkload(VseWorkload wl) {
		synchronized (vseWorkloads) {
			// A workload with an id already stored replaces the earlier one.
			vseWorkloads.put(wl.getId(), wl);
		}
	}
	
	public VseWorkload getVseWorkload(String wlId) {
		synchronized (vseWorkloads) {
			return vseWorkloads.get(wlId);	
		}
	}
	
	public void delVseWorkload(VseWorkload wl) {
		synchronized (vseWorkloads) {
			vseWorkloads.remove(wl.getId());
		}	
	}
}

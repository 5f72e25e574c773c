package com.hp.amgr.core.api;

import com.hp.amgr.Constants;
import com.hp.amgr.core.Data;
import com.hp.amgr.core.DataInterfaceThick;
import com.hp.amgr.core.Host;
import com.hp.amgr.core.Properties;
import com.hp.amgr.core.RunningApplication;
import com.hp.amgr.core.VseWorkload;
import com.hp.amgr.io.CtxRmiClientSocketFactory;
import com.hp.amgr.io.CtxRmiServerSocketFactory;
import com.hp.amgr.io.SimSslUtil;
import com.hp.amgr.util.LinearHashSet;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * RMI server object exposing application discovery and VSE workload operations. Unknown ids are
 * reported through the Ad*Exception types, each message built as a fixed prefix, the offending id,
 * then a postfix.
 */
public class AdVseApiSoapBindingImpl
	extends UnicastRemoteObject
	implements AdVseApi, Serializable {

	private static final long serialVersionUID = 8015143968428655267L;

	/**
	 * Taken once at construction, so every call on this object works against the same data
	 * instance.
	 */
	DataInterfaceThick data = Data.getData();
	Logger logger = Logger.getLogger("am.api.vse");

	private static final String BADAPPTYPE_PREFIX =
			"Internal error - An unknown application type ";
	private static final String BADAPPTYPE_POSTFIX =
			" was specified";

	private static final String BADINTERVAL_PREFIX =
			"The interval ";
	private static final String BADINTERVAL_POSTFIX =
		" specified for application data updates is not valid";

	private static final String BADMAPPING_PREFIX =
			"Internal error - The application mapping type ";
	private static final String BADMAPPING_POSTFIX =
			" specified is not valid";

	private static final String BADPROCMAP_PREFIX =
			"Internal error - The name of the file ";
	private static final String BADPROCMAP_POSTFIX =
			" specified for reporting application data is not valid";

	private static final String DUPLICATEWORKLOAD_PREFIX =
			"The workload ";
	private static final String DUPLICATEWORKLOAD_POSTFIX =
			" specified is a duplicate and the Application Discovery server already has one defined with this identifier";

	private static final String FILESYSTEMERR_PREFIX =
		"File system permission error - Unable to write application information on the managed system in ";
	private static final String FILESYSTEMERR_POSTFIX = "";

	private static final String NODATA_PREFIX =
		"The application(s) specified do not currently exist or are not discovered on the specified managed system ";
	private static final String NODATA_POSTFIX = "";


	private static final String UNKNOWNAPP_PREFIX =
		"The application(s) specified are not currently known to the Application Discovery server ";
	private static final String UNKNOWNAPP_POSTFIX = "";


	private static final String UNKNOWNHOST_PREFIX =
		"This system ";
	private static final String UNKNOWNHOST_POSTFIX =
		" is not currently known or managed by the Application Discovery server";


	private static final String UNKNOWNWORKLOAD_PREFIX =
			"The workload identifier ";
	private static final String UNKNOWNWORKLOAD_POSTFIX =
			" specified is not recognized by the Application Discovery server";

	private static final String UNMAPPABLEAPP_PREFIX =
			"The application(s) specified are not mappable across multiple managed nodes or discovered consistently from reboot to reboot and cannot be used for the workload";
	private static final String UNMAPPABLEAPP_POSTFIX = "";

	/**
	 * Resolved once when the class is loaded.
	 */
	static final String keyPath = SimSslUtil.getAdKeyStorePath();

	public AdVseApiSoapBindingImpl()
		throws IOException, RemoteException, GeneralSecurityException	{
		// Port 0 lets RMI pick any free port for the exported object. Both socket factories come
		// from the Ad factory methods, so clients must connect through the matching client
		// factory.
		super (0,
				CtxRmiClientSocketFactory.makeAdRmiClientSocketFactory(),
				CtxRmiServerSocketFactory.makeAdRmiServerSocketFactory());
	}

	public static void bindMe(
			) throws IOException, RemoteException, GeneralSecurityException, AlreadyBoundException {

		// Binds into the registry on the local host at core.api.port. That registry must already be
		// running, and it is reached through the same client socket factory. A second bind under
		// the same name throws AlreadyBoundException.
		Registry regi = LocateRegistry.getRegistry(null, Properties.getProperties().getPropertyInt("core.api.port"), CtxRmiClientSocketFactory.makeAdRmiClientSocketFactory());
		AdVseApiSoapBindingImpl obj = new AdVseApiSoapBindingImpl();
		regi.bind("AdVseApi", obj);
	}

	/**
	 * Converts to the wire type. A null version, title or description becomes the empty string, so
	 * callers never see null in those fields.
	 */
	private AdApplication toAdApplication(RunningApplication rApp) {
		AdApplication a = new AdApplication();
		a.setId(rApp.getUkey().toString());
		a.setName(rApp.getName());
		CharSequence version = rApp.getVersion();
		if(version != null) {
			a.setVersion(version.toString());
		} else {
			a.setVersion("");
		}
		CharSequence title = rApp.getTitle();
		if(title != null) {
			a.setTitle(title.toString());
		} else {
			a.setTitle("");
		}
		CharSequence description = rApp.getDescription();
		if(description != null) {
			a.setDescription(description.toString());
		} else {
			a.setDescription("");
		}
		a.setDead(rApp.isDead());
		a.setVisible(rApp.isVisible());
		a.setProjectable(rApp.isProjectable());
		return a;
	}

	/**
	 * A null input gives null, not an empty array. An empty input gives an empty array.
	 */
	private AdApplication[] toAdApplicationArray(RunningApplication [] rApps) {
		if (rApps == null) {
			return null;
		}
		AdApplication [] a;
		a = new AdApplication[rApps.length];
		for (int i = 0; i < rApps.length; i++) {
			a[i] = toAdApplication(rApps[i]);
		}
		return a;
	}

	/**
	 * Same rule as the array overload: null gives null, empty gives empty.
	 */
	private AdApplication[] toAdApplicationArray(List<RunningApplication> rApps) {
		if (rApps == null) {
			return null;
		}
		AdApplication [] a;
		a = new AdApplication[rApps.size()];
		for (int i = 0; i < rApps.size(); i++) {
			a[i] = toAdApplication(rApps.get(i));
		}
		return a;
	}

	/**
	 * Return the attributes for an application. If the specified application
	 * ID is unknown, an AdUnknownAppException is thrown.
	 *
	 * @param appId  A unique application identifier string
	 * @return Return the specified application data.
	 *
	 */
	public AdApplication appGetInfo(
			String appId
			) throws AdUnknownAppException {

		Ukey ukey = Ukey.make(appId);

		RunningApplication rApp = data.getRunningApplication(ukey);
		if (rApp == null) {
			String msg = UNKNOWNAPP_PREFIX + appId + UNKNOWNAPP_POSTFIX;
			throw new AdUnknownAppException (msg);
		}

		AdApplication app = toAdApplication(rApp);

		return (app);
	}

	/**
	 * Return an array of running applications for the specified host.
	 *
	 * @param hostname Specify the unique id of the managed system being queried.
	 *
	 */
	public AdApplication [] hostGetApps(
			String hostname
			) throws AdUnknownHostException, AdNodataException {
		// A mask of 0 turns every filter off, so all running applications on the host are
		// returned.
		return getApps(hostname, 0);
	}
	/**
	 * Return an array of running applications for the specified host,
	 * filtered by the type mask: bit 1 keeps only visible applications,
	 * bit 2 drops dead ones, bit 4 keeps only projectable ones.
	 *
	 * @param hostname Specify the unique id of the managed system being queried.
	 * @param type Filter mask for visible, dead, and projectable applications.
	 *
	 */
	public AdApplication [] hostGetApps(
			String hostname,
			int type
			) throws AdUnknownHostException, AdNodataException, AdBadAppTypeException {

		if ((type & ~(AdVseApiConstants.TYPE_VISIBLE | AdVseApiConstants.TYPE_LIVE
				| AdVseApiConstants.TYPE_PROJECTABLE)) != 0) {
			String msg = BADAPPTYPE_PREFIX + type + BADAPPTYPE_POSTFIX;
			throw new AdBadAppTypeException (msg);
		}
		return getApps(hostname, type);
	}

	/**
	 * hostGetApps after the type mask is checked.
	 */
	private AdApplication [] getApps(
			String hostname,
			int type
			) throws AdUnknownHostException, AdNodataException {

		Host host = data.getHost(hostname);
		if (host == null) {
			String msg = UNKNOWNHOST_PREFIX + hostname + UNKNOWNHOST_POSTFIX;
			throw new AdUnknownHostException (msg);
		}

		// A host that is known but dead is reported as having no data rather than as unknown.
		if (host.isDead()) {
			String msg = NODATA_PREFIX + hostname + NODATA_POSTFIX ;
			throw new AdNodataException (msg);
		}

		Vector<RunningApplication> vector = new Vector<RunningApplication> ();
		RunningApplication[] rApps = host.getRunningApplications();
		for(int i = 0; i < rApps.length; i++) {
			// Each set bit drops more applications, and the bits combine. For example, type 5
			// keeps only applications that are both visible and projectable, while dead ones stay
			// in. Bits above 4 were refused above.
			if((type & AdVseApiConstants.TYPE_VISIBLE) == AdVseApiConstants.TYPE_VISIBLE) {
				if(! rApps[i].isVisible()) {continue;}
			}
			if((type & AdVseApiConstants.TYPE_LIVE) == AdVseApiConstants.TYPE_LIVE) {
				if(rApps[i].isDead()) {continue;}
			}
			if((type & AdVseApiConstants.TYPE_PROJECTABLE) == AdVseApiConstants.TYPE_PROJECTABLE) {
				if(! rApps[i].isProjectable()) {continue;}
			}
			vector.add(rApps[i]);
		}

		return toAdApplicationArray(vector);
   }

 	/**
 	 * Return the specified host's procmap updating interval.
 	 *
 	 * @param hostname  Hostname of the host being queried and returned
 	 *
 	 */
	public int getProcmapInterval(
			String hostname
			) throws AdUnknownHostException {

		Host host = data.getHost(hostname);
		if (host == null) {
			String msg = UNKNOWNHOST_PREFIX + hostname + UNKNOWNHOST_POSTFIX;
			throw new AdUnknownHostException (msg);
		}

		return host.getProcmapInterval();
	}

	/**
	 * Define a custom procmap updating interval for the specified host.
	 *
	 * @param hostname    Hostname of the host endpoint to set a procmap updating interval.
	 * @param interval  Interval rate to update procmap data on the specified host.
	 *
	 */
	public void setProcmapInterval(
			String hostname,
			int interval
			) throws AdUnknownHostException, AdBadIntervalException {

		Host host = data.getHost(hostname);
		if (host == null) {
			String msg = UNKNOWNHOST_PREFIX + hostname + UNKNOWNHOST_POSTFIX;
			throw new AdUnknownHostException (msg);
		}

		// A negative interval is refused.
		if (interval < 0) {
			String msg = BADINTERVAL_PREFIX + interval + BADINTERVAL_POSTFIX;
			throw new AdBadIntervalException (msg);
		}
		host.setProcmapInterval(interval);
	}

	/**
	 * Define a Virtual Service Endpoint workload aggregator. A Virtual Service Endpoint (Vse) workload is a
	 * logical application, which aggregates multiple instances of an application in a VSE pool or cluster.
	 *
	 * @param wlId Identifier is the unique key that identifies the workload, must not be a duplicate.
	 * @param name A name or suggested title for the workload.
	 * @param procmap Name of the procmap file to use for reporting workload application status.
	 *
	 */
	public void workloadDefine(
			String wlId,
			String name,
			String procmap) throws AdDupWorkloadException, AdBadProcmapException {

		// The duplicate check comes first, so an existing id is rejected even when the procmap is
		// also bad.
		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl != null) {
				String msg = DUPLICATEWORKLOAD_PREFIX + wlId
					+ DUPLICATEWORKLOAD_POSTFIX;
				throw new AdDupWorkloadException (msg);
		}

		// Rejects names that normalize to the directory itself or to a path outside it. For
		// example, "../x" resolves to /var/opt/amgr/procmaps/../x, which normalizes to
		// /var/opt/amgr/x and is refused. A null procmap skips this check and is concatenated as
		// the literal "null".
		if (procmap != null && !isInsideProcmapDir(procmap)) {
			String msg = BADPROCMAP_PREFIX + procmap + BADPROCMAP_POSTFIX;
			throw new AdBadProcmapException(msg);
		}

		String rio_procmap_path = "/var/opt/amgr/procmaps/"+procmap;

		wl = new VseWorkload(wlId, name, rio_procmap_path);

		data.addVseWorkload(wl);
  }

	/**
	 * Returns false for any path that cannot be parsed, because the RuntimeException is caught.
	 * Such a name is then rejected as a bad procmap.
	 */
	private static boolean isInsideProcmapDir(String procmap) {
		try {
			Path base = Paths.get("/var/opt/amgr/procmaps").normalize();
			Path target = Paths.get("/var/opt/amgr/procmaps/" + procmap).normalize();
			// The equals test refuses an empty name, or one like ".", because it resolves to the
			// base directory itself.
			return target.startsWith(base) && !target.equals(base);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Delete the specified Virtual Service Endpoint workload
	 *
	 * @param wlId  Workload identifier
	 */
	public void workloadDelete(
			String wlId
			)  throws AdUnknownWorkloadException, RemoteException {

		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl == null) {
			String msg = UNKNOWNWORKLOAD_PREFIX + wlId  + UNKNOWNWORKLOAD_POSTFIX;
			throw new AdUnknownWorkloadException (msg);
		}

		// If stop throws, delVseWorkload is skipped and the workload stays registered; the caller
		// is told.
		try{
			wl.stop();
			data.delVseWorkload(wl);
		} catch (Exception e) {
			String msg = "Persisted workload deletion failed for " + wlId;
			logger.warning(msg + ": " + e);
			throw new RemoteException(msg, e);
		}
  }

	/**
	 * Return an array of running applications defined for the specified VSE workload.
	 *
	 * @param wlId  Workload identifier
	 *
	 */
	public AdApplication [] workloadGetApps(
			String wlId
			) throws AdUnknownWorkloadException {

		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl == null) {
			String msg = UNKNOWNWORKLOAD_PREFIX + wlId  + UNKNOWNWORKLOAD_POSTFIX;
			throw new AdUnknownWorkloadException (msg);
		}

		RunningApplication[] rApps = wl.getApplications();

		return toAdApplicationArray(rApps);
  }

	/**
	 * Return an array of running applications defined for the specified VSE workload
	 * on the specified host/managed system.
	 *
	 * @param wlId  Workload identifier
	 * @param hostname  Unique host id of the managed system
	 *
	 */
	public AdApplication[] workloadGetApps(
			String wlId,
			String hostname
			) throws AdUnknownWorkloadException, AdUnknownHostException {

		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl == null) {
			String msg = UNKNOWNWORKLOAD_PREFIX + wlId  + UNKNOWNWORKLOAD_POSTFIX;
			throw new AdUnknownWorkloadException (msg);
		}

		Host host = data.getHost(hostname);
		if (host == null) {
			String msg = UNKNOWNHOST_PREFIX + hostname + UNKNOWNHOST_POSTFIX;
			throw new AdUnknownHostException (msg);
		}

		// Filters by the name of the host found above, and a dead host is not rejected here.
		RunningApplication[] rApps = wl.getApplications(host.getName());

		return toAdApplicationArray(rApps);
	}

	/**
	 * Return the application mapping method used for the workload.
	 *
	 * @param wlId  Workload identifier
	 */
	public int workloadGetMapping(
			String wlId
			) throws AdUnknownWorkloadException {

		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl == null) {
			String msg = UNKNOWNWORKLOAD_PREFIX + wlId  + UNKNOWNWORKLOAD_POSTFIX;
			throw new AdUnknownWorkloadException (msg);
		}

		return wl.getMapping();
	}

	/**
	 * Get hostnames used for the specified workload.
	 *
	 * @param wlId  Workload identifier
	 *
	 */
	public String[] workloadGetHosts(
			String wlId
			) throws AdUnknownWorkloadException {

		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl == null) {
			String msg = UNKNOWNWORKLOAD_PREFIX + wlId  + UNKNOWNWORKLOAD_POSTFIX;
			throw new AdUnknownWorkloadException (msg);
		}

		Host[] hosts = wl.getHosts();
		// No hosts gives null, not an empty array.
		if (hosts == null || hosts.length < 1) {
			return null;
		}
		String[] sa = new String [hosts.length];
		for (int i = 0; i < hosts.length; i++) {
			sa[i] = hosts[i].getName();
		}

		return sa;
	}

	/**
	 * Return true if the specified workload is started.
	 *
	 * @param wlId  Workload identifier
	 */
	public boolean workloadIsStarted(
			String wlId
			) throws AdUnknownWorkloadException {

		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl == null) {
			String msg = UNKNOWNWORKLOAD_PREFIX + wlId  + UNKNOWNWORKLOAD_POSTFIX;
			throw new AdUnknownWorkloadException (msg);
		}

		return wl.isStarted();
	}

  	/**
  	 * Look for any application(s) on the specified hosts and return the list
  	 * of applications that can be mapped to the specified application
  	 * using the given mapping type.
  	 *
  	 * @param appId  The unique application ID of the application to match.
  	 * @param hostnames  Hostnames to search for the specified application.
  	 * @param mapping Mapping approach for matching instances on other hosts.
  	 *
  	 */
	public AdApplication[] appMap(
			String appId,
			String[] hostnames,
			int mapping
	) throws
		AdUnknownAppException,
		AdUnknownHostException,
		AdNodataException {

		Ukey ukey = Ukey.make(appId);

		RunningApplication rApp = data.getRunningApplication(ukey);
		if (rApp == null) {
			String msg = UNKNOWNAPP_PREFIX + appId + UNKNOWNAPP_POSTFIX;
			throw new AdUnknownAppException (msg);
		}

		Host host;
		// Every host is validated before any projection is done. One unknown or dead host
		// therefore fails the whole call with no partial result.
		for(int h = 0; h < hostnames.length; h++) {

			host = data.getHost(hostnames[h]);
			if (host == null) {
				String msg = UNKNOWNHOST_PREFIX + hostnames[h] + UNKNOWNHOST_POSTFIX;
				throw new AdUnknownHostException (msg);
			}

			if (host.isDead()) {
				String msg = NODATA_PREFIX + hostnames[h] + NODATA_POSTFIX ;
				throw new AdNodataException (msg);
			}
		}

		// Collects projections from all hosts into a set, so an application matched more than once
		// is returned only once.
		LinearHashSet<RunningApplication> app_set = new LinearHashSet<RunningApplication>();

		for(int h = 0; h < hostnames.length; h++) {
			host = data.getHost(hostnames[h]);
			// The host is looked up again by name. It could change between the validation pass and
			// this pass, and that is not rechecked.
			RunningApplication [] m_apps = host.getProjection(rApp, mapping);
			for(int j=0; j<m_apps.length; j++) {
				app_set.putKey(m_apps[j]);
			}
		}

		return toAdApplicationArray(app_set.getKeys());
	}

	/**
	 * Find the list of applications on the given hosts that can be mapped to the
	 * applications of workload 'wlId', using the mapping type specified.
	 *
	 * @param wlId	The unique workload ID of the applications to match.
	 * @param hostnames  Hostnames to search for the workload applications.
	 * @param mapping Mapping approach for matching instances on other hosts.
	 *
	 */
	public AdApplication [] workloadMap(
			String wlId,
			String[] hostnames,
			int mapping
			) throws AdUnknownWorkloadException, AdUnknownHostException, AdNodataException {

		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl == null) {
			String msg = UNKNOWNWORKLOAD_PREFIX + wlId  + UNKNOWNWORKLOAD_POSTFIX;
			throw new AdUnknownWorkloadException (msg);
		}

		Host host;
		// Same rule as appMap: every host must be known and alive before any mapping starts.
		for(int h = 0; h < hostnames.length; h++) {

			host = data.getHost(hostnames[h]);
			if (host == null) {
				String msg = UNKNOWNHOST_PREFIX + hostnames[h] + UNKNOWNHOST_POSTFIX;
				throw new AdUnknownHostException (msg);
			}

			if (host.isDead()) {
				String msg = NODATA_PREFIX + hostnames[h] + NODATA_POSTFIX ;
				throw new AdNodataException (msg);
			}
		}

		LinearHashSet<RunningApplication> app_set = new LinearHashSet<RunningApplication>();

		RunningApplication [] wlApps = wl.getApplications();

		// For every host, projects every workload application and merges the results into one set
		// without duplicates.
		for(int h = 0; h < hostnames.length; h++) {
			host = data.getHost(hostnames[h]);
			for (int i = 0; i < wlApps.length; i++) {
				RunningApplication [] m_apps = host.getProjection(wlApps[i], mapping);
				for(int j = 0; j < m_apps.length; j++) {
					app_set.putKey(m_apps[j]);
				}
			}
		}

		return toAdApplicationArray(app_set.getKeys());
	}

	/**
	 * Specify the running application to be defined as the sole instance
	 * of the Virtual Service Endpoint workload.
	 *
	 * @param wlId  Workload identifier
	 * @param appId  A unique application identifier string
	 *
	 */
	public void workloadSetApp(
			String wlId,
			String appId
	) throws AdUnknownWorkloadException, AdUnknownAppException {
		// Mapping 0 is passed through unchanged to setApplications.
		setApp(wlId, appId, 0);
	}
	/**
	 * Replaces the workload's application list with this single application.
	 */
	public void workloadSetApp(
			String wlId,
			String appId,
			int mapping
			) throws AdUnknownWorkloadException, AdUnknownAppException, AdBadMappingException {
		checkMapping(mapping);
		setApp(wlId, appId, mapping);
	}

	/**
	 * Refuses a mapping with bits other than the PROJ_ flags.
	 */
	private void checkMapping(int mapping) throws AdBadMappingException {
		if ((mapping & ~(AdVseApiConstants.PROJ_IGNOREVERSION
				| AdVseApiConstants.PROJ_IGNOREIMMUTABLE)) != 0) {
			String msg = BADMAPPING_PREFIX + mapping + BADMAPPING_POSTFIX;
			throw new AdBadMappingException (msg);
		}
	}

	private void setApp(
			String wlId,
			String appId,
			int mapping
			) throws AdUnknownWorkloadException, AdUnknownAppException {

		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl == null) {
			String msg = UNKNOWNWORKLOAD_PREFIX + wlId  + UNKNOWNWORKLOAD_POSTFIX;
			throw new AdUnknownWorkloadException (msg);
		}

		Ukey ukey = Ukey.make(appId);

		RunningApplication rApp = data.getRunningApplication(ukey);

		if (rApp == null) {
			String msg = UNKNOWNAPP_PREFIX + appId + UNKNOWNAPP_POSTFIX;
			throw new AdUnknownAppException (msg);
		}

		Vector<RunningApplication> apps =
				new Vector<RunningApplication>();

		apps.add(rApp);
		wl.setApplications(apps, mapping);
	}
	/**
	 * Specify the running applications to be defined as the instances
	 * of the Virtual Service Endpoint workload.
	 *
	 * @param wlId  Workload identifier
	 * @param appId  Unique application identifier strings
	 *
	 */
	public void workloadSetApps(
			String wlId,
			String[] appId
	) throws AdUnknownWorkloadException, AdUnknownAppException {
		setApps(wlId, appId, 0);
	}
	public void workloadSetApps(
			String wlId,
			String[] appId,
			int mapping
			) throws AdUnknownWorkloadException, AdUnknownAppException, AdBadMappingException {
		checkMapping(mapping);
		setApps(wlId, appId, mapping);
	}
	private void setApps(
			String wlId,
			String[] appId,
			int mapping
			) throws AdUnknownWorkloadException, AdUnknownAppException {

		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl == null) {
			String msg = UNKNOWNWORKLOAD_PREFIX + wlId  + UNKNOWNWORKLOAD_POSTFIX;
			throw new AdUnknownWorkloadException (msg);
		}

		Vector<RunningApplication> apps =
				new Vector<RunningApplication>();

		// Every id must resolve. The first unknown id throws before setApplications is called, so
		// the workload is left unchanged.
		for(int i = 0; i < appId.length; i++) {
			Ukey ukey = Ukey.make(appId[i]);

			RunningApplication rApp = data.getRunningApplication(ukey);
			if (rApp == null) {
				String msg = UNKNOWNAPP_PREFIX + appId[i] + UNKNOWNAPP_POSTFIX;
				throw new AdUnknownAppException (msg);
			}

			apps.add(rApp);
		}
		wl.setApplications(apps, mapping);
	}

	/**
	 * Set the single/sole host to be used for the Virtual Service Endpoint workload.
	 *
	 * @param wlId  Workload identifier
	 * @param hostname  Hostname of one of the hosts to be mapped
	 *
	 */
	public void workloadSetHost(
			String wlId,
			String hostname
			) throws AdUnknownWorkloadException, AdUnknownHostException, AdNodataException {

		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl == null) {
			String msg = UNKNOWNWORKLOAD_PREFIX + wlId  + UNKNOWNWORKLOAD_POSTFIX;
			throw new AdUnknownWorkloadException (msg);
		}

		Host host = data.getHost(hostname);
		if (host == null) {
			String msg = UNKNOWNHOST_PREFIX + hostname + UNKNOWNHOST_POSTFIX;
			throw new AdUnknownHostException (msg);
		}
		// Logged at warning level so it shows even when the log level is raised.
		logger.warning("workloadSetHost host="+host.getFingerprint());

		if (host.isDead()) {
			String msg = NODATA_PREFIX + hostname + NODATA_POSTFIX ;
			throw new AdNodataException (msg);
		}

		// Replaces the workload's host list with this single host.
		Vector<Host> hosts =
				new Vector<Host>();

		hosts.add(host);
		wl.setHosts(hosts);
	}

	/**
	 * Set the hosts to be used for the Virtual Service Endpoint workload.
	 *
	 * @param wlId  Workload identifier
	 * @param hostnames  Array of string values identifying the managed system host endpoints
	 *
	 */
	public void workloadSetHosts(
			String wlId,
			String[] hostnames
			) throws AdUnknownWorkloadException, AdUnknownHostException, AdNodataException {

		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl == null) {
			String msg = UNKNOWNWORKLOAD_PREFIX + wlId  + UNKNOWNWORKLOAD_POSTFIX;
			throw new AdUnknownWorkloadException (msg);
		}

		Vector<Host> hosts =
				new Vector<Host>();
		// All hosts are checked before setHosts is called. An unknown or dead host aborts the call
		// and leaves the previous host list in place.
		for (int i = 0; i < hostnames.length; i++) {
			Host host = data.getHost(hostnames[i]);
			if (host == null) {
				String msg = UNKNOWNHOST_PREFIX + hostnames[i] + UNKNOWNHOST_POSTFIX;
				throw new AdUnknownHostException (msg);
			}
			logger.warning("workloadSetHost host["+i+"]="+host.getFingerprint());

			if (host.isDead()) {
				String msg = NODATA_PREFIX + hostnames[i] + NODATA_POSTFIX ;
				throw new AdNodataException (msg);
			}

			hosts.add(host);
		}
		wl.setHosts(hosts);
	}

	public void workloadStart(
			String wlId
			) throws AdUnknownWorkloadException {

		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl == null) {
			String msg = UNKNOWNWORKLOAD_PREFIX + wlId  + UNKNOWNWORKLOAD_POSTFIX;
			throw new AdUnknownWorkloadException (msg);
		}

		wl.start();
	}

	public void workloadStop(
			String wlId
			) throws AdUnknownWorkloadException {

		VseWorkload wl = data.getVseWorkload(wlId);
		if (wl == null) {
			String msg = UNKNOWNWORKLOAD_PREFIX + wlId  + UNKNOWNWORKLOAD_POSTFIX;
			throw new AdUnknownWorkloadException (msg);
		}

		wl.stop();
	}

	public String[] getHosts(
			) {
		logger.info("getHosts()");
		// Dead hosts are left out. If no live hosts remain, the method returns null instead of an
		// empty array.
		Vector<String> vector = new Vector<String> ();
		Host[] hosts = data.getHosts();
		if (hosts != null && hosts.length > 0) {
			for(int i = 0; i < hosts.length; i++) {
				if(hosts[i].isDead()) {continue;}
				vector.add(hosts[i].getName());
			}
		}
		String[] hostnames = null;
		if (vector.size() > 0) {
			hostnames = new String[vector.size()];
			for(int i = 0; i < vector.size(); i++) {
				hostnames[i] = vector.get(i);
			}
		}
		return hostnames;
	}

	public String[] getWorkloads(
			) {
		logger.info("getWorkloads()");

		// Stays null when no workloads are defined.
		String[] wlIds = null;

		VseWorkload[] workloads = data.getVseWorkloads();
		if (workloads != null && workloads.length > 0) {
			wlIds = new String [workloads.length];
			for (int i = 0; i < workloads.length; i++) {
				wlIds[i] = workloads[i].getId();
			}
		}

		return wlIds;
	}

	/**
	 * Return the Application Discovery version string.
	 */
	public String getAdVersion(
	) {
		logger.info("getAdVersion()");

		return Constants.AMVERSION;
	}

}

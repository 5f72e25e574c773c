package com.hp.amgr.core.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface defines the methods that can be accessed by VSE
 * to interact with AD.
 */

public interface AdVseApi extends Remote {

	/**
	 * Gets the list of applications for a particular host.
	 * <p>
	 * @param hostName
	 *            The host name for which application list is to be fetched.
	 * @throws AdUnknownHostException, AdNodataException
	 * @return AdApplications The list of applications for the desired host.
	 */
	public AdApplication[] hostGetApps(String hostName)
			throws AdUnknownHostException, AdNodataException, RemoteException;

	/**
	 * Returns a list of the applications on a given host that satisfy the
	 * criteria specified by type.
	 * <p>
	 * @param hostName
	 *            The host name for which application list is to be fetched.
	 * @param type
	 *            Bit mask indicating live and/or visible and/or "projectable"
	 *            feature. Values are:<br>
	 *            <ul>
	 *            <li><code>TYPE_LIVE</code> - app's process is running
	 *            <li><code>TYPE_VISIBLE</code> - app is visible in the UI
	 *            <li><code>TYPE_PROJECTABLE</code> - app can be added to a
	 *            cube/object
	 *            </ul>
	 * @return A list of all applications that are of this type
	 * @throws AdUnknownHostException, AdNodataException, AdBadAppTypeException
	 */
	public AdApplication[] hostGetApps(String hostName, int type)
			throws AdUnknownHostException, AdNodataException,
			AdBadAppTypeException, RemoteException;

	/**
	 * This method creates a new workload with the specified ID and from the
	 * specified procmap file. If a workload with the given ID already exists,
	 * an AdDupWorkloadException is thrown.
	 * <p>
	 * @param workloadId
	 *            Name of the workload to be created.
	 * @param description
	 *            Customer-defined description for the workload.
	 * @param procmap
	 *            Name of procmap file (.prm) which is needed to define the
	 *            workload.
	 * @throws AdDupWorkloadException, AdBadProcmapException
	 */
	public void workloadDefine(String workloadId, String description,
			String procmap) throws AdDupWorkloadException,
			AdBadProcmapException, RemoteException;

	/**
	 * Method for deleting a workload.
	 * <p>
	 * If the specified workload doesn't exist, an
	 * <code>AdUnknownWorkloadException</code> is thrown.
	 * <p>
	 * @param workloadId
	 *            Name of the workload to be deleted.
	 * @throws AdUnknownWorkloadException
	 */
	public void workloadDelete(String workloadId)
			throws AdUnknownWorkloadException, RemoteException;

	/**
	 * This method checks the running state of a workload.
	 * <p>
	 * @param workloadId
	 *            Name of the workload to be checked.
	 * @throws AdUnknownWorkloadException
	 * @return true if the workload is running; false if the workload is not
	 *         running.
	 */
	public boolean workloadIsStarted(String workloadId)
			throws AdUnknownWorkloadException, RemoteException;

	/**
	 * This method starts gathering information on the application(s)
	 * in the workload.
	 * <p>
	 * @param workloadId
	 *            Name of the workload to be started.
	 * @throws AdUnknownWorkloadException
	 */
	public void workloadStart(String workloadId)
			throws AdUnknownWorkloadException, RemoteException;

	/**
	 * This method stops gathering information on the application(s)
	 * in the workload.
	 * <p>
	 * @param workloadId
	 *            Name of the workload to be stopped.
	 * @throws AdUnknownWorkloadException
	 */
	public void workloadStop(String workloadId)
			throws AdUnknownWorkloadException, RemoteException;

	/**
	 * This method gets the mapping of the specified workload.
	 * <p>
	 * @param workloadId
	 *            Name of the workload to be checked.
	 * @throws AdUnknownWorkloadException
	 * @return mapping value of the specified workload.
	 */
	public int workloadGetMapping(String workloadId)
			throws AdUnknownWorkloadException, RemoteException;

	/**
	 * This method retrieves a list of host(s) defined for a workload.
	 * <p>
	 * @param workloadId
	 *            Name of the workload for which host information is
	 *            requested.
	 * @throws AdUnknownWorkloadException
	 * @return A list of host(s) related to this particular workload.
	 */
	public String[] workloadGetHosts(String workloadId)
			throws AdUnknownWorkloadException, RemoteException;

	/**
	 * This method defines host(s) for a workload, replacing the
	 * hosts defined so far.
	 * <p>
	 * @param workloadId
	 *            Name of the workload for which hosts are to be defined.
	 * @param hostName
	 *            List of host(s) to be set for this particular workload.
	 * @throws AdUnknownWorkloadException, AdUnknownHostException,
	 *             AdNodataException
	 */
	public void workloadSetHosts(String workloadId, String[] hostName)
			throws AdUnknownWorkloadException, AdUnknownHostException,
			AdNodataException, RemoteException;

	/**
	 * This method defines the single host for a workload.
	 * <p>
	 * @param workloadId
	 *            Name of the workload for which host(s) are to be defined.
	 * @param hostName
	 *            Host name for a specific workload.
	 * @throws AdUnknownWorkloadException, AdUnknownHostException,
	 *             AdNodataException
	 */
	public void workloadSetHost(String workloadId, String hostName)
			throws AdUnknownWorkloadException, AdUnknownHostException,
			AdNodataException, RemoteException;

	/**
	 * This method returns a list of application information objects for a
	 * particular workload.
	 * <p>
	 * @param workloadId
	 *            Name of the workload for which application information is to
	 *            be fetched.
	 * @throws AdUnknownWorkloadException
	 * @return The list of applications related to this particular workload.
	 */
	public AdApplication[] workloadGetApps(String workloadId)
			throws AdUnknownWorkloadException, RemoteException;

	/**
	 * Method that returns the applications of a workload on the given host.
	 * <p>
	 * @param workloadId
	 *            Name of the workload for which application information is to
	 *            be fetched.
	 * @param hostName
	 *            The host that the workload must run on
	 * @return The list of applications for this workload on the given host
	 * @throws AdUnknownWorkloadException, AdUnknownHostException
	 */
	public AdApplication[] workloadGetApps(String workloadId, String hostName)
			throws AdUnknownWorkloadException, AdUnknownHostException, RemoteException;

	/**
	 * This method defines application(s) for a workload.
	 * <p>
	 * @param workloadId
	 *            Name of the workload for which applications are to be defined.
	 * @param appIds
	 *            List of application IDs to be set for this
	 *            particular workload.
	 * @throws AdUnknownWorkloadException, AdUnknownAppException
	 */
	public void workloadSetApps(String workloadId, String[] appIds)
			throws AdUnknownWorkloadException, AdUnknownAppException, RemoteException;

	/**
	 * This method defines application(s) in the given list of a workload.
	 * <p>
	 * @param workloadId
	 *            Name of the workload for which applications are to be defined.
	 * @param appIds
	 *            List of application IDs to be set for this
	 *            particular workload.
	 * @param mapping
	 *            identifies which application list will be set
	 * @throws AdUnknownWorkloadException, AdUnknownAppException, AdBadMappingException
	 */
	public void workloadSetApps(String workloadId, String[] appIds,
			int mapping) throws AdUnknownWorkloadException, AdUnknownAppException, AdBadMappingException, RemoteException;

	/**
	 * This method defines the single application for a workload.
	 * <p>
	 * @param workloadId
	 *            Name of the workload for which application(s) are to be defined.
	 * @param appId
	 *            Name of a specific application.
	 * @throws AdUnknownWorkloadException, AdUnknownAppException
	 */
	public void workloadSetApp(String workloadId, String appId)
			throws AdUnknownWorkloadException, AdUnknownAppException, RemoteException;

	/**
	 * This method defines the single application in the given list of a workload.
	 * <p>
	 * @param workloadId
	 *            Name of the workload for which application(s) are to be defined.
	 * @param appId
	 *            Name of a specific application.
	 * @param mapping
	 *            identifies which application list will be set
	 * @throws AdUnknownWorkloadException, AdUnknownAppException, AdBadMappingException
	 */
	public void workloadSetApp(String workloadId, String appId,
			int mapping) throws AdUnknownWorkloadException, AdUnknownAppException, AdBadMappingException, RemoteException;

	/**
	 * Gets the application information for an application.
	 * <p>
	 * @param appId
	 *            Name of the application.
	 * @throws AdUnknownAppException
	 * @return application information.
	 */
	public AdApplication appGetInfo(String appId) throws AdUnknownAppException, RemoteException;

	/**
	 * Maps the specified application onto the given host(s).
	 * <p>
	 * @param appId
	 *            Name of the application.
	 * @param hostName
	 *            List of host(s).
	 * @param flags
	 *            Bit mask of <code>PROJ_</code> flags.
	 * @throws AdUnknownAppException, AdUnknownHostException, AdNodataException
	 * @return List of application information for the given host(s).
	 */
	public AdApplication[] appMap(String appId, String[] hostName, int flags)
			throws AdUnknownAppException, AdUnknownHostException,
			AdNodataException, RemoteException;

	/**
	 * Maps the specified workload onto the given host(s).
	 * <p>
	 * @param workloadId
	 *            Name of the workload.
	 * @param hostName
	 *            List of host(s).
	 * @param flags
	 *            Bit mask of <code>PROJ_</code> flags.
	 * @throws AdUnknownWorkloadException, AdUnknownHostException, AdNodataException
	 * @return List of application information for the given host(s).
	 */
	public AdApplication[] workloadMap(String workloadId, String[] hostName,
			int flags) throws AdUnknownWorkloadException,
			AdUnknownHostException, AdNodataException, RemoteException;

	/**
	 * This method fetches the procmap interval of the given host.
	 * <p>
	 * @param hostName
	 *            Name of the host
	 * @throws AdUnknownHostException
	 * @return Procmap interval of the specified host.
	 */
	public int getProcmapInterval(String hostName) throws AdUnknownHostException, RemoteException;

	/**
	 * This method sets the procmap interval of the given host.
	 * <p>
	 * @param hostName
	 *            Name of the host.
	 * @param interval
	 *            Value of the procmap interval for the host.
	 * @throws AdBadIntervalException, AdUnknownHostException
	 */
	public void setProcmapInterval(String hostName, int interval) throws AdUnknownHostException, AdBadIntervalException, RemoteException;

	/**
	 * This method returns String version of AD
	 * <p>
	 * @return String version of AD
	 */
	public String getAdVersion() throws RemoteException ;

	/**
	 * This method returns the array of workloads.
	 *
	 * @return Array of workloads
	 */
	public String[] getWorkloads() throws RemoteException ;

	/**
	 * This method returns the array of hosts.
	 *
	 * @return Array of hosts
	 */
	public String[] getHosts() throws RemoteException ;

}

/*
 * Declares the read side of the data store, where every entity is addressed by a Ukey. For each
 * kind of entity it pairs a count, an array of keys and a getter taking one key, so callers fetch
 * keys first and then resolve them one by one. Variants taking a host or parent key narrow that
 * list. Beyond reads, it declares visibility toggles, user template editing, event severity and
 * action setters, event pruning and typed property setters.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.util.Vector;

/**
* Thin interface for data storage visible to client components.
* This contains only the getters and a few setters needed by thin clients.
* The interface DataInterfaceThick contains additional methods needed by controller.
*/
public interface DataInterfaceThin {

        // AbstractApplication
	public int getAbstractApplicationCount();
	/**
	 * Returns keys rather than entities; each key is passed back to getAbstractApplication, and
	 * isAbsAppVisible takes the same key.
	 */
	public Ukey[] getAbstractApplicationKeys();
	public AbstractApplication getAbstractApplication(Ukey aak);
	public AbstractApplication findAbstractApplication(Matchable m);
	public boolean isAbsAppVisible(Ukey aak);

        // InstalledApplication
	public int getInstalledApplicationCount();
	public Ukey[] getInstalledApplicationKeys();
	public Ukey[] getInstalledApplicationKeys(Ukey hk); // get IAAs for host
	public InstalledApplication getInstalledApplication(Ukey iak);
	public boolean isInstAppVisible(Ukey aak);

        // RunningApplication
	public int getRunningApplicationCount();
	public Ukey[] getRunningApplicationKeys();
	public Ukey[] getRunningApplicationKeys(Ukey hk); // get RAAs for host
	public Ukey[] getRunningApplicationKeysByMatchable(Ukey amk);
	public Ukey[] getLiveRunningApplicationKeys(); // get RAAs that are not closed
	public Ukey[] getDeadRunningApplicationKeys(); // get RAAs that are closed
	public RunningApplication getRunningApplication(Ukey raa);
	/**
	 * Gives one running application's dataset as a RealInterval, the same type that getDataset
	 * returns for the store as a whole.
	 */
	public RealInterval getRunningApplicationDataset(Ukey raa);
	public boolean isRunAppVisible(Ukey aak);

        // Hosts
	public int getHostCount();
	public Ukey[] getHostKeys();
	public Ukey[] getVisibleHostKeys();
	public Host getHost( Ukey uk );
	public Host getHost( String name );
	public boolean isHostEnableVisible( Ukey uk );
	public void setHostEnableVisible( Ukey uk, boolean b );

        // Processes for applications.
	public long getProcessInterval( Ukey uk );
	public long getPackageInterval( Ukey uk );
	public int getProcessCount();
	public int getProcessCount(Ukey appKey);
	public Ukey[] getProcessKeys(Ukey parentKey);
	/**
	 * A process is resolved with two keys: the owning application key first and the process key
	 * second, matching the parent key given to getProcessKeys.
	 */
	public Process getProcess( Ukey aak, Ukey pk );
	public int getSystemCount();

	public int getMatchedCount();
	public int getDebrisCount();
	public Ukey[] getDebrisKeys( Ukey parentKey );
	public Process getDebris( Ukey aak, Ukey pk );

	public int getTemplateCount();
	public Ukey[] getTemplateKeys();
	public Template getTemplate( Ukey key );
	public boolean isTemplateExist( Ukey matcherKey );
	/**
	 * These are the only methods here declared with checked exceptions. Add may report a
	 * duplicate, update a missing or duplicate entity, and delete any AmException, so callers must
	 * catch or declare them.
	 */
	public void addUserTemplate(Template tmpl) throws AmExceptionDuplicateEntity;
	public void updateUserTemplate(Template tmpl) throws AmExceptionMissingEntity, AmExceptionDuplicateEntity;
	public void deleteUserTemplate(Template tmpl) throws AmException;
	public boolean validTemplate(Template template);
	public boolean isTemplateVisible(Ukey key);
	public void setTemplateVisible(Ukey key, boolean b);
	public TemplateFile[] getErrorTemplateFiles();

	public int getPackageCount();
	public Ukey[] getPackageKeys();
	public Ukey[] getTopPackageKeys();
	public Package getPackage(Ukey key);
	public String[] getPackageFiles(Ukey parentKey);
	public Ukey[] getChildrenKeys( Ukey key );
	public int getPackageFileCount( Ukey key );
	public int getPackageTreeFileCount( Ukey key );
	public void setPackageVisibility(Ukey key, boolean b);
	public boolean isPackageVisible(Ukey key);

	public Ukey[] getEventKeys();
	public int[] getEventSeverityCounts();
	public Event getEvent( Ukey key );
	public void setSeverityString(EventType.Type type, String s);
	public void setAction(EventType.Type type, String action);

	public Eventable getEventable( Ukey key );
	/**
	 * As the parameter name states, these event counters and key lookups accept an eventable, a
	 * location or a host key.
	 */
	public int getEventerEventCount( Ukey eventableOrLocationOrHostKey );
	public int getEventerLocationAndEventCount( Ukey eventableOrLocationOrHostKey );
	public Ukey[] getEventerEventKeys( Ukey eventableKey );
	public Ukey[] getEventerLocationAndEventKeys( Ukey eventableOrLocationOrHostKey );
	public Vector getEventerEventKeysAsVector( Ukey key );
	public void pruneEvents();

	// Events for an abstract application.
	public Ukey[] getAbsAppEventKeys( Ukey absappUkey );
	public int getAbsAppEventCount( Ukey absappUkey );

        /** VSE getters */
	public String[] getVseWorkloadIds();
        /**
         * Takes an array of keys and returns workload ids; VSE workloads are addressed by String
         * id rather than by Ukey.
         */
        public String[] getConnectedVseWorkloadIds( Ukey [] uk );
	public VseWorkload getVseWorkload( String id );

        /**
         * Maps a string match key to an array of host keys.
         */
        public Ukey[] getMatchHosts( String matchKey );

	public EventType.Severity[] getEventSeverities();
	public EventType[] getEventTypes();
	public EventType[] getSortedEventTypes();
        public int getActiveHostCount();

	public float getWarmup();

	public String[] getOstypes();
	public String[] getOsversions();
	public String[] getArchs();
	public int getPlatformCount();
	public Platform[] getPlatforms();


	public RealInterval getDataset();

	public double getConnectedPct();

  /**
   * Properties are read back only as strings, while the setters are typed for int, long and string
   * values.
   */
  public String getProperty(String key);
  public void setPropertyInt(String key, int value);
  public void setPropertyLong(String key, long value);
  public void setPropertyString(String key, String value);
}

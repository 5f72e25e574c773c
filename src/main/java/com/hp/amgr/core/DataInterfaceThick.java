package com.hp.amgr.core;

/**
* Thick interface containing all the data methods needed by the controller.
*/
public interface DataInterfaceThick extends DataInterfaceThin {
  /** Find or add one or more entity to data. */
  public Host findaddHost(String name, String address, Platform p, Host.AgentSource src);
  public Host findaddHost(String name, String address, Host.AgentSource src);
  public Host findaddHost(String name, Host.AgentSource src);
  public void addHost(Host host);


  public Host[] getHosts();

  public Platform findaddPlatform(String name, String version, String arch);
  public void addPlatform(Platform p );

  public void addPackage(Package pack);
  public void addPackageParentless( Package pack );
  public Package findPackage(String name, Platform p);
  public Package findPackage(String name, String version, Platform p);
  public Package findaddPackage(String name, String version, Platform p);
  /** get list of packages awaiting scan */
  public Package[] getPackageRequests(Host host, int count);
  public Package[] getPackages();

  /** Returns true if any template files were modified (created, removed, or modified) since the specified time. */
  public boolean templatesModified(long sinceTime);
  public Template[] getTemplates(Platform platform);
  public Template[] getTemplates();
  public TemplateFile    findaddUserTemplateFile(String filename);
  public TemplateFile    findaddAmgrTemplateFile(String filename);
  public void  validateUserTemplateFiles();
  public void  validateAmgrTemplateFiles();
  public Object getSyncTemplates();

  /** Find or add one or more application to data. */
  public AbstractApplication findaddAbstractApplication(Matchable matchable);
  public void addAbstractApplication( AbstractApplication application );

  public void addInstalledApplication( InstalledApplication installedApplication );
  public void delInstalledApplication( InstalledApplication installedApplication );
  public void addRunningApplication( RunningApplication runningApplication );

  /** Add event to data. */
  public void addEvent(Event evt);

  /** Add entity to data in support of event. */
  public void addEventable(Eventable eventable);

  public void addVseWorkload(VseWorkload em);
  public void delVseWorkload(VseWorkload em);
  
  public VseWorkload getVseWorkload(String id);
  public VseWorkload [] getVseWorkloads();
  
  // Rebuild internal structures from the VSE workloads.
  public void resurrectWorkloads();
  public void completeWorkloadAssociations();
  
  /** Print stats. */
  public void stat();
  /** Dump everything */
  public void dump();
  /** Dump rules */
  public void dumpRules();

  public boolean isWarm();
  public long getStartTime();
}

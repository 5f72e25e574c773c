/*
 * Keeps one workload's hosts and running applications, pushes the workload to each host's agent,
 * and stores an encoded copy on disk. Mutators (start, setHosts, setApplications) change state
 * under the instance lock, then call project, touch and persistWorkload in that order. project
 * does nothing until started is true; it expands the applications into per-host projections,
 * teaches each host agent the rules of the matchables on that host, then sends it a defineWorkload
 * message. encode and decode share one field order; decoded host and application keys wait in
 * pending lists until complete resolves them through Data and projects. stop clears started, tells
 * every host agent to stop, and deletes the persisted file.
 */
package com.hp.amgr.core;

import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.util.Ukey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;
import java.util.logging.Logger;

public class VseWorkload extends Entity
{
   /**
    * Joined with id to form the key in getUkey, so id "7" gives the key "wl:7".
    */
   private static final String UKEYPREFIX = "wl:";
   static Logger logger = Logger.getLogger("am.workload");
   String id = null;
   boolean started = false;
   String procmap = null;
   Vector<Host> hosts = new Vector<Host>();
   /**
    * Filled only by decode and drained by complete; isConnected treats null and empty alike.
    */
   Vector<Ukey> unkHosts = null;  // for unknown, incomplete Hosts
   Vector<RunningApplication> apps = new Vector<RunningApplication>();
   Vector<Ukey> unkApps = null;  // for unknown, incomplete RunningApplications
   /**
    * Passed to getProjection, sent to agents as "mapping", and encoded; only setApplications and
    * decode assign it.
    */
   int mapping = 0;

   /**
    * Returns null rather than an empty array when the table is null or empty; element order
    * follows the Hashtable's iteration order.
    */
   public static VseWorkload[] toArray(Hashtable<String, VseWorkload> hash)
   {
      VseWorkload[] array = null;
      if( (hash != null) && (hash.size() > 0))
      {
         array = new VseWorkload[hash.size()];
         int i = 0;
         Iterator iter = hash.values().iterator();
         while(iter.hasNext())
         {
            array[i++] = (VseWorkload) iter.next();
         }
      }
      return array;
   }

   /**
    * Use this ctor with caution. It is intended to support the
    * unmarshalling of a workload.
    */
   protected VseWorkload()
   {
      
   }

   /**
    * Writes the workload file at once through persistWorkload, where failures are only logged;
    * started is still false, so nothing is sent to agents.
    */
   public VseWorkload(String id, 
                      String name, 
                      String procmap)
   {
      super(name);
      this.id = id;
      this.procmap = procmap;
      logger.info("workload new" + " id=" + id + " name=" + name + " procmap="+ procmap);
      persistWorkload();
   }

   /**
    * Built from id on the first call and cached, so later calls return the same key object.
    */
   @Override
   public Ukey getUkey()
   {
      Ukey ukey;
      synchronized(this)
      {
         if(this.ukey == null)
         {
            this.ukey = new Ukey(UKEYPREFIX + id);
         }
         ukey = this.ukey;
      }
      return ukey;
   }

   /**
    * Used in log lines; name "web", id "7", procmap "p" and mapping 2 give "web id=7 procmap=p
    * mapping=2".
    */
   public String getFingerprint()
   {
      return getName() + " id=" + id + " procmap=" + procmap + " mapping=" + mapping;
   }

   public String getId()
   {
      logger.info("getId id=" + id);
      return id;
   }

   public String getProcmap()
   {
      return procmap;
   }

   public boolean passes(Entity entity)
   {
      return true;
   }
   
   @Override
   public void dump(){}

   public boolean hasHost(Host h)
   {
      boolean status = false;
      synchronized(this)
      {
         status = hosts.contains(h);
      }
      return status;
   }
   
   public boolean hasApplication(RunningApplication a)
   {
      boolean status = false;
      synchronized(this)
      {
        status = apps.contains(a);
      }
      return status;
   }

   /**
    * Only edits the local list; no agent is told and nothing is persisted.
    */
   public void removeApplication(RunningApplication a)
   {
      synchronized(this)
      {
       apps.remove(a);
      }

   }
   public boolean isStarted()
   {
       boolean status = false;
      synchronized(this)
      {
      logger.info("isStarted started=" + started);
     status = started;
      }
      return status;
   }

   public void start()
   {
      synchronized(this)
      {
         logger.info("start started=" + started);
         // Must be set before project, which returns at once while started is false.
         started = true;
         project();
      }
      touch();
      persistWorkload();
   }

   /**
    * Agent messages go out while holding the lock; the file is deleted afterwards, so a stopped
    * workload stays off disk until a later start, setHosts or setApplications writes it again.
    */
   public void stop()
   {
      logger.info("stop started=" + started);

      synchronized(this)
      {
         started = false;
         for(int h = 0; h < hosts.size(); h++)
         {
            hosts.get(h).getAgent().sendAgent("stopWorkload",
                                              new String [] {"workloadId"},
                                              new String [] {id});
         }
      }
      touch();

      File file;
      String path;
      try
      {
         path = Properties.getProperties().getProperty("workloadloc");
         // The path is joined to the name without a separator, so workloadloc must end with one
         // for the file to land inside that directory.
         file = new File(path + getName());
         if(file != null && file.exists())
         {
            file.delete();
            logger.info("Deleted " + path + getName());
         }
      }
      catch(Exception ex)
      {
         logger.warning("caught " + ex + " while trying to delete persisted workload");
      }
   }

   public int getMapping()
   {
      return mapping;
   }

   public Host[] getHosts()
   {
      logger.info("getHosts");
      Host [] hosts;
      synchronized(this)
      {
         hosts = Host.toArray(this.hosts);
      }
      return hosts;
   }

   /**
    * Space-separated host names, e.g. hosts "a" and "b" give "a b"; an empty string when there are
    * none.
    */
   public String getHostNames()
   {
      String s = "";
      synchronized(this)
      {
         for(int h = 0; h < hosts.size(); h++)
         {
            s += hosts.get(h).getName() + " ";
         }
      }
      s = s.trim();
      return s;
   }

   /**
    * Hosts missing from newhosts get stopWorkload before the swap; kept and added hosts receive
    * the new definition through project. The caller's vector itself becomes the host list.
    */
   public void setHosts(Vector<Host> newhosts)
   {
      logger.info("setHosts");
      synchronized(this)
      {
         for(int h = 0; h < hosts.size(); h++)
         {
            if(newhosts.contains(hosts.get(h)) == false)
            {
               // there was one in hosts that isnt in newhosts
               hosts.get(h).getAgent().sendAgent("stopWorkload",
                                                 new String [] {"workloadId"},
                                                 new String [] {id});
            }
         }
         hosts = newhosts;
      }
      project();
      touch();
      persistWorkload();
   }

   /**
    * The caller's vector is stored as is; when started, project then replaces it with the
    * projected list.
    */
   public void setApplications(Vector<RunningApplication> apps, int mapping)
   {
      logger.info("setApplications");
      synchronized(this)
      {
         this.apps = apps;
         this.mapping = mapping;
      }
      project();
      touch();
      persistWorkload();
   }

   public RunningApplication [] getApplications()
   {
      logger.info("getApplications");
      RunningApplication [] applications;
      synchronized(this)
      {
         // this.apps is a Vector<RunningApplication>
         applications = RunningApplication.toArray(apps);
      }
      return applications;
   }

   /**
    * Keeps only applications whose onHost check passes for the given name.
    */
   public RunningApplication [] getApplications(String hostname)
   {
      logger.info("getApplications");
      Vector<RunningApplication> appsLocal = new Vector<RunningApplication>();
      synchronized(this)
      {
         for(int a = 0; a < apps.size(); a++)
         {
            RunningApplication app = apps.get(a);    // projection
            
            if(app.onHost(hostname) == false) continue; // skip
            appsLocal.add(app);        // use this application
         }
      }
      return RunningApplication.toArray(appsLocal);
   }

   public String getApplicationNames()
   {
      String s = "";
      synchronized(this)
      {
         for(int a = 0; a < apps.size(); a++)
         {
            s += apps.get(a).getName() + " ";
         }
      }
      s = s.trim();
      return s;
   }

   public void project()
   {
      project(null);
   }

   /**
    * While stopped this returns without work, so changes made before start only take effect when
    * start calls project.
    */
   public void project(Host updateHost)
   {
      logger.info("project");
      if(started == false)
      {
         return;
      }
      synchronized(this)
      {
         // create projection of applications
         Vector<RunningApplication> newApps = new Vector<RunningApplication>();
         // Every application is offered to every host; a null result means that host adds nothing,
         // and contains drops duplicates by equals.
         for(int a = 0; a < apps.size(); a++)
         {
            for(int h = 0; h < hosts.size(); h++)
            {
               // The projection replaces apps, so after it apps hold per-host copies rather than
               // the values passed to setApplications; each application is kept once.
               RunningApplication [] aa = hosts.get(h).getProjection(apps.get(a), mapping);
               if(aa != null)
               {
                  for(int i = 0; i < aa.length; i++)
                  {
                     if(newApps.contains(aa[i]) == false)
                     {
                        newApps.add(aa[i]);
                     }
                  }
               }
            }
         }
         // Applications that no host projects are dropped from the workload here.
         apps = newApps;

         // now go to each host, set the matcher
         // and give the projection to the agent
         for(int h = 0; h < hosts.size(); h++)
         {
            Host host = hosts.get(h);

            // compute hash table for matchables for that host
            Hashtable<Ukey, Matchable> matchables = new Hashtable<Ukey,Matchable>();
            for(int a = 0; a < apps.size(); a++)
            {
               if(apps.get(a).onHost(host))
               {
                  Matchable matchable = apps.get(a).getMatchable();
                  matchables.put(matchable.getUkey(), matchable);
               }
            }

            // teach each of the matchable we need
            for(Enumeration<Matchable> e = matchables.elements(); e.hasMoreElements();)
            {
               Matchable matchable = e.nextElement();
               logger.info("teaching " + host.getName() + " matchable " + matchable.getFingerprint());
               // Rules are taught before defineWorkload, so the agent already has them when the
               // definition names the matchable keys.
               host.getAgent().teachAgent(matchable.getRules());
            }

            // define workload with procmap, id, mapping, matchables and apps;
            // no rules in this workload, they were taught already.
            // arrays hold five fixed entries plus one per matchable and app

            String [] parmNames = new String [matchables.size() + 5 + apps.size()];
            String [] parmValues = new String [matchables.size() + 5 + apps.size()];
            int i = 0;

            parmNames[i] = "procmap"; parmValues[i++] = procmap;
            parmNames[i] = "id"; parmValues[i++] = id;
            parmNames[i] = "mapping"; parmValues[i++] = Integer.toString(mapping);

            // Each count precedes its entries so the receiver knows how many repeated "matchable"
            // or "app" names follow.
            parmNames[i] = "matchableLength"; 
            parmValues[i++] = Integer.toString(matchables.size());
            for(Enumeration<Matchable> e = matchables.elements(); e.hasMoreElements();)
            {
               Matchable matchable = e.nextElement();
               parmNames[i] = "matchable";
               parmValues[i++] = matchable.getUkey().toString();
            }
                                  
            // Every application key in the workload is sent to each host, while matchables are
            // limited to those on this host.
            parmNames[i] = "appLength"; parmValues[i++] = Integer.toString(apps.size());
            for(RunningApplication ra : apps)
            {
               parmNames[i] = "app";
               parmValues[i++] = ra.getUkey().toString();
            }
            logger.info("sending " + host.getName() + " workload " + getFingerprint());

            host.getAgent().sendAgent("defineWorkload", parmNames, parmValues);
         }
      }
   }

   /**
    * Write out persistent information about this
    * workload in the defined directory.
    */
   private void persistWorkload()
   {
      // encode runs once for this log line and again for the file contents.
      logger.info("Persisting workload " + encode());
      try
      {
         String path = Properties.getProperties().getProperty("workloadloc");

         // ensure directory exists
         File dir = new File(path);
         // mkdir creates only the last directory level, and its result is not checked.
         dir.mkdir();

         String filename = path + getName();
         File file = new File(filename);
         // Old file is removed before rewriting; any exception is logged, and the "persisted"
         // message below is logged either way.
         if(file.exists())
         {
            file.delete();  // delete old one
         }
         FileOutputStream os = new FileOutputStream(file);
         PrintWriter pw = new PrintWriter(os, true);
         pw.println(encode());
         pw.close();
         os.close();
      }
      catch(Exception ex)
      {
         logger.warning("while persisting workload " + getName() + " caught " + ex);
      }
      logger.info("persisted workload " + getName());
   }

   public String encode()
   {
      RuffianOutput outH = new RuffianOutput();
      encode(outH);
      return outH.toString();
   }

   /**
    * Field order must match decode exactly; hosts and apps are written as a count followed by one
    * Ukey each. Only resolved hosts and apps are written, not keys still pending in unkHosts or
    * unkApps.
    */
   private void encode(RuffianOutput outH)
   {
      try
      {
         outH.writeString(id);
         outH.writeString(getName());
         outH.writeBoolean(started);
         outH.writeString(procmap);

         // hosts
         outH.writeInt(hosts.size());
         for(int i = 0; i < hosts.size(); i++)
         {
            hosts.get(i).getUkey().encode(outH);
         }

         // apps
         outH.writeInt(apps.size());
         for(int i = 0; i < apps.size(); i++)
         {
            apps.get(i).getUkey().encode(outH);
         }
         outH.writeInt(mapping);
      }
      catch(IOException e)
      {
         logger.warning("error encoding " + getName() + " : " + e);
      }
   }

   public static VseWorkload decode(String s)
   {
      RuffianInput inH = new RuffianInput(s);
      return decode(inH);
   }

   private static VseWorkload decode(RuffianInput inH)
   {
      // The no-argument constructor skips logging and persistWorkload, so decoding never writes a
      // file.
      VseWorkload vseWorkload = new VseWorkload();
      try
      {
         // On an IOException the partly filled workload is still returned after the warning.
         vseWorkload.id = inH.readString();
         vseWorkload.setName(inH.readString());
         vseWorkload.started = inH.readBoolean();
         vseWorkload.procmap = inH.readString();

         int nHosts = inH.readInt();
         for(int i = 0; i < nHosts; i++)
         {
            Ukey ukey = Ukey.decode(inH);
            if(vseWorkload.unkHosts == null)
            {
               vseWorkload.unkHosts = new Vector<Ukey>();
            }
            vseWorkload.unkHosts.add(ukey);
         }

         int nApps = inH.readInt();
         for(int i = 0; i < nApps; i++)
         {
            Ukey ukey = Ukey.decode(inH);
            if(vseWorkload.unkApps == null)
            {
               vseWorkload.unkApps = new Vector<Ukey>();
            }
            vseWorkload.unkApps.add(ukey);
         }
         vseWorkload.mapping = inH.readInt();
         // Resolves whatever keys Data knows now; the rest stay pending for later calls.
         vseWorkload.complete();
      }
      catch(IOException e)
      {
         logger.warning("error decoding VseWorkload: " + e);
      }
      return vseWorkload;
   }

   /**
    * Tell whether this workload is complete, that is,
    * that has no unverified references to piece parts.
    * @return false if any part hasn't been verified.
    */
   public boolean isConnected()
   {
      if(unkHosts != null && unkHosts.size() > 0)
      {
         return false;
      }
      if(unkApps != null && unkApps.size() > 0)
      {
         return false;
      }
      return true;
   }

   /**
    * Resolve pending host and application keys; project once
    * all of them are known.
    */
   public void complete()
   {
      if(unkHosts != null)
      {
         ListIterator iter = unkHosts.listIterator();
         while(iter.hasNext())
         {
            Ukey hostKey = (Ukey) iter.next();
            // A null result leaves the key pending for a later call.
            Host h = Data.getData().getHost(hostKey);
            if(h != null)
            {
               hosts.add(h);
               iter.remove();  // remove unk
            }
         }
      }
      if(unkApps != null)
      {
         ListIterator iter = unkApps.listIterator();
         while(iter.hasNext())
         {
            Ukey appKey = (Ukey) iter.next();
            RunningApplication ra = Data.getData().getRunningApplication(appKey);
            if(ra != null)
            {
               apps.add(ra);
               iter.remove();  // remove unk
            }
         }
      }
      if(isConnected())
      {
         logger.info("Finished complete(), calling project for " + getFingerprint());
         project();
      }
   }
}

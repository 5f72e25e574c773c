package com.hp.amgr.core;

import com.hp.gwlm.vse.VSEFactory;
import com.hp.gwlm.vse.VSERepositoryException;
import com.hp.gwlm.vse.VSERepositoryManager;
import com.hp.gwlm.vse.VSEWorkload;
import com.hp.gwlm.vse.VSEWorkloadBuilder;

import java.util.Date;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * This object provides access to VSE's workload repository.
 */
public class VseWorkloadImpl
{
   static Logger logger = Logger.getLogger("am.vse");

   private boolean emittedError = false;

   /**
    * Creates the repository connection only once, then probes it with getLastUpdateTime;
    * configured becomes true only when that probe succeeds.
    */
   private void createVSEFactory()
   {
      try
      {
         if (repo == null)
            repo = VSEFactory.getFactory().create();

         if (repo != null)
         {
            // check whether repo works without exception
            try
            {
               repo.getLastUpdateTime();
               // operation success, set configured flag to true
               configured = true;
               emittedError = false;
            }
            catch (VSERepositoryException e)
            {
               // emittedError keeps repeated retries from flooding the log with the same warning;
               // a successful probe resets it.
               if (!emittedError)
               {
                  logger
                        .warning("Can not access VSE database. VSE may not have been configured.");
                  emittedError = true;
               }
            }
         }
      }
      catch (VSERepositoryException e)
      {
         if (!emittedError)
         {
            logger
                  .warning("Can not access VSE database. "
                        + e.getMessage()
                        + "VSE is not installed and configured or a privileged capability is required.");
            emittedError = true;
         }
      }
   }

   public VseWorkloadImpl()
   {
      createVSEFactory();
   }

   /** VSE Repository Manager */
   private VSERepositoryManager repo = null;
   /** VSE is configured or not */
   private boolean configured = false;
   /** VSE database last update time */
   private static Date lastUpdateTime = null;
   /** VSE workload vector */
   private static Vector workloads = new Vector();

   /**
    * Check VSE is configured or not, retrying the repository
    * connection if it is not.
    */
   public boolean is_VSE_configured()
   {
      // Each check retries the connection until one succeeds; after that configured stays true.
      if (!configured)
      {
         createVSEFactory();
      }
      return configured;
   }

   /**
    * Generate the workload vector from the VSE repository workloads.
    * 
    * @return VSE workload vector
    */
   public Vector getVSEWorkloads()
   {
      Date UpdateTime = null;
      VSEWorkload[] VSEwklds = null;
      // check whether VSE database has updates
      try
      {
         // repo is null when the factory failed, so callers should confirm is_VSE_configured()
         // first.
         UpdateTime = repo.getLastUpdateTime();
      }
      catch (VSERepositoryException e)
      {
         logger.warning("VSE database last update time can not be accessed. "
               + e.getMessage());
         return null;
      }

      // if last update time hasn't changed, don't update workloads vector
      if (!UpdateTime.equals(lastUpdateTime))
      {
         lastUpdateTime = UpdateTime;
         // Cleared before the fetch; if findAllWorkloads fails, the update time is forgotten so
         // the next call fetches again.
         workloads.clear();

         // rebuild the workload vector from the repository workloads
         try
         {
            VSEwklds = repo.findAllWorkloads();
         }
         catch (VSERepositoryException e)
         {
            logger
                  .warning("Can not obtain VSE workloads from database. "
                        + e.getMessage());
            lastUpdateTime = null;
            return null;
         }
         for (int i = 0; i < VSEwklds.length; i++)
         {
            Workload wkld = new Workload(VSEwklds[i].getName());
            for (int j = 0; j < VSEwklds[i].listUsers().length; j++)
               wkld.users.add(VSEwklds[i].listUsers()[j]);
            for (int j = 0; j < VSEwklds[i].listApplications().length; j++)
               wkld.paths.add(VSEwklds[i].listApplications()[j]);
            wkld.description = VSEwklds[i].getDescription();
            workloads.add(wkld);
         }
         return workloads;
      }
      else
         return workloads;
   }

   /**
    * Write the workload to the VSE repository.
    */
   public void writeVSEWorkload(Workload wkld) throws AmExceptionEntityOther
   {
      try
      {
         // build the VSE workload from the given workload
         VSEWorkloadBuilder.setName(wkld.name);
         VSEWorkloadBuilder.setDescription(wkld.description);
         for (int i = 0; i < wkld.users.size(); i++)
            VSEWorkloadBuilder.addUser((String) wkld.users.get(i));
         for (int i = 0; i < wkld.paths.size(); i++)
            VSEWorkloadBuilder.addApplication((String) wkld.paths.get(i));

         // write VSE workload to database
         VSEWorkload VSEwkld = VSEWorkloadBuilder.create();
         repo.storeWorkload(VSEwkld);
      }
      catch (VSERepositoryException e)
      {
         logger.severe("Can not add a workload to VSE workload database. "
               + e.getMessage());
         throw new AmExceptionEntityOther(wkld, e);
      }

   }

}

/*
 * Stand-in for the workload repository library's factory (no registry
 * serves that library). The repository is a plain folder, one file per
 * workload (see VSERepositoryManager); create() fails when the folder is
 * missing, which is how a caller finds the repository not configured.
 */
package com.hp.gwlm.vse;

import java.io.File;

/**
 * Hands out connections to the workload repository.
 */
public class VSEFactory
{
   /** The folder holding the workload files. */
   static final String FOLDER = "/var/opt/vse/workloads";

   private static final VSEFactory factory = new VSEFactory();

   /**
    * Returns the factory.
    */
   public static VSEFactory getFactory()
   {
      return factory;
   }

   /**
    * Connects to the repository.
    *
    * @throws VSERepositoryException when the workload folder does not exist
    */
   public VSERepositoryManager create() throws VSERepositoryException
   {
      File dir = new File(FOLDER);
      if (!dir.isDirectory())
         throw new VSERepositoryException("workload folder " + FOLDER + " not found. ");
      return new VSERepositoryManager(dir);
   }
}

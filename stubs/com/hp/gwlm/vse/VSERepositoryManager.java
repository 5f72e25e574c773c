/*
 * Stand-in for the workload repository library's repository manager (no
 * registry serves that library). The repository is the folder
 * /var/opt/vse/workloads: each plain file in it is one workload, the file
 * name is the workload name, and its lines are
 *    description=TEXT      (at most one)
 *    user=LOGIN            (any number)
 *    application=PATH      (any number)
 * Other lines are ignored. The last update time is the newest change of
 * the folder or of any file in it.
 */
package com.hp.gwlm.vse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Reads and stores the workloads of the repository folder.
 */
public class VSERepositoryManager
{
   private File dir;

   VSERepositoryManager(File dir)
   {
      this.dir = dir;
   }

   private File[] listFiles() throws VSERepositoryException
   {
      File[] files = dir.listFiles(File::isFile);
      if (files == null)
         throw new VSERepositoryException("workload folder " + dir + " can not be read. ");
      Arrays.sort(files);
      return files;
   }

   /**
    * Returns the time of the newest change of the folder or of a workload file.
    *
    * @throws VSERepositoryException when the folder can not be read
    */
   public Date getLastUpdateTime() throws VSERepositoryException
   {
      long newest = dir.lastModified();
      File[] files = listFiles();
      for (int i = 0; i < files.length; i++)
         newest = Math.max(newest, files[i].lastModified());
      return new Date(newest);
   }

   /**
    * Returns the workloads of all files in the folder, ordered by name.
    *
    * @throws VSERepositoryException when the folder or a file can not be read
    */
   public VSEWorkload[] findAllWorkloads() throws VSERepositoryException
   {
      File[] files = listFiles();
      VSEWorkload[] wklds = new VSEWorkload[files.length];
      for (int i = 0; i < files.length; i++)
      {
         List<String> lines;
         try
         {
            lines = Files.readAllLines(files[i].toPath(), StandardCharsets.UTF_8);
         }
         catch (IOException e)
         {
            throw new VSERepositoryException("workload file " + files[i] + " can not be read: " + e + ". ");
         }
         String description = null;
         ArrayList<String> users = new ArrayList<String>();
         ArrayList<String> applications = new ArrayList<String>();
         for (String line : lines)
         {
            if (line.startsWith("description="))
               description = line.substring("description=".length());
            else if (line.startsWith("user="))
               users.add(line.substring("user=".length()));
            else if (line.startsWith("application="))
               applications.add(line.substring("application=".length()));
         }
         wklds[i] = new VSEWorkload(files[i].getName(), description,
               users.toArray(new String[0]), applications.toArray(new String[0]));
      }
      return wklds;
   }

   /**
    * Writes the workload to the file named after it, replacing an earlier one.
    *
    * @throws VSERepositoryException when the file can not be written
    */
   public void storeWorkload(VSEWorkload wkld) throws VSERepositoryException
   {
      try (PrintWriter pw = new PrintWriter(new File(dir, wkld.getName()), "UTF-8"))
      {
         if (wkld.getDescription() != null)
            pw.println("description=" + wkld.getDescription());
         String[] users = wkld.listUsers();
         for (int i = 0; i < users.length; i++)
            pw.println("user=" + users[i]);
         String[] applications = wkld.listApplications();
         for (int i = 0; i < applications.length; i++)
            pw.println("application=" + applications[i]);
      }
      catch (IOException e)
      {
         throw new VSERepositoryException("workload " + wkld.getName() + " can not be stored: " + e + ". ");
      }
   }
}

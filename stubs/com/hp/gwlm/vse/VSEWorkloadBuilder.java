/*
 * Stand-in for the workload repository library's workload builder (no
 * registry serves that library): collects the parts of one workload;
 * create() returns it and starts the next workload afresh.
 */
package com.hp.gwlm.vse;

import java.util.ArrayList;

/**
 * Builds one workload at a time.
 */
public class VSEWorkloadBuilder
{
   private static String name = null;
   private static String description = null;
   private static ArrayList<String> users = new ArrayList<String>();
   private static ArrayList<String> applications = new ArrayList<String>();

   /**
    * Sets the name of the workload being built.
    */
   public static void setName(String n)
   {
      name = n;
   }

   /**
    * Sets the description of the workload being built.
    */
   public static void setDescription(String d)
   {
      description = d;
   }

   /**
    * Adds a user login to the workload being built.
    */
   public static void addUser(String user)
   {
      users.add(user);
   }

   /**
    * Adds an application path to the workload being built.
    */
   public static void addApplication(String path)
   {
      applications.add(path);
   }

   /**
    * Returns the workload built so far and starts the next one afresh.
    */
   public static VSEWorkload create()
   {
      VSEWorkload wkld = new VSEWorkload(name, description,
            users.toArray(new String[0]), applications.toArray(new String[0]));
      name = null;
      description = null;
      users = new ArrayList<String>();
      applications = new ArrayList<String>();
      return wkld;
   }
}

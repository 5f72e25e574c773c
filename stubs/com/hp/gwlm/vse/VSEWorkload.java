/*
 * Stand-in for the workload repository library's workload (no registry
 * serves that library): a name, a description, user logins and
 * application paths, as read from or written to one workload file.
 */
package com.hp.gwlm.vse;

/**
 * A workload of the repository.
 */
public class VSEWorkload
{
   private String name;
   private String description;
   private String[] users;
   private String[] applications;

   VSEWorkload(String name, String description, String[] users, String[] applications)
   {
      this.name = name;
      this.description = description;
      this.users = users;
      this.applications = applications;
   }

   /**
    * Returns the workload name.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Returns the description, null when the workload has none.
    */
   public String getDescription()
   {
      return description;
   }

   /**
    * Returns the user logins of the workload.
    */
   public String[] listUsers()
   {
      return users;
   }

   /**
    * Returns the application paths of the workload.
    */
   public String[] listApplications()
   {
      return applications;
   }
}

/*
 * Stand-in for the workload repository library's repository exception
 * (no registry serves that library). Raised when the workload folder
 * can not be reached, read or written.
 */
package com.hp.gwlm.vse;

/**
 * Raised when the workload repository can not be accessed.
 */
public class VSERepositoryException extends Exception
{
   /**
    * Creates the exception with a message.
    */
   public VSERepositoryException(String message)
   {
      super(message);
   }
}

package com.hp.amgr.util;

/**
* should be implemented by objects who want to get timeout events
* @see Timeout
*/
public interface TimeoutInterface {

// methods

   /**
   * called when the timer associated with this pops
   */
   void timeoutPopped();

   
} // end class : TimeoutInterface

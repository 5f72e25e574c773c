package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

/**
 * Interface for objects that can have events.
 */
public interface Eventable {

    /**
     * Common display name for the object.
     * @return String name
     */

    public String getName();

    /**
     * Gets a unique ukey
     * @return the unique ukey
     */

    public Ukey getUkey();

    /**
     * Unique name for this object.
     */ 

    public String getNameUnique();

    /**
     * Gets the detect flag.  If detect is false, the entity is filtered.
     * @return true if entity should be included, false otherwise.
     */ 

    public boolean detect();

    /**
     * Sets the detect flag
     * @param detect entity status
     */ 

    public void setDetect(boolean detect);
}

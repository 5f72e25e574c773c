/*
 * Abstract base that passes each constructor form straight to Entity and adds one static existence
 * flag shared by every subclass.
 */
package com.hp.amgr.core;

/**
 * Abstract Entity that is not remotable, with a shared existence flag.
 */

public abstract class ExternalEntity extends Entity {

    /**
     * One value for every subclass and instance, changed only through setExistance.
     */
    static boolean exist = false;

    public ExternalEntity() {
        super();
    }

    public ExternalEntity(long when) {
        super(when);
    }

    public ExternalEntity (long ctime, String name) {
	super (ctime, name);
    }

    public ExternalEntity (String name) {
	super (name);
    }

    static public void setExistance (boolean b) {
        exist = b;
    }
    static public boolean getExistance() {
        return exist;
    }

}

package com.hp.amgr.core;

/** Base class for entity that is collected from a remote host by an agent.
*/
public abstract class Collected extends Entity {

    /**  Place where discovered. */  Host where = null;

    /**
    * empty constructor
    */
    public Collected() { super(); }

    /**
    * basic constructor with just when
    */
    public Collected(long when) { super(when); }

    /**
    * basic constructor with just name
    */
    public Collected(String name) { super(name); }

    /**
    * basic constructor with time and name
    */
    public Collected(long when, String name) { super(when, name); }

    /**
    * basic constructor with time and host
    */
    public Collected(long when, Host where) {
	super(when);
	// Stores the host the entity was discovered on; a null host is kept as is.
	this.where = where;
    }
}

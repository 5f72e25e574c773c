package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.io.Serializable;

/**
* Base class for entities put into Data.
* Maintains creation time and last update time.
*/
public abstract class Entity implements Serializable {
    /**
     * Platform path separator, read once when the class loads.
     */
    static final String SEPARATOR = System.getProperty("file.separator");

    Long id;
    String name = null;
    Ukey ukey = null;

    protected long ctime = 0;
    protected long mtime = 0;

    public String toString() { return "name=" + name + " ctime=" + ctime + " mtime=" + mtime; }

/**
* ctime is a Unix time stamp in milliseconds, the Java native representation of time.
* mtime is a last modified time for the entity.
*/
    protected Entity( ) { this.ctime = System.currentTimeMillis(); this.mtime = ctime; }
    protected Entity(String name, long ctime) { this.name = name; this.ctime = ctime; this.mtime = ctime; }

    /**
     * Named entity created now.
     */
    protected Entity(String name) { this.name = name; ctime = System.currentTimeMillis(); mtime = ctime; }

/**
* Nameless entity created at the given time.
*/
    protected Entity(long ctime) { this.ctime = ctime; this.mtime = ctime; }

    /**
     * Named entity created at the given time.
     */
    protected Entity(long ctime, String name) { this.ctime = ctime; this.mtime = ctime; this.name = name; }

    public String getName() { return name; }

    /** Name with everything but letters and digits removed. */
    public String getFilename() {
	// The name must be non-null, and the result must keep at least one letter or digit.
	assert name!=null : "missing name";
	StringBuffer sb = new StringBuffer();
	// "My App-2" yields "MyApp2".
	for ( int i=0; i<name.length(); i++ ) {
	    if ( Character.isLetterOrDigit( name.charAt(i) ) )  {
	        sb.append(name.charAt(i));
	    }
	}
	assert sb.length()>0 : "null filename for " + name;
	return sb.toString();
    }
    public long getCtime() { return ctime; }
    public long getMtime() { return mtime; }
    public void setMtime(long mtime) {
	this.mtime = mtime;
    }
    public void touch() { mtime = System.currentTimeMillis(); }
    /**
     * Compares modification times only; equal times make both checks false.
     */
    public boolean newerThan(Entity e) { return this.mtime > e.mtime; }
    public boolean olderThan(Entity e) { return this.mtime < e.mtime; }

    public abstract void dump();

/**
* Return immutable unique key for this object.
*/
    public abstract Ukey getUkey();
    protected void setUkey( Ukey uk ) { this.ukey = uk; }

/**
* Check whether this entity has the given key.
*/
  boolean sameAs( Ukey ukey ) {
    Ukey thisUkey = this.getUkey();
    // Throws NullPointerException if getUkey returns null, for example after trash clears the key.
    if ( thisUkey.equals( ukey ) ) { return true; }
    return false;
  }

  public void trash() {
    // Negative times mark a trashed entity, since real time stamps are never below zero.
    ctime = -1L; // To make detectable as bad
    mtime = -1L; // To make detectable as bad
    name = null; // To prevent inadvertent use as valid
    ukey = null; // To prevent inadvertent use as valid
  }

    private Long getId() { return id; }
    private void setId(Long i) { id = i; }

    public void setName(String n) { this.name = n; }
}

/*
 * Abstract entity for an application whose descriptive attributes come from a Matchable when one
 * is supplied. The two Matchable constructors run init, which copies name, version, title,
 * description, OS type, OS version, arch and visibility into fields. The String constructor and
 * the no-argument constructor leave matchable null. Each attribute getter reads the matchable
 * first and falls back to the copied field only when matchable is null, so later changes to the
 * matchable show through. getNameUnique builds a display suffix from those getters, and matches
 * compares by identity.
 */
package com.hp.amgr.core;

import java.util.logging.Logger;

/** Base class for Application entity.
*/
public abstract class Application extends Entity implements Visible, Eventable, Remotable {
    static Logger logger = Logger.getLogger("am.app");

    protected Matchable matchable = null;
    protected String name = null;
    protected String version = null;
    protected String title = null;
    protected String description = null;
    protected String ostype = null;
    protected String osversion = null;
    protected String arch = null;
    protected boolean isvisible = false;
    boolean detect = true;
    public boolean detect() { return detect; }
    public void setDetect(boolean detect) { this.detect = detect; }

    public Matchable getMatchable() { return matchable; }

    /**
     * Leaves matchable null and uses Entity's no-argument constructor, so the creation time is the
     * current time.
     */
    protected Application() {}

    /**
    * Application built from a matchable, with a zero creation time.
    */
    public Application(Matchable matchable){
	// The creation time is fixed at zero for this form.
	super(0L);
        init(matchable);
	assert matchable!=null : "missing matchable";
	logger.fine("new app, matchable="+matchable.getFingerprint());
    }

    /**
    * Application built from a matchable at the given creation time.
    */
    public Application(Matchable matchable, long ctime) {
	super(ctime);
        init(matchable);
	assert matchable!=null : "missing matchable";
	logger.fine("new app, matchable="+matchable.getFingerprint()+" time="+ctime);
    }
    /**
    * Application built from a name at the given creation time.
    */
    public Application(String name, long ctime){
	// The name goes to Entity and matchable stays null, so the getters return the fields, which
	// stay null or false unless set elsewhere.
	super(name,ctime);
	logger.fine("new app, name="+name+" time="+ctime);
    }

    /**
    * Initialization shared by the matchable constructors.
    */
    private void init(Matchable matchable){
	assert matchable!=null : "missing matchable";
	this.matchable = matchable;
	name = matchable.getName();
	version = matchable.getVersion();
	title = matchable.getTitle();
	description = matchable.getDescription();
	ostype = matchable.getOstype();
	osversion = matchable.getOsversion();
	arch = matchable.getArch();
	isvisible = matchable.isVisible();
    }

    /**
    * Check if this can be matched to a matchable.
    */
    public boolean matches(Matchable m) {
	assert matchable!=null : "missing matchable";
	// Reference comparison: a distinct Matchable with equal contents does not match.
	return matchable==m;
    }

    /**
    * Dump this.
    */
    public String toString() {
	String s = super.toString();
	s += " matchable "+matchable;
        return s;
    }

    /**
    * Falls back to the matchable's name when no name was set.
    */
    public String getName() {
	String aname = super.getName();
	// Entity's name is null after the Matchable constructors, since they pass no name, so the
	// matchable's name is used instead.
	if (aname==null && matchable!=null) aname = matchable.getName();
	return aname;
    }

    /**
    * Get a longer but still unique-for-display name for the title bar of a display.
    */
    public String getNameUnique() {
        String strOstype = getOstype();
        String strOsver  = getOsversion();
        String strArch   = getArch();
        String strVers   = getVersion();
        StringBuilder s = new StringBuilder(48);
        // Null or blank parts are skipped, and kept parts are appended untrimmed, each followed by
        // a comma and a space.
        if (strOstype!=null && !strOstype.trim().equals("")) {
        	s.append(strOstype); s.append(", ");
        }
        if (strOsver!=null && !strOsver.trim().equals("")) {
            s.append(strOsver); s.append(", ");
        }
        if (strArch!=null && !strArch.trim().equals("")) {
            s.append(strArch); s.append(", ");
        }
        if (strVers!=null && !strVers.trim().equals("")) {
            s.append(strVers); s.append(", ");
        }
        // Drops the trailing comma and space and prefixes " for ". With only OS type hpux and arch
        // ia64 set, the result is " for hpux, ia64"; with none set, it is empty.
        if (s.length()>0) { s.delete(s.length()-2,s.length()); s.insert(0," for "); }
        return s.toString();
    }

    public String getVersion() {
	if (matchable!=null) return matchable.getVersion(); return version;
    }

    public String getTitle() {
	if (matchable!=null) return matchable.getTitle(); return title;
    }

    public String getDescription() {
	if (matchable!=null) return matchable.getDescription(); return description;
    }

    public String getOstype() {
	if (matchable!=null) return matchable.getOstype(); return ostype;
    }

    public String getOsversion() {
	if (matchable!=null) return matchable.getOsversion(); return osversion;
    }

    public String getArch() {
	if (matchable!=null) return matchable.getArch(); return arch;
    }

    public boolean isVisible() {
	if (matchable!=null) return matchable.isVisible(); return isvisible;
    }
    /**
     * Writes to the matchable when present and always to the own field, so the field still holds
     * the value even though isVisible reads the matchable first.
     */
    public void setVisible(boolean visible) { if (matchable!=null) matchable.setVisible(visible); isvisible = visible; }
}

package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An AbstractApplication is a logical grouping of software that can
 * expand into all the variants of installed and running versions of that
 * software.
 */
public class AbstractApplication extends Application implements Remotable {

    /** prefix for AbstractApplication Ukeys. */
    private static final String UKEYPREFIX = "aa:";
    
    /* installed applications of this type */
    private Map<Ukey, Set<Ukey>> iApps = new Hashtable<Ukey, Set<Ukey>>();

    /* running applications of this type */
    private Map<Ukey, Set<Ukey>> rApps = new Hashtable<Ukey, Set<Ukey>>();


    /**
     * Add an installed application to our list.
     */
    public void addInstalledApplication(InstalledApplication iApp) {
        synchronized (iApps) {
            // Sets are keyed by the matchable's ukey and hold the ukeys of the installed
            // applications, not the objects.
            Set<Ukey> set = iApps.get(iApp.matchable.getUkey());
            if (set == null) {
                set = new HashSet<Ukey>();
                iApps.put(iApp.matchable.getUkey(), set);
            }
            set.add(iApp.getUkey());
        }
    }

    /**
     * Get number of InstalledApplications in the collection.
     */
    public int getInstalledApplicationCount() {
        // Each set is summed under the lock, so the count is consistent with a single snapshot of
        // the map.
        int count=0;
        synchronized (iApps) {
            Iterator iter = iApps.values().iterator();
            while (iter.hasNext()) {
                count += ((Set)iter.next()).size();
            }
        }
        return count;
    }

    /**
     * Return an array containing all InstalledApplication ukeys in this.
     */
    public Ukey[] getInstalledApplicationKeys() {
        synchronized (iApps) {
            // The result is built while the lock is held, so the caller gets an independent array
            // that later adds cannot disturb.
            Set<Ukey> ukeys = new HashSet<Ukey>(iApps.size());
            Iterator iter = iApps.values().iterator();
            while (iter.hasNext()) {
                ukeys.addAll((Set)iter.next());
            }
            return ukeys.toArray(new Ukey[0]);
        }
    }

    /**
     * Return an InstalledApplication instance if one exists with the specified
     * Package and Host.
     */
    public InstalledApplication findInstalledApplication(Package pkg, Host host) {
        InstalledApplication ia;
        synchronized (iApps) {
            // The lookup uses pkg's ukey, so this finds only entries whose matchable is that
            // package.
            Set<Ukey> set = iApps.get(pkg.getUkey());
            if (set != null) {
                Iterator iter = set.iterator();
                while (iter.hasNext()) {
                    // A ukey whose data object is gone yields null and is skipped rather than
                    // failing.
                    ia = Data.getData().getInstalledApplication((Ukey)iter.next());
                    if (ia != null && ia.onHost(host)) {
                        return ia;
                    }
                }
            }
            return null;
        }
    }


    /**
     * Find an InstalledApplication of an Package/Host or create new one 
     * if it doesn't exist.
     */
    public InstalledApplication findaddInstalledApplication(Package pkg, Host host, long itime) {
        // The find and the add take the lock separately, so two concurrent callers can both create
        // an application for the same package and host.
        InstalledApplication iApp = findInstalledApplication(pkg, host);
        if (iApp == null) {
            iApp = new InstalledApplication(pkg, host, itime);
            addInstalledApplication(iApp);
            logger.fine("match: aapp: add iapp " + iApp.getName() + " based on " + pkg.getName() + " to aapp " + getName()); 
        }
        return iApp;
    }

    /**
     * Remove an installed application from this AbstractApplication.
     */
    public void delInstalledApplication(InstalledApplication iApp) {
        synchronized(iApps) {
            // An empty set is kept after its last removal, and a missing key is ignored.
            Set<Ukey> set = iApps.get(iApp.getMatchable().getUkey());
            if (set != null) {
                set.remove(iApp.getUkey());
            }
        }
    }

    /**
     * add a running application of this type
     */
    public void addRunningApplication(RunningApplication rApp) {
        synchronized(rApps) {
            Set<Ukey> set = rApps.get(rApp.matchable.getUkey());
            if (set == null) {
                set = new HashSet<Ukey>();
                rApps.put(rApp.matchable.getUkey(), set);
            }
            set.add(rApp.getUkey());
        }
    }

    /**
     * Get number of RunningApplications in the collection.
     */
    public int getRunningApplicationCount() {
        int count=0;
        synchronized (rApps) {
            Iterator iter = rApps.values().iterator();
            while (iter.hasNext()) {
                count += ((Set)iter.next()).size();
            }
        }
        return count;
    }

    /**
     * Return an array containing all RunningApplication ukeys in this.
     */
    public Ukey[] getRunningApplicationKeys() {
        synchronized (rApps) {
            Set<Ukey> ukeys = new HashSet<Ukey>(rApps.size());
            Iterator iter = rApps.values().iterator();
            while (iter.hasNext()) {
                ukeys.addAll((Set)iter.next());
            }
            return ukeys.toArray(new Ukey[0]);
        }
    }

    /**
     * Remove a running application from this AbstractApplication.
     */
    public void delRunningApplication(RunningApplication rApp) {
        synchronized(rApps) {
            Set<Ukey> set = rApps.get(rApp.getMatchable().getUkey());
            if (set != null) {
                set.remove(rApp.getUkey());
            }
        }
    }

    /**
     * return an array from a hashtable
     */
    public static AbstractApplication[] toArray(Hashtable<Ukey, AbstractApplication> h) {
        AbstractApplication[] array;

        // The array is sized before the elements are enumerated, so h must not change during the
        // copy.
        array = new AbstractApplication[h.size()];
        int i=0;
        Enumeration e;
        for (e = h.elements();e.hasMoreElements();) {
            array[i++] = (AbstractApplication) e.nextElement();
        }
        return array;
    }


    /**
     * default constructor
     */
    protected AbstractApplication() {
    }

    /**
     * normal constructor
     */
    public AbstractApplication(Matchable matchable) {
        // The object is registered with Data before the event fires, so listeners can look it up.
        super(matchable);
        Data.getData().addAbstractApplication(this);
        Data.getData().addEventable(this);

        Event.create(EventType.Type.APPLICATION_NEW, this);
        logger.fine("new aapp, matchable=" + matchable.getFingerprint()); 
    }

    /**
     * add application counts to the string form
     */
    public String toString() {
        String s = "absapp ";
        s += super.toString();
        s += " installed=" + getInstalledApplicationCount();
        s += " running=" + getRunningApplicationCount();
        return s;
    }

    //
    // DEBUGGING TOOL: do a little dump of the persistant state
    //
    public void dump() {
        String s = "absApp";
        s += " " + matchable.toString();
        System.out.println(s);
    }

    public Ukey getUkey() {
        if (ukey == null) {
            // The ukey is derived once and cached, e.g. matchable ukey "x" gives "aa:x". It
            // assumes matchable never changes afterwards.
            ukey = new Ukey(UKEYPREFIX+
            matchable.getUkey().toString());
        }
        return ukey;
    }

    /**
     * calcBinding
     *
     * Must not be called for this entity.
     */
    public long calcBinding(Process process) {
        assert false: "calcBinding should not be called for AbstractApplication";
        return 0;
    }

    // implement matchable methods
    public boolean matches(Matchable matchable) {
        // Ukeys are compared by their string form, not by Ukey.equals.
        if (this.matchable.getUkey().toString().equals(matchable.getUkey().toString())) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean belongs(Ukey ukey) {
        // Ownership is decided by prefix alone, so any key starting with "aa:" is claimed.
        return ukey.startsWith(UKEYPREFIX);
    }


}

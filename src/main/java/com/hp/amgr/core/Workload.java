package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.util.Vector;
import java.util.logging.Logger;

/** Class for describing a set of Applications that can be discovered
    and analyzed as a unit.
    */

public class Workload extends ExternalEntity {
    static Logger logger = Logger.getLogger("am.workload");
    Vector users = null;
    Vector paths = null;
    String description = null;

    /** 
     * create a new Workload with no user specification and no 
     * path specification.
     */
    public Workload(String name) {
	super(name);
	users = new Vector();
	paths = new Vector();
    }

    /**
     * add user to the logins of this workload
     */
    public void add_user(String user) {
	users.add(user);
    }

    /** 
     * add a path to this workload.
     */
    public void add_path(String path) {
	paths.add(path);
    }

    /** 
     * set the description string.
     */
    public void set_description(String desc) {
	description = desc;
    }

    /** 
     * get the users of this workload
     */
    public Vector get_users() {
	       // Returns the live vector, so changes made by the caller alter this workload.
	       return users;
    }

    /** 
     * get the paths of this workload
     */
    public Vector get_paths() {
	return paths;
    }

    /** get the description string
     */
    public String get_description() {
	return description;
    }

    /** 
     * return an array rather than a vector
     */
    public static Workload[] toArray(Vector v) {
	Workload[] a = new Workload[v.size()];
	for (int i=0; i<v.size(); i++) {
	    a[i] = (Workload)v.get(i);
	}
	return a;
    }

    /** 
     * print to standard output.
     */
    public void dump() {
	System.out.println("workload "+toString());
    }


    public String toString() {
	String s = super.toString();
	s += "description = "+description;
	if (users != null)
	for (int i=0; i<users.size(); i++)
	    s += " user="+(String)users.get(i);
	if (paths!=null)
	    for (int i=0; i<paths.size(); i++)
		s += " path="+(String)paths.get(i);
	return s;
    }

    /**
     * matches no application
     */
    public boolean matches(Application application) {
	return false;
    }


// returns the key of this workload, created from its name on first use.

public Ukey getUkey()
{
 // Created lazily once; later name changes do not change the key.
 if (ukey == null) {
     ukey = new Ukey(name);
 }
 return ukey;
}



}

package com.hp.amgr.core;

import com.hp.amgr.util.Hostname;
import com.hp.amgr.util.Ukey;

import java.util.logging.Logger;

public class HostInfo extends Entity {
    private static final String UKEYPREFIX="hi:";
    static Logger logger = Logger.getLogger ("am.simhostinfo");

    /**
     * OS type
     */
    String type = null;

    /**
     * The IP address
     */
    private String ip;


    /**
     * Creates a new host info entity.
     * @param name host name.
     * @param type os type.
     */

    public HostInfo (String name, String type) {
	super (name);
        this.type = type;
	// The IP is resolved once from the name; a later rename does not refresh it, only setIp does.
	ip = Hostname.getIP (name);
    }

    /**
     * Gets the OS type.
     * @return OS type.
     */ 

    public String getType() {
        return type;
    }

    /**
     * get the IP address.
     * @return IP address.
     */

    public String getIp() {
        return ip;
    }

    /**
     * sets the IP address of the host.
     * @param ip IP address
     */

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public void dump() {
	System.out.println ("HostInfo " + toString ());
    }

    @Override
    public String toString () {
        String s = super.toString();
        s = s + "type = " + type;
        s = s + " ip = " + ip;
        return s;
    }


    /**
     * Gets a uniq key for the host info
     * @return the hostinfo's key
     */

    @Override
    public Ukey getUkey () {
	// The key depends only on the name, so two HostInfo objects with the same name share a key.
	if(ukey==null) ukey = new Ukey(UKEYPREFIX+name);
	return ukey;
    }
}

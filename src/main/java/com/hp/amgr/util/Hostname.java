package com.hp.amgr.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * utilities to convert from an arbitrary 'hostname' to short, fully
 * qualified and also get ip address for that hostname.
 *
 * short name is the leftmost portion of hostname, before the first
 * period (if any). numeric addresses (IPv4 or containing ':') are
 * left unchanged.
 */
public class Hostname {

    // this address is returned by getIP if name is not resolvable
    public static final String DUMMY_IP_ADDRESS = "0.0.0.0";

    /** 
     * get 'fully qualified' or longest form of name, ie
     * not-leftmost-truncated. returns null if name is not resolvable.
     */
    public static String getLongName (String name) {
        String s = null;
        try {
            InetAddress inetAddr = InetAddress.getByName (name);
            s = inetAddr.getCanonicalHostName ();
        }
        catch (UnknownHostException e) {}
        return s;
    }

    protected static final Pattern ipv4Pat =
            Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");

    /** get short name, starting from first char up to first period. */
    public static String getShortName (String name) {
        // i > 0 also keeps names starting with "." whole. A ':' marks an IPv6 literal, so it is
        // left unchanged too.
        int i = name.indexOf ('.');
        if (i > 0) {
            // if it's a known numeric format, then don't try to get
            // shortname out of it.
            if (name.indexOf(':') >= 0) {
                return name;
            }
            if (ipv4Pat.matcher(name).matches()) {
                return name;
            }

            return name.substring (0, i);
        }
        return name;
    }

    // applies getShortName to each element
    public static String[] getShortName (String[] names) {
        String[] a = new String[names.length];
        for (int i=0; i<names.length; i++)
            a[i] = getShortName (names[i]);
        return a;
    }

    // in dotted-decimal form
    // returns 0.0.0.0 if not found or error.
    public static String getIP (String name) {
        String s = null;
        try {
            InetAddress inetAddr = InetAddress.getByName (name);
            s = inetAddr.getHostAddress ();
        }
        catch (UnknownHostException e) {}

        if (s == null)
            s = DUMMY_IP_ADDRESS;
        return s;
    }

    /** 
     * compare given two hostnames, treating A as the same as A.example
     *
     * anything to the right of the first period is ignored
     */
    public static boolean equalShortName (String hostname1, String hostname2) {
        if (hostname1 == null && hostname2 == null)
            return true;
        if (hostname1 == null || hostname2 == null)
            return false;

        if (hostname1.equals (hostname2))
            return true;

        String s1 = getShortName (hostname1);
        String s2 = getShortName (hostname2);

        return s1.equals (s2);
    }

}

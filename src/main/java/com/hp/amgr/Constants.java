package com.hp.amgr;

/**
 * Various global constants.
 */
public final class Constants {

    //
    // Application Discovery product and protocol version/build
    //
    public static final String AMWHATSTRING = "@(#)Application Discovery 3.1.00.01.%20080131_210000";
    /**
     * The version string repeats the text after the prefix in AMWHATSTRING, so change both
     * together.
     */
    public static final String AMVERSION = "3.1.00.01.%20080131_210000";
    /**
     * Seconds since the epoch. It matches AMBUILDSTRING only in a timezone eight hours behind UTC.
     */
    public static final long AMBUILDEPOC = 1203353336;
    public static final String AMBUILDSTRING = "Mon Feb 18 08:48:56 2008";
    public static final String AMBUILDMACHINE = "venus";

    // protocol versions of the core engine and agent code
    public static final String AMPROTOVERSION = "6";
    /**
     * Currently equal to AMPROTOVERSION, so only one protocol version is accepted.
     */
    public static final String AMMINPROTOVERSION = "6";

    // time bomb; 0 means none is set
    public static final long AMTIMEBOMB = 0;

    // Debugging flag
    public static final boolean SERVERDEBUG = false;

    //
    // Directories
    //
    public static final String ADTOMCATDIR = "/opt/amgr/tomcat";

    //
    // Port allocations
    //
    public static final int PORTCOREAGENT = 9140;  // port for Core Agent module to listen on
    /**
     * Ports 9140 to 9146 form one contiguous block, and each value must stay distinct.
     */
    public static final int PORTAGENT = 9141; // port for Agent to listen on
    public static final int PORTCOREADMIN = 9142;
    public static final int PORTCOREAGENTSSL = 9143;  // SSL port for Core Agent module to listen on
    public static final int PORTDB = 9144;
    public static final int PORTREMOTING = 9145;
    public static final int PORTCOREADAPI = 9146;

    public static final boolean UIDEBUG = false;
    public static final boolean UIDEBUG2 = false;

}

package com.hp.amgr.util;

import java.security.Security;

/**
 * resets ssl.TrustManagerFactory.algorithm to "PKIX" when it is set
 * to "TrustAllX509"
 */
public class FixSim {

    static private final String 
        TrustManagerFactoryAlgorithm = "ssl.TrustManagerFactory.algorithm";

    static {
        String algo = Security.getProperty (TrustManagerFactoryAlgorithm);
        if (algo != null && algo.compareTo ("TrustAllX509") == 0) {
            Security.setProperty (TrustManagerFactoryAlgorithm, "PKIX");
        }
    }

}

/*
 * Runs the agent tool's exchangefile command for a made-up host and the agent's own certificate
 * file, then checks the agent trust store. trusted() loads that store with password changeit, and
 * untrust() loads it, drops an alias and writes it back. The test calls untrust in finally, so the
 * alias it added does not outlive the test.
 */
package com.hp.amgr.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import org.junit.Test;

/** The agent tool's exchangefile command. Needs the machine prepared by stubs/setup.sh. */
public class AmgrRemoteExecTest {

    /** The agent trust store. */
    public static KeyStore trusted() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(SimSslUtil.getAdTrustStorePath());
        ks.load(in, "changeit".toCharArray());
        in.close();
        return ks;
    }

    /** Drops the alias from the agent trust store. */
    public static void untrust(String alias) throws Exception {
        // Rewrites the whole store file with the alias removed.
        KeyStore ks = trusted();
        ks.deleteEntry(alias);
        FileOutputStream out = new FileOutputStream(SimSslUtil.getAdTrustStorePath());
        ks.store(out, "changeit".toCharArray());
        out.close();
    }

    @Test
    public void exchangefileAddsCertificateToAgentTrustStore() throws Exception {
        String host = "amgrtest-exch";
        try {
            AmgrRemoteExec.start(new String[] {"exchangefile", host,
                SimSslUtil.getAdSslDirectoryPath() + "agent_cert.pem"});
            KeyStore ks = trusted();
            // The host name becomes the alias of a certificate entry.
            assertTrue(ks.isCertificateEntry(host));
            // The stored certificate equals the one already under alias agent, since the exchanged
            // file is the agent's certificate.
            assertEquals(ks.getCertificate("agent"), ks.getCertificate(host));
        } finally {
            untrust(host);
        }
    }
}

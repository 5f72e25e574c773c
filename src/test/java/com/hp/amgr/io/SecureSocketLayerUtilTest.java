package com.hp.amgr.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import org.junit.Test;

/** Needs the machine prepared by stubs/setup.sh. */
public class SecureSocketLayerUtilTest {

    static KeyStore trusted() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(SimSslUtil.getAdTrustStorePath());
        ks.load(in, "changeit".toCharArray());
        in.close();
        return ks;
    }

    @Test
    public void certificateFromStreamGoesIntoTrustStore() throws Exception {
        String alias = "ssltest.invalid";
        FileInputStream in = new FileInputStream(SimSslUtil.getAdSslDirectoryPath() + "agent_cert.pem");
        try {
            SecureSocketLayerUtil.addStreamCertToAgentTrustStore(alias, in);
            assertEquals(-1, in.read());   // stream read through, still open
            KeyStore ks = trusted();
            assertTrue(ks.isCertificateEntry(alias));
            assertEquals(ks.getCertificate("agent"), ks.getCertificate(alias));
        } finally {
            in.close();
            KeyStore ks = trusted();
            ks.deleteEntry(alias);
            FileOutputStream out = new FileOutputStream(SimSslUtil.getAdTrustStorePath());
            ks.store(out, "changeit".toCharArray());
            out.close();
        }
    }
}

package com.hp.amgr.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * SSL helpers for the stub channel to the local UI and for the agent trust store.
 */
public class SecureSocketLayerUtil {

    static Logger logger = Logger.getLogger("am.ssl");

    /**
     * SSL context for the UI channel: the server's own key store serves as key and trust store.
     * @param password password of the server's key store
     */
    public static SSLContext getSSLContextForUI(String password)
        throws IOException, GeneralSecurityException {
        String key_path = SimSslUtil.getAdKeyStorePath();
        // The same store and password fill both the key store and the trust store roles.
        return SimSslUtil.getSslContext(key_path, password, key_path, password);
    }

    /**
     * Accept a connection that must present a client certificate,
     * keeping the TLS protocols and the stronger cipher suites.
     */
    public static SSLSocket accept(SSLServerSocket server) throws IOException {
        SSLSocket sock = (SSLSocket) server.accept();
        // These settings must be made before the first read or write, which starts the handshake.
        sock.setNeedClientAuth(true);
        String[] supported_protos = sock.getSupportedProtocols();
        ArrayList<String> protos = new ArrayList<String>();
        for (int i = 0; i < supported_protos.length; i++) {
            // Only protocol names starting with "TLS" are kept, which drops the SSLv3 and
            // SSLv2Hello entries. If none are left, the handshake fails.
            if (supported_protos[i].startsWith("TLS")) {
                protos.add(supported_protos[i]);
            }
        }
        sock.setEnabledProtocols(protos.toArray(new String[0]));
        String[] enabled_ciphers = sock.getEnabledCipherSuites();
        ArrayList<String> outc = new ArrayList<String>();
        for (int i = 0; i < enabled_ciphers.length; i++) {
            String cip = enabled_ciphers[i];
            // eliminate weaker ciphers
            if (cip.indexOf("ANON") >= 0 || cip.indexOf("DES") >= 0 || cip.indexOf("40") >= 0) {
                continue;
            }
            outc.add(cip);
        }
        // An empty list leaves no suite, and the handshake then fails.
        sock.setEnabledCipherSuites(outc.toArray(new String[0]));
        return sock;
    }

    /**
     * Read one X.509 certificate from the stream (left open) and keep it
     * under the system's name in the agent trust store.
     * @param system_name name of the system the certificate belongs to
     * @param in stream holding the certificate
     */
    public static synchronized void addStreamCertToAgentTrustStore(String system_name, InputStream in)
        throws GeneralSecurityException, IOException {
        // A malformed certificate throws here, before the trust store is touched.
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        String path = SimSslUtil.getAdTrustStorePath();
        char[] pass = SimSslUtil.getAdTrustStorePassword().toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        if (new File(path).exists()) {
            FileInputStream fin = new FileInputStream(path);
            try {
                ks.load(fin, pass);
            }
            finally {
                fin.close();
            }
        }
        else {
            // With no store file, a new empty store is started that will be saved under this
            // password.
            ks.load(null, pass);
        }
        // An existing entry under the same name is replaced, so adding a system again overwrites
        // its certificate.
        ks.setCertificateEntry(system_name, cert);
        // The whole store is rewritten. The method is synchronized so that concurrent adds in this
        // JVM do not lose each other's entries.
        FileOutputStream fout = new FileOutputStream(path);
        try {
            ks.store(fout, pass);
        }
        finally {
            fout.close();
        }
        logger.info("certificate of " + system_name + " added to " + path);
    }
}

package com.hp.amgr.io;

import com.hp.amgr.util.PlatformSettings;
import com.hp.amgr.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * operations for supporting SSl in the communication layer
 * supporting Insight Manager / System insight Manager
 * Collaborates with AmgrTrustManager
 */
public class SimSslUtil {
    /**
     * directory holding the SSL key and trust stores
     */
    public static String getAdSslDirectoryPath() {
        // The returned directory ends with a separator, unlike the file paths below, so a file
        // name can be appended directly. For example, data root "/d" gives "/d/ssl/".
        String dataroot = PlatformSettings.getPlatformSettings().getDataRoot();
        char sep = File.separatorChar;
        String str = dataroot + sep + "ssl" + sep;
        return str;
    }

    /**
     * path to the private key KeyStore
     */
    public static String getAdKeyStorePath() {
        String dataroot = PlatformSettings.getPlatformSettings().getDataRoot();
        char sep = File.separatorChar;
        // The key store sits in the "private" subdirectory, while the trust store and cms.host sit
        // directly in the ssl directory.
        String str = dataroot + sep + "ssl" + sep + "private" + sep + "cms.jks";
        return str;
    }


    /**
     * path to truststore KeyStore which is used to trust other endpoints
     */
    public static String getAdTrustStorePath() {
        String dataroot = PlatformSettings.getPlatformSettings().getDataRoot();
        char sep = File.separatorChar;
        String str = dataroot + sep + "ssl" + sep + "trusted.jks";
        return str;
    }


    /**
     * path to file containing CMS name in plain text
     */
    public static String getCmsNamePath() {
        String dataroot = PlatformSettings.getPlatformSettings().getDataRoot();
        char sep = File.separatorChar;
        String str = dataroot + sep + "ssl" + sep + "cms.host";
        return str;
    }

    /**
     * acquire official cms host name from the first line of the cms name file
     * @return the host name, or an empty string if the file can't be read
     */
    public static String getCmsName() {
        // Reads one byte at a time and stops at the first CR, LF or end of file. An empty file or
        // one that starts with a newline yields "", and a missing or unreadable file also yields
        // "".
        FileInputStream in = null;
        try {
            String file_path = getCmsNamePath();
            in = new FileInputStream(file_path);
            StringBuilder sb = new StringBuilder();
            while (true) {
                int r = in.read();
                if (r == -1) {
                    break;
                }
                else if (r == '\n' || r == '\r') {
                    break;
                }
                else {
                    // read() returns 0..255 here, so each byte becomes one char of the same value
                    // (ISO-8859-1 style). Multi-byte UTF-8 names come out as several chars.
                    sb.append((char) (0xff & r));
                }
            }
            return sb.toString();
        }
        catch(IOException ex) {
            return "";
        }
        finally {
            if (in != null) {
                // A failure to close is ignored so it cannot replace the name already returned.
                try { in.close(); } catch(IOException ign) {}
            }
        }
    }

    /**
     * root directory for sim config stuff
     */
    public synchronized static String getMxConfigDir() {
        // <sim-config-root>/config
        String sim_config_root = PlatformSettings.getPlatformSettings().getSimConfigRoot();
        char sep = File.separatorChar;
        String dir = sim_config_root + sep + "config";
        return dir;
    }

    /**
     * path to MX JKS trust store 
     */
    public static String getMxTrustStorePath() {
         char sep = File.separatorChar;
        String path = getMxConfigDir() + sep + "certstor" + sep + "hp.keystore";
        return path;
    }

    /**
     * path to MX JKS key store (same file as the MX trust store)
     */
    public static String getMxKeyStorePath() {
        // Key and trust material share one file, so one password serves both;
        // setUpGlobalSslProperties relies on this.
        return getMxTrustStorePath();
    }

    /**
     * path to key store for Alt WBEM access 
     */
    public static String getWbemAltTrustStorePath() {
        char sep = File.separatorChar;
        String path = getMxConfigDir()
        + sep + "certstor" + sep + "hpsimwbem.keystore";
        return path;
    }

    /**
     * path to private key store for Alt WBEM access (same file as WbemAltTrustStore)
     */
    public static String getWbemAltKeyStorePath() {
        return getWbemAltTrustStorePath();
    }

    /**
     * delegate base64 decoding method 
     */
    public static byte[] base64Decode(byte[] src) {
        return Util.base64Decode(src);
    }

    /**
     * read and decode a password from the file into String form
     * for MX configuration
     */
    private static String getBase64PassFromFile(String passpath) throws IOException {
        // Reads the whole file, base64-decodes it and maps the bytes to chars. Open, read and
        // close failures all propagate as IOException.
        FileInputStream is = null;
        try {
            File file = new File(passpath);
            is = new FileInputStream(file);
            ByteArrayOutputStream passbuf = new ByteArrayOutputStream();
            // Reads in 256-byte chunks; files of any length are accumulated in full.
            byte[] buf = new byte[1*256];
            while (true) {
                int numread = is.read(buf, 0, buf.length);
                if (numread < 0) {
                    break;
                }
                passbuf.write(buf, 0, numread);
            }
            byte[] decoded = base64Decode(passbuf.toByteArray());
            // ISO8859_1 maps each byte to the char of the same value, so no decoded byte is
            // rejected or altered.
            return new String(decoded, "ISO8859_1");
        }
        finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * return password of cms ssl keystore
     */
    static String getAdKeyStorePassword() {
        return "changeit";
    }

    /**
     * return password of cms ssl trust store
     */
    static String getAdTrustStorePassword() {
        // The trust store password is the same as the key store password.
        return getAdKeyStorePassword();
    }

    /**
     * return password of the MX key / trust store.
     * Reads the keystore password from specific MX configuration store.
     */
    static String getKeystorePassword() throws IOException {
        char sep = File.separatorChar;
        String passpath = getMxConfigDir()
            + sep + "certstor" + sep + "keyfile.3";
        return getBase64PassFromFile(passpath);
    }

    /**
     * Password for the Alt WBEM store, decoded from hpsimwbem.3. The same value opens both the key
     * store and the trust store of that context.
     */
    static String getWbemAltKeystorePassword() throws IOException {
        char sep = File.separatorChar;
        String passpath = getMxConfigDir()
            + sep + "certstor" + sep + "hpsimwbem.3";
        return getBase64PassFromFile(passpath);
    }
    
    /**
     * construct SSL context using given key and trust store info
     * Key store is expected to be JKS type.
     * @param key_path absolute path to key store used by this endpoint for signing
     * @param key_pass password for the key store
     * @param trust_path absolute path to trust store used by this endpoint to trust
     * @param trust_pass password for the trust store
     * @return non-null SSL context object
     */
    public static SSLContext getSslContext(String key_path, String key_pass
        , String trust_path, String trust_pass) 
        throws IOException, GeneralSecurityException {
        // The store password is also passed to KeyManagerFactory.init as the key password, so
        // every private key in the store must be protected by that same password.
        char[] keypass_array = key_pass.toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        // The stream is closed even when load fails; load errors such as a wrong password or a
        // non-JKS file propagate to the caller.
        FileInputStream fin = new FileInputStream(key_path);
        try {
            ks.load(fin, keypass_array);
        }
        finally {
            fin.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, keypass_array);
        KeyManager[] km = kmf.getKeyManagers();
        // Trust decisions come from AmgrTrustManager with its own trust store and password, not
        // from the key store.
        AmgrTrustManager am_tm = new AmgrTrustManager(trust_path, trust_pass);
        TrustManager[] tm = new TrustManager[] {am_tm};
        // The SunJSSE provider is named explicitly. If it is not installed, getInstance throws
        // NoSuchProviderException, a GeneralSecurityException.
        SSLContext sc = SSLContext.getInstance("TLS", "SunJSSE");
        // A null SecureRandom makes the context use the default source of randomness.
        sc.init(km, tm, null);
        return sc;
    }
    
    /**
     * Create SSL context using AM credentials from the data root ssl directory
     */
    public static SSLContext getAdSslContext() 
        throws IOException, GeneralSecurityException {
        String key_path = getAdKeyStorePath();
        String key_pass = getAdKeyStorePassword();
        String trust_path = getAdTrustStorePath();
        String trust_pass = getAdTrustStorePassword();
        SSLContext ctx = getSslContext(key_path, key_pass, trust_path, trust_pass);
        return ctx;
    }

    static SSLContext getWbemAltSslContext() 
        throws IOException, GeneralSecurityException {
        String keystore = getWbemAltKeyStorePath();
        String truststore = getWbemAltTrustStorePath();
        String password = getWbemAltKeystorePassword();
        
        char[] keypass_array = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream fin = new FileInputStream(keystore);
        try {
            ks.load(fin, keypass_array);
        }
        finally {
            fin.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, keypass_array);
        KeyManager[] km_box = kmf.getKeyManagers();
        
        // This trust manager may skip server chain checks, depending on globalsettings.props.
        SimWbemTrustManager tm = new SimWbemTrustManager(truststore, password);
        TrustManager[] tm_box = new TrustManager[] {tm};
        SSLContext sc = SSLContext.getInstance("TLS", "SunJSSE");
        sc.init(km_box, tm_box, null);
        return sc;
    }


    /**
     * Set up the global javax.net.ssl system properties
     * for the default SSL implementation.
     * Sets up keystore and truststore using the MX store and its password.
     * @throws IOException if password file can't be opened
     */
    public static void setUpGlobalSslProperties() throws IOException {
        // The password is read first; if the file can't be read, the exception leaves all four
        // properties unchanged.
        String pass = getKeystorePassword();
        // These are JVM-wide system properties and affect every later use of the default SSL
        // settings in this process.
        System.setProperty("javax.net.ssl.keyStorePassword", pass);
        System.setProperty("javax.net.ssl.trustStorePassword", pass);
        System.setProperty("javax.net.ssl.trustStore", getMxTrustStorePath());
        System.setProperty("javax.net.ssl.keyStore", getMxKeyStorePath());
    }

    /**
     * Perform well-known security hardening on ssl socket object
     * before communications
     */
    public static void configSocketSecurity(SSLSocket sock) {
        // setEnabledProtocols throws IllegalArgumentException if the running JRE does not support
        // any one of these names.
        String protos[] = {
            "TLSv1.3"
            , "TLSv1.2"
            , "TLSv1"
        };
        // Client authentication only applies when the socket is in server mode, such as a socket
        // returned by accept.
        sock.setNeedClientAuth(true);
        sock.setEnabledProtocols(protos);
        // select only stronger ciphers
        String[] enabled_ciphers = sock.getEnabledCipherSuites();
        ArrayList<String> outc = new ArrayList<String>();
        for(int i=0; i < enabled_ciphers.length; i++) {
            String cip = enabled_ciphers[i];
            // eliminate weaker ciphers
            if (cip.indexOf("ANON") >= 0
                || cip.indexOf("anon") >= 0
                || cip.indexOf("DES") >= 0
                    || cip.indexOf("40") >= 0) {
                continue;
            }
            outc.add(cip);
        }
        sock.setEnabledCipherSuites(outc.toArray(new String[0]));
    }

    /**
     * Perform well-known security hardening on ssl server socket object
     * before communications
     */
    public static void configServerSocketSecurity(SSLServerSocket sock) {
        // This mirrors configSocketSecurity; keep the two lists and filters in step.
        String protos[] = {
            "TLSv1.3"
            , "TLSv1.2"
            , "TLSv1"
        };
        // Sockets accepted from this server socket require a client certificate; a peer without
        // one fails the handshake.
        sock.setNeedClientAuth(true);
        sock.setEnabledProtocols(protos);
        // select only stronger ciphers
        String[] enabled_ciphers = sock.getEnabledCipherSuites();
        ArrayList<String> outc = new ArrayList<String>();
        for(int i=0; i < enabled_ciphers.length; i++) {
            String cip = enabled_ciphers[i];
            // eliminate weaker ciphers
            if (cip.indexOf("ANON") >= 0
                || cip.indexOf("anon") >= 0
                || cip.indexOf("DES") >= 0
                    || cip.indexOf("40") >= 0) {
                continue;
            }
            outc.add(cip);
        }
        sock.setEnabledCipherSuites(outc.toArray(new String[0]));
    }
}

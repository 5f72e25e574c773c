package com.hp.amgr.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Trust manager for SIM WBEM access.
 * Server certificates are verified unless the RequireCertificates
 * setting in globalsettings.props turns it off.
 */
public class SimWbemTrustManager extends AmgrTrustManager {
    
    /**
     * default constructor, loads keystore from typical location 
     */
    public SimWbemTrustManager() throws IOException {
        // Uses the MX trust store and the password from keyfile.3; throws IOException if that file
        // can't be read.
        super(
            SimSslUtil.getMxTrustStorePath()
            , SimSslUtil.getKeystorePassword());
    }

    SimWbemTrustManager(String trust_path, String pass) throws IOException {
        super(trust_path, pass);
    }

    String simGlobalConfigFilePath
        = SimSslUtil.getMxConfigDir()
            .concat("/globalsettings.props");

    /**
     * dynamic property 
     * implemented by reading property file 
     * <config dir>/globalsettings.props
     */
    boolean requireCertVerify() {
        // The file is re-read on every call, so a change applies to the next server handshake
        // without a restart. Lines split on CR or LF, and a CRLF pair only adds an empty line.
        FileInputStream in = null;
        String key = "RequireCertificates=";
        try {
            in = new FileInputStream(simGlobalConfigFilePath);
            StringBuilder sb = new StringBuilder();
            boolean is_eof = false;
            String my_line = "";
            do {
                sb.setLength(0);
                while (true) {
                    int r = in.read();
                    if (r == -1) {
                        is_eof = true;
                        my_line = sb.toString();
                        break;
                    }
                    else if (r == '\n' || r == '\r') {
                        my_line = sb.toString();
                        break;
                    }
                    else {
                        sb.append((char) (0xff & r));
                    }
                }
                // The key must start the line exactly and the value must match exactly. The first
                // matching line decides, so " false" or "False" count as true.
                if (my_line.startsWith(key)) {
                    String value = my_line.substring(key.length());
                    // check for various valid values
                    if ("false".compareTo(value) == 0) {
                        return false;
                    }
                    else if ("true".compareTo(value) == 0) {
                        return true;
                    }
                    else if ("1".compareTo(value) == 0) {
                        return false;
                    }
                    else if ("2".compareTo(value) == 0) {
                        return true;
                    }
                    else if ("3".compareTo(value) == 0) {
                        return true;
                    }
                    else {
                        // presume anything else is "true"
                        return true;
                    }
                }
            } while (! is_eof);
            // no setting: require verification
            return true;
        }
        catch(Exception ex) {
            // settings can't be read: require verification
            return true;
        }
        finally {
            if (in != null) {
                try { in.close(); } catch(Exception ignore) {}
            }
        }
    }
    
    /**
     * Delegates verification of the client chain to the base trust manager.
     * @throws java.security.cert.CertificateException
     */
    public void checkClientTrusted(X509Certificate[] chain, String auth_type)
        throws CertificateException {
        // Client chains are always checked, whatever the setting says.
        super.checkClientTrusted(chain, auth_type);
        // no further checks are made for MX.
    }


    /**
     * Verifies the server chain only when certificate verification is required.
     * @throws java.security.cert.CertificateException
     */
    public void checkServerTrusted(X509Certificate[] chain, String auth_type)
        throws CertificateException {
        // The settings file is read once per server handshake.
        if (requireCertVerify()) {
            super.checkServerTrusted(chain, auth_type);
        }
    }
}

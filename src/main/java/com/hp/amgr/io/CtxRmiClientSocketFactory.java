/*
 * Creates SSL client sockets for RMI from a key store and trust store, each named by a path and a
 * password. Every createSocket call gets an SSLContext from SimSslUtil for the four settings,
 * makes the socket, and applies SimSslUtil's socket security settings. The factory is Serializable
 * so RMI can send it to clients. equals and hashCode use all four strings, so two factories with
 * the same settings compare equal.
 */
package com.hp.amgr.io;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/*
 * Dynamically configurable RMI client socket factory
 */
public class CtxRmiClientSocketFactory implements RMIClientSocketFactory, Serializable {
    
    /**
     * The fixed serialVersionUID keeps serialized factories compatible across builds as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 8336743069099464241L;
    
    protected String keyPath;
    protected String trustPath;
    private String keyPass;
    private String trustPass;
    
    public CtxRmiClientSocketFactory(
            String key_path, 
            String key_pass, 
            String trust_path, 
            String trust_pass
    ) {
        keyPath = key_path;
        keyPass = key_pass;
        trustPath = trust_path;
        trustPass = trust_pass;
    }
    
    /**
     * The AD key store also serves as the trust store, so both path and password pairs are the
     * same.
     */
    public static CtxRmiClientSocketFactory makeAdRmiClientSocketFactory() {
        String key_path = SimSslUtil.getAdKeyStorePath();
        String key_pass = SimSslUtil.getAdKeyStorePassword();
        String trust_path = key_path;
        String trust_pass = key_pass;

        CtxRmiClientSocketFactory fact = new CtxRmiClientSocketFactory(key_path, key_pass, trust_path, trust_pass);
        return fact;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CtxRmiClientSocketFactory) {
            CtxRmiClientSocketFactory second = (CtxRmiClientSocketFactory)obj;
            
            // compareTo needs all four fields non-null on both factories.
            if (keyPath.compareTo(second.keyPath) != 0) return false;
            if (keyPass.compareTo(second.keyPass) != 0) return false;
            if (trustPath.compareTo(second.trustPath) != 0) return false;
            if (trustPass.compareTo(second.trustPass) != 0) return false;
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Adding the key hashes and XOR-ing the trust hashes gives equal hashes for factories that
        // equals accepts, because they have identical strings.
        return keyPath.hashCode()+ keyPass.hashCode()
            + (trustPath.hashCode() ^ trustPass.hashCode());
    }

    public Socket createSocket(String host, int port) throws IOException
    {
        SSLSocket sock = null;
        try {
            // The context is requested again for every socket made.
            SSLContext ctx = SimSslUtil.getSslContext(keyPath, keyPass, trustPath, trustPass);
            SSLSocketFactory my_factory = ctx.getSocketFactory();
            sock = (SSLSocket) my_factory.createSocket(host, port);
            SimSslUtil.configSocketSecurity(sock);
        }
        catch (GeneralSecurityException e1) {
            // createSocket may declare only IOException, so security failures are wrapped in an
            // unchecked exception.
            throw new RuntimeException("Security exception", e1);
        }
        return sock;
    }

}

/*
 * Creates SSL server sockets for RMI from a key store and trust store, each named by a path and a
 * password. Every createServerSocket call gets an SSLContext from SimSslUtil for the four
 * settings, opens a listening socket with a backlog of 30, and applies SimSslUtil's server socket
 * security settings. equals and hashCode use all four strings, so two factories with the same
 * settings compare equal. Unlike the client factory, this class is not Serializable.
 */
package com.hp.amgr.io;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/*
 * Dynamically configurable RMI server socket factory
 */
public final class CtxRmiServerSocketFactory implements RMIServerSocketFactory {
    
    protected String keyPath;
    protected String trustPath;
    private String keyPass;
    private String trustPass;
    
    public CtxRmiServerSocketFactory(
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
    public static CtxRmiServerSocketFactory makeAdRmiServerSocketFactory() {
        String key_path = SimSslUtil.getAdKeyStorePath();
        String key_pass = SimSslUtil.getAdKeyStorePassword();
        String trust_path = key_path;
        String trust_pass = key_pass;
        
        CtxRmiServerSocketFactory fact = new CtxRmiServerSocketFactory(key_path, key_pass, trust_path, trust_pass);
        return fact;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CtxRmiServerSocketFactory) {
            CtxRmiServerSocketFactory second = (CtxRmiServerSocketFactory)obj;
            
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
        // equals accepts.
        return keyPath.hashCode()+ keyPass.hashCode()
            + (trustPath.hashCode() ^ trustPass.hashCode());
    }

    public ServerSocket createServerSocket(int port) throws IOException
    {
        SSLServerSocket sock = null;
        try {
            SSLContext ctx = SimSslUtil.getSslContext(keyPath, keyPass, trustPath, trustPass);
            SSLServerSocketFactory my_factory = ctx.getServerSocketFactory();
            // The second argument is the pending-connection backlog, fixed at 30.
            sock = (SSLServerSocket) my_factory.createServerSocket(port, 30);
            SimSslUtil.configServerSocketSecurity(sock);
        }
        catch (GeneralSecurityException e1) {
            // createServerSocket may declare only IOException, so security failures are wrapped in
            // an unchecked exception.
            throw new RuntimeException("Security exception", e1);
        }
        return sock;
    }

}

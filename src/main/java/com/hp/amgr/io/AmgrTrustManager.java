/*
 * Checks X509 certificates against a JKS trust store by delegating to an inner trust manager,
 * rebuilt from the file when there is none yet or when refreshInterval (15 s by default) has
 * passed since the last successful load. The path and password live in fields set by a
 * constructor, by setTrustSourceDelayed (loaded at the next check) or by setTrustSource (loaded at
 * once). Each check method decides on a reload and takes its delegate while holding the object
 * lock, then calls the delegate after leaving it. A failed reload is logged, and the previous
 * delegate stays in use. If there has never been one, the trust checks throw and
 * getAcceptedIssuers returns an empty array.
 */
package com.hp.amgr.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AmgrTrustManager implements X509TrustManager {

    /**
     * This holds the wall-clock time in milliseconds of the last successful load and is compared
     * with refreshInterval to decide on a reload.
     */
    long lastRefresh;
    long refreshInterval = 15000L;

    /*
     * Save argument passed to the source builder for possible re-use
     */
    String currentPath = null;
    String currentPass = "";
    
    /*
     * reference to the inner trust manager real implementation
     */
    X509TrustManager myTrustManager;

    static Logger logger = java.util.logging.Logger.getLogger("am.amgrtrustmgr");

    /**
     * The current delegate is kept, so the new source takes effect only at the next timed reload,
     * up to refreshInterval later.
     */
    public synchronized void setTrustSourceDelayed(String trust_path, String pass)
    {
        currentPath = trust_path;
        currentPass = pass;
    }

    /**
     * Install a new TrustManager based on JKS certificates
     * 
     * @param trust_path Location of JKS key certificate file
     * @param pass  Key certificate file password
     * @return       The new trust manager object
     * @throws IOException
     *             Trust store file cannot be read
     * @throws GeneralSecurityException
     *             Certificate file cannot be parsed
     */
    public synchronized X509TrustManager setTrustSource(String trust_path, String pass) throws IOException, GeneralSecurityException
    {
        // The fields are updated before loading, so even if the load fails, later reloads retry
        // the new path and password.
        currentPath = trust_path;
        currentPass = pass;
        
        /*
         * Create the trust manager
         */
        char[] key_pass_array = pass.toCharArray();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        /*
         * Create a structure to hold my trust store
         */
        KeyStore tks = KeyStore.getInstance("JKS");
    
        /*
         * Install key from my store into places where keys need to go
         */
        FileInputStream fin = new FileInputStream(trust_path);
        // The stream is closed even when load throws. A failed load leaves myTrustManager and
        // lastRefresh unchanged.
        try {
            tks.load(fin, key_pass_array);
        }
        finally {
            fin.close();
        }
        tmf.init(tks);
        TrustManager [] tm_array=tmf.getTrustManagers();
        if (tm_array.length == 0) {
            throw new GeneralSecurityException("Failed to create a trust manager");
        }
        // Only the first manager from the factory is used, and it is cast to X509TrustManager.
        X509TrustManager mgr = (X509TrustManager) tm_array[0]; 
        myTrustManager = mgr;
        // This is reached only on success, so a failing source is retried on every following check
        // rather than once per interval.
        lastRefresh = System.currentTimeMillis();
        return mgr;
    }

    /**
     * Reload the current trust source right away.
     * 
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public X509TrustManager reloadTrustSource() throws IOException, GeneralSecurityException
    {
        /*
         * Regenerate the trust manager
         */
        X509TrustManager mgr = setTrustSource(currentPath, currentPass);
        logger.fine("trust manager certificates reloaded");
        return mgr;
    }

    public AmgrTrustManager()
    {
        currentPass = SimSslUtil.getAdTrustStorePassword();
        currentPath = SimSslUtil.getAdTrustStorePath();
    }

    public AmgrTrustManager(String trust_path, String password)
    {
        currentPath = trust_path;
        currentPass = password;
    }

    /**
     * With 60 seconds the interval is 60000 ms, and with 0 every check reloads the file.
     */
    public synchronized void setRefreshInterval(int sec)
    {
        this.refreshInterval = 1000L * sec;
    }

    public void checkClientTrusted(X509Certificate[] chain, String auth_type)
            throws CertificateException
    {
        X509TrustManager mgr = null;
        synchronized (this)
        {
            mgr = myTrustManager;
            // With lastRefresh at 1000 ms and the default 15000 ms, the first check at or after
            // 16000 ms reloads.
            if (mgr == null || System.currentTimeMillis() >= lastRefresh + refreshInterval)
            {
                try {
                    mgr = reloadTrustSource();
                }
                catch (Throwable t)
                { logger.log(Level.INFO, "reload fail in checkclient", t); }
            }
        }
            
        // The delegate is called outside the lock through the local snapshot, so a slow validation
        // does not block other threads. A concurrent reload does not change the manager this call
        // uses.
        if (mgr != null) {
            mgr.checkClientTrusted(chain, auth_type);
        }
        else {
            throw new CertificateException("No trust source is available.");
        }
    }
    
    public void checkServerTrusted(X509Certificate[] chain, String auth_type)
        throws CertificateException
    {
        X509TrustManager mgr = null;
        synchronized (this)
        {
            mgr = myTrustManager;
            if (mgr == null || System.currentTimeMillis() >= lastRefresh + refreshInterval)
            {
                try {
                    mgr = reloadTrustSource();
                }
                catch (Throwable t)
                { logger.log(Level.INFO, "reload fail in checkserver", t); }
            }
        }
            
        if (mgr != null) {
            mgr.checkServerTrusted(chain, auth_type);
        }
        else {
            throw new CertificateException("No trust source is available.");
        }
    }
    
    public X509Certificate[] getAcceptedIssuers()
    {
        X509TrustManager mgr = null;
        synchronized (this)
        {
            mgr = myTrustManager;
            if (mgr == null || System.currentTimeMillis() >= lastRefresh + refreshInterval)
            {
                try {
                    mgr = reloadTrustSource();
                }
                catch (Throwable t)
                { logger.log(Level.INFO, "reload fail in get issuer", t); }
            }
        }
            
        if (mgr != null) {
            X509Certificate [] issuer_box = mgr.getAcceptedIssuers();
            return issuer_box;
        }
        else {
            // With no usable trust source this returns an empty array rather than null.
            return new X509Certificate[0];
        }
    }
}

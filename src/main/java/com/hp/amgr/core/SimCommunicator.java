/*
 * Hands out one shared SimComImpl, created lazily under the mutex lock, and forwards node reads,
 * event posts, aMgrData updates and security log messages to it. Each forwarding method asks for
 * the handle again, and the handle is returned only while a SIM logon succeeds, so on logon
 * failure the call does nothing, and updateHostDataAttr returns false.
 */
package com.hp.amgr.core;

import java.util.logging.Logger;

/**
 * Singleton wrapper around the SIM communicator implementation.
 */
public class SimCommunicator {

    static Logger logger = Logger.getLogger("am.sim");

    private static SimComImpl SimComImplHandle = null;
    private static SimCommunicator singleton = null;
    private static Object mutex = new Object();

    private void SimCommunicator() { }

    public static synchronized SimCommunicator getSimCommunicator()
    {
        if(singleton == null)
        {
            logger.info("new SimCommunicator");
            singleton = new SimCommunicator();
        }
        return singleton;
    }

    public static SimComImpl getSimComImplHandle() {
        synchronized(mutex) {
            SimComImpl my_handle = SimComImplHandle;
            if (my_handle == null) {
                my_handle = new SimComImpl();
                SimComImplHandle = my_handle;
            }
            // isSimLogon renews the logon token, starting a new session if needed; on failure the
            // cached instance is kept but null is returned, so the next call retries the logon
            // without creating a new instance.
            return my_handle.isSimLogon() ? my_handle : null;
        }
    }

    public synchronized void getSimNodes()
    {
        SimComImpl my_handle = getSimComImplHandle();
        if(my_handle != null)
            my_handle.getSimNodes();
    }

    public void postSimEvent(Event event)
    {
        SimComImpl my_handle = getSimComImplHandle();
        if(my_handle != null)
            my_handle.postSimEvent(event);
    }

    public boolean updateHostDataAttr(Host host)
    {
        SimComImpl my_handle = getSimComImplHandle();
        if(my_handle != null)
            return my_handle.updateHostDataAttr(host);
        else
            return false;
    }

    public void postSecurityLogMessage(String msg) {
        SimComImpl my_handle = getSimComImplHandle();
        if(my_handle != null)
            my_handle.postSecurityLogMessage(msg);
    }
}

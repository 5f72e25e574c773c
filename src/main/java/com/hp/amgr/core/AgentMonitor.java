package com.hp.amgr.core;

/**
 * Periodically query agents, and handle associated state changes.
 * <P>
 * This class uses the Worker parent by subclassing definition of the workTimer() method.
 * <H3>Initialization</H3>
 * <UL>
 * <LI>retrieve relevant properties:
 * <UL>
 * <LI><CODE>agentmonitor.interval</CODE>
 * </UL>
 * </UL>
 */
public class AgentMonitor extends Worker {

    /* reference to properties set */
    Properties properties = null;

    boolean isFast = false;

    /**
     * Constructor. Initializes the worker by retrieving properties related to
     * the interval at which the workTimer() method should be invoked and 
     * whether it is the fast or slow monitor.
     */
    public AgentMonitor(String id) {
        super(id + " agentmonitor");
        properties = Properties.getProperties();

        // Any id other than "fast" makes this the slow monitor.
        if (id.equals("fast")) {
            isFast = true;
        } else {
            isFast = false;
        }
        String interval = properties.getProperty("agentmonitor.interval");
        logger.info(id + " agent monitor at interval " + interval);
        // Both fast and slow monitors read the same interval property.
        setInterval(interval);
    }

    public void workTimer() {
        logger.info("agent monitor");

        long start = System.currentTimeMillis();

        // loop over all hosts
        Host[] hosts = Data.getData().getHosts();
        for (int i=0; i<hosts.length; i++) {
            // Hosts are stepped before packages, and each host's state engine runs before its data
            // attributes are refreshed.
            hosts[i].stateEngine(isFast);
            hosts[i].updateSimHostDataAttr();
        }

        // loop over all packages
        Package[] packages = Data.getData().getPackages();
        for (int i=0; i<packages.length; i++) {
            packages[i].stateEngine();
        }

        // The elapsed time covers the whole pass over hosts and packages, in milliseconds.
        long end = System.currentTimeMillis();
        logger.info("agent monitor hosts=" + hosts.length + " packages=" +
            packages.length + " took " + (end-start) + "ms");
    }
}

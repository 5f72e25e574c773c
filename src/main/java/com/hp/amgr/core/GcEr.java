/*
 * Worker that calls System.gc on each timer tick, at the interval read from the gcer.interval
 * property.
 */
package com.hp.amgr.core;

public class GcEr extends Worker {


    public GcEr() {
        super("GcEr");
        String interval = Properties.getProperties().getProperty("gcer.interval");
        logger.info(" GcEr at interval " + interval);
        setInterval(interval);
    }

    @Override
    public void workTimer() {
        logger.warning("Invoking System.gc()");
	System.gc ();
    }
}

/*
 * Worker that calls stat on the shared Data on each timer tick, at the interval set by the
 * stater.interval property.
 */
package com.hp.amgr.core;

public class Stater extends Worker
{
	public Stater() {
		super("stater");
		final Properties properties = Properties.getProperties();
		final String interval = properties.getProperty("stater.interval");
		logger.info("stater at interval " + interval);
		setInterval(interval);
	}

	@Override
	public void workTimer() {
		Data.getData().stat();
	}
}

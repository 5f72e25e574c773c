package com.hp.amgr.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * HP SIM node reader worker.
 * Thread safe singleton.
 */
public class SimReader extends Worker
{
	/**
	 * single class instance
	 */
	private static final SimReader reader = new SimReader();

	/**
	 * functional static method to hide class name
	 * @return single instance
	 */
	public static SimReader getInstance() {
		return reader;
	}

	/**
	 * sim communicator
	 */
	private SimCommunicator simComInstance = null;

	/**
	 * local queue used to wake the worker early
	 */
	private final BlockingQueue<Object> queue =
		new LinkedBlockingQueue<Object>();


	/**
	 * private to be singleton
	 */
	private SimReader()
	{
		super("simreader");
		final Properties properties = Properties.getProperties();
		final String interval = properties.getProperty("sim.interval");
		logger.info("sim reader at interval " + interval);
		simComInstance = SimCommunicator.getSimCommunicator();
		setInterval(interval);
	}

	/**
	 * The wait ends after the interval or when workPush queues an item. Clearing the queue
	 * afterwards folds several pushes into one wake-up.
	 */
	@Override
    protected void sleep(long interval)
	{
		try {
			queue.poll(interval, TimeUnit.MILLISECONDS);
			queue.clear();
		} catch (InterruptedException ie) {
			// discard
		}
	}

	@Override
	public void workTimer()
	{
		read();
	}

	@Override
	public void workPush()
	{
		queue.add(new Object());
	}

	/**
	 * Synchronized so a timer read and a pushed read never overlap on the same instance.
	 */
	private synchronized void read()
	{
		if (simComInstance != null) simComInstance.getSimNodes();
	}
}

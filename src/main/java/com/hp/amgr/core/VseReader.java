/*
 * Worker that asks the shared VseCommunicator to read VSE workloads on every timer tick and on
 * every push, at the interval given by the vse.interval property.
 */
package com.hp.amgr.core;

public class VseReader extends Worker {
  private static final VseCommunicator vsecom = VseCommunicator.getVseCommunicator();

  public VseReader() {
    super("vsereader");
    Properties properties = Properties.getProperties();
    String interval = properties.getProperty("vse.interval");
    logger.info("vse reader at interval " + interval);
    setInterval(interval);
  }

  public void workTimer() {
    read();
  }

  public void workPush() {
    read();
  }

  private synchronized void read() {
    vsecom.read_VseWorkloads();
  }
}

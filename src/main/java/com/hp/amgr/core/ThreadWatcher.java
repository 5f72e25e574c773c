/*
 * Periodically checks a shared list of threads and ends the JVM with status 1 as soon as any of
 * them is no longer alive.
 */
package com.hp.amgr.core;

import java.util.Vector;

public class ThreadWatcher extends Worker {
  Vector threads = null;

  public ThreadWatcher(Vector t) {
    super("threadwatcher");
    Properties properties = Properties.getProperties();
    String interval = properties.getProperty("threadwatcher.interval");
    logger.info("threadwatcher at interval " + interval);
    setInterval(interval);

    threads = t;
  }

  public void workTimer() {
    logger.info("thread watcher");
    long start = System.currentTimeMillis();

    // Elements must be Thread objects or the cast throws; the first dead thread exits the JVM, so
    // later ones are not checked.
    for (int i = 0; i < threads.size(); i++) {
      Thread t = (Thread) threads.get(i);
      if (!t.isAlive()) {
        logger.severe("dead thread " + t.getName());
        System.exit(1);
      }
    }
    long end = System.currentTimeMillis();
    logger.info("thread watcher threads=" + threads.size() + " took " + (end - start) + "ms");
  }
}

/*
 * Keeps a process-wide table of name to "true"/"false" flags, persisted as a properties file named
 * visibilities under the dataroot directory. The file is loaded once when the class initialises,
 * and the whole file is rewritten on every change.
 */
package com.hp.amgr.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;

public class Visibilities extends Accessor {
  java.util.Properties visibilities = null;

  protected static Visibilities singleton = null;

  static {
    singleton = new Visibilities();
  }

  protected Visibilities() {
    visibilities = new java.util.Properties();
    // A missing or unreadable file just leaves the table empty.
    if (!read()) {
    }
  }

  public static Visibilities getVisibilities() {
    return singleton;
  }

  /**
   * True for any stored entry, including one set to "false".
   */
  public boolean haveVisibility(String name) {
    return visibilities.getProperty(name) != null;
  }

  public String getVisibility(String name) {
    return visibilities.getProperty(name);
  }


  /**
   * Each call rewrites the whole file synchronously before returning.
   */
  public void setVisibility(String name, boolean value) {
    if (value) {
      visibilities.setProperty(name, "true");
    } else {
      visibilities.setProperty(name, "false");
    }

    write();
  }

  private boolean read() {
    Properties properties = Properties.getProperties();
    String visiRoot = properties.getProperty("dataroot");
    String visiFile = visiRoot + SEPARATOR + "visibilities";

    try {
      File file = new File(visiFile);
      try (FileInputStream is = new FileInputStream(file)) {
        visibilities.load(is);
      }
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  /**
   * Creates dataroot if it is missing; if that fails the JVM exits with status 1, as it also does
   * on the I/O failures in the method below.
   */
  private void write() {
    Properties properties = Properties.getProperties();
    String visiRoot = properties.getProperty("dataroot");
    String visiFile = visiRoot + SEPARATOR + "visibilities";

    File dir = new File(visiRoot);
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        logger.severe("failed to mkdir " + visiRoot);
        System.exit(1);
      }
    }
    write(visiFile, visibilities, "AM visibilities");
  }


  private void write(String fileName, java.util.Properties props, String header) {
    File file = null;


    try {
      file = new File(fileName);
      // The createNewFile result is ignored; an existing file is overwritten by the stream below.
      file.createNewFile();
    } catch (IOException e) {
      logger.log(Level.SEVERE, "io exception creating " + fileName, e);
      System.exit(1);
    }

    try (FileOutputStream os = new FileOutputStream(file)) {
      props.store(os, header);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "io exception storing " + fileName, e);
      System.exit(1);
    }
  }
}

package com.hp.amgr.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
* Abstract class for data storage.  The real functionality is in the subclasses
* DataClient and DataServer, one of which is loaded by reflection.
*/
public abstract class Data extends Accessor {
  static Logger logger = Logger.getLogger("am.data");

  /**
   * Cached instance; once set, later calls return it without reloading classes.
   */
  static DataInterfaceThick data = null; /// the controller/server view with all methods
  static boolean server = false; /// true if running in server
  static boolean client = false; /// true if running in client
  public static boolean isServer() { return server; }
  public static boolean isClient() { return client; }

/**
* Construct factory instance of the Data subclass for a fixed role.
* Try DataClient first, then DataServer.
*/
  public static DataInterfaceThick getData() {
    if (data!=null) return data;
    Class klass = null;

    klass = getClass("com.hp.amgr.core.DataClient");
    if (klass!=null) {
      data = getInstance(klass);
      if (data!=null) {
        logger.info("data is data client");
        client = true;
        return data;
      }
    }

    klass = getClass("com.hp.amgr.core.DataServer");
    if (klass!=null) {
      data = getInstance(klass);
      if (data!=null) {
        logger.info("data is data server");
        server = true;
        return data;
      }
    }

    logger.severe("failed to create a data instance");
    System.exit(1);
    // Not reached after System.exit; present to satisfy the return type.
    return null;
  }

/**
* Load a class or fail.
* @return A handle to the class loaded, or null if failure.  Uses Class.forName()
* method that might be blocked by sandbox security (throws a SecurityException).
*/
  private static Class getClass(String name) {
      logger.fine("try loading "+name);
      Class klass = null;
      try {
        // Any exception, including a SecurityException, is logged at fine level and turns into a
        // null result.
        klass = Class.forName(name);
      } catch (Exception e) { logger.fine("try loading "+name+" caught "+e); return null; }
      return klass;
  }

/**
* Find and call the static getInstance() method of a class.
*/
  private static DataInterfaceThick getInstance(Class klass) {
    Method method = null;
    DataInterfaceThick data = null;
    try {
      Class[] parmTypes = null;
      // A null parameter array looks up the no-argument getInstance.
      method = klass.getMethod( "getInstance", parmTypes );
    } catch (NoSuchMethodException e) { logger.severe("failed to get method getInstance "+e); return null; }
    try {
      Object[] args = null;
      // A null target invokes a static method; the result is cast, so a wrong return type throws
      // ClassCastException rather than returning null.
      data = (DataInterfaceThick)method.invoke(null,args);
    } catch (InvocationTargetException e) { logger.severe("failed to invoke method getInstance "+e); return null; }
    catch (IllegalAccessException e) { logger.severe("failed to invoke method getInstance "+e); return null; }
    return data;
  }

/**
* Constructor protected; instances come from the subclasses.
*/
  protected Data () { }
}

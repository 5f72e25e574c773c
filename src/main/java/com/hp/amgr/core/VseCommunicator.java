/*
 * Loads a VSE workload implementation by reflection, caches it, and hands it out only once it
 * reports that VSE is configured. The instance is created at most once; later checks ask the same
 * instance again, so configuration made after start-up is picked up. Each load failure is logged
 * once, and logging is re-armed after a handle is obtained.
 */
package com.hp.amgr.core;

import java.util.Vector;
import java.util.logging.Logger;

public class VseCommunicator {
  static Logger logger = Logger.getLogger("am.vse");

  /**
   * Set only after the loaded instance reports VSE configured; loadedHandle keeps the instance
   * either way.
   */
  private static VseWorkloadImpl VseWorkload_handle = null;
  private static VseWorkloadImpl loadedHandle = null;
  private static final VseCommunicator singleton = new VseCommunicator();
  private static Object mutex = new Object();
  private static boolean emittedError = false;

  private void VseCommunicator() {
  }

  public static VseCommunicator getVseCommunicator() {
    return singleton;
  }

  /**
   * Returns the current handle without trying to load; may be null.
   */
  public static VseWorkloadImpl get_VseWorkload_handle() {
    return VseWorkload_handle;
  }

  /**
   * Runs under mutex so concurrent callers do not load twice; on success it marks the workload as
   * existing and re-arms error logging.
   */
  public static VseWorkloadImpl get_VseWorkload_handleCheck() {
    VseWorkloadImpl impl;
    synchronized (mutex) {

      if (VseWorkload_handle == null) {
        // Attempt load VseWorkload handle again, may now
        // support VSE.
        loadVseWorkloadImpl();

        if (VseWorkload_handle != null) {
          Workload.setExistance(true);
          emittedError = false;
        }
      }
      impl = VseWorkload_handle;
    }
    return impl;
  }


  private static void loadVseWorkloadImpl() {
    // Once an instance exists, only its configuration is checked again.
    if (loadedHandle != null) {
      if (loadedHandle.is_VSE_configured()) {
        VseWorkload_handle = loadedHandle;
      }
      return;
    }

    try {
      Class Vsewkld_class = Class.forName("com.hp.amgr.core.VseWorkloadImpl");
      if (Vsewkld_class != null) {
        try {
          // newInstance needs an accessible no-argument constructor; failures land in the catches
          // below.
          Object Vsewkld_obj = Vsewkld_class.newInstance();
          if (Vsewkld_obj instanceof VseWorkloadImpl) {
            loadedHandle = (VseWorkloadImpl) (Vsewkld_obj);
            if (loadedHandle != null && loadedHandle.is_VSE_configured()) {
              VseWorkload_handle = loadedHandle;
            }
          }
        } catch (IllegalAccessException ia) {
          if (!emittedError) {
            logger.warning("Illegal access on VseWorkloadImpl class.");
            emittedError = true;
          }
        } catch (InstantiationException ierr) {
          if (!emittedError) {
            logger.warning("Can not instantiate VseWorkloadImpl class.");
            emittedError = true;
          }
        }
      }
    } catch (NoClassDefFoundError nd) {
      if (!emittedError) {
        logger.warning("VseWorkloadImpl class not defined. VSE not installed.");
        emittedError = true;
      }
    } catch (ClassNotFoundException ne) {
      if (!emittedError) {
        logger.warning("VseWorkloadImpl class not found. VSE not installed.");
        emittedError = true;
      }
    }
  }

  /**
   * Reads the workloads of the VSE repository when VSE is configured and logs how many there are.
   */
  public synchronized void read_VseWorkloads() {
    // Does nothing while VSE is not configured.
    VseWorkloadImpl impl = get_VseWorkload_handleCheck();
    if (impl != null) {
      Vector workloads = impl.getVSEWorkloads();
      if (workloads != null) {
        logger.info("read " + workloads.size() + " VSE workloads");
      }
    }
  }
}

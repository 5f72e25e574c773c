/*
 * Each enum constant carries a fixed text label returned by getLabel. Labels may contain a comma
 * or a percent sign, as in "packages,all" and "cpu%".
 */
package com.hp.amgr.core;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Holds the metric types and their labels.
 */

public class Metric implements Serializable {
  Long id;
  
  public enum Type { 
	  Incoming("incoming"), Maxheap("maxheap"), Usedheap("usedheap"), Processes("processes"), System("system"),
	  Debriss("debriss"), PackAll("packages,all"), PackCompl("packages,complete"), 
	  CpuPct("cpu%"), Pmem("pmem"), Vmem("vmem"), ResmemPct("resmem%"), Hosts("hosts");
	  
	  private String label;
	  
	  private Type(String param) { label=param; }

	  public String getLabel() { return label; }
  }
  
  private static Logger logger=Logger.getLogger("am.metric");
  
  /**
   * With the only constructor private, no code outside the class can create a Metric.
   */
  private Metric() {
    ;
  }
  
}// class Metric

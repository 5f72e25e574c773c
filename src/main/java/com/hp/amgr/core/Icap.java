/*
 * Holds a set of system and capacity attributes as strings, each with a setter and a getter. Every
 * getter returns "NA" when its field is null, and all fields start null, so a value that was never
 * set reads back as "NA". The id is reached only through the private accessors. Serializable, so
 * an instance can be written out with these fields.
 */
package com.hp.amgr.core;

import java.io.Serializable;

public class Icap implements Serializable { 
  /**
   * Identifier kept apart from the descriptive fields; only the private getId and setId touch it.
   */
  Long id; 

  String swVersion=null;
  String sysId=null;
  String serialNo=null;
  String prodNo=null;
  String uniqId=null;
  /**
   * Processor counts are kept as text, so no numeric range check applies and any string set is
   * returned as given.
   */
  String totalProcessors=null;
  String activeProcessors=null;

  /**
   * The three icap fields follow the same null-to-"NA" rule in their getters.
   */
  String icapCells=null;
  String icapProcessors=null;
  String icapMem=null;
  
  private Long getId() {
    return id;
  }
  
  @SuppressWarnings("unused")
  private void setId(Long i) {
    id=i;
  }
  
  public void setSwVersion(String swv) {
    swVersion=swv;
  }
  
  public void setSysId (String sid) {
    sysId=sid;
  }
  
  public void setSerialNo (String sno) {
    serialNo=sno;
  }
  
  public void setProdNo (String pno) {
    prodNo=pno;
  }
  
  public void setUniqId (String uid) {
    uniqId=uid;
  }

  public void setTotalProcessors (String tp) {
    totalProcessors=tp;
  }
  
  public void setActiveProcessors (String ap) {
    activeProcessors=ap;
  }
  
  public void setIcapCells (String ic) {
    icapCells=ic;
  }

  public void setIcapProcessors (String ip) {
    icapProcessors=ip;
  }

  public void setIcapMem (String im) {
    icapMem=im;
  }

  /**
   * "NA" replaces only null: an empty string passed to setSwVersion comes back empty, not as "NA".
   */
  public String getSwVersion () {
    if (swVersion!=null)
      return swVersion;
    else
      return "NA";
  }

  public String getSysId () {
    if (sysId!=null)
      return sysId;
    else
      return "NA";
  }

  public String getSerialNo () {
    if (serialNo!=null)
      return serialNo;
    else
      return "NA";
  }

  public String getProdNo () {
    if (prodNo!=null)
      return prodNo;
    else
      return "NA";
  }

  public String getUniqId () {
    if (uniqId!=null)
      return uniqId;
    else
      return "NA";
  }

  public String getTotalProcessors () {
    if (totalProcessors!=null) 
      return totalProcessors;
    else
      return "NA";
  }

  public String getActiveProcessors () {
    if (activeProcessors!=null) 
      return activeProcessors;
    else
      return "NA";
  }

  public String getIcapCells () {
    if (icapCells!=null)
      return icapCells;
    else
      return "NA";
  }

  public String getIcapProcessors () {
    if (icapProcessors!=null) 
      return icapProcessors;
    else
      return "NA";
  }

  public String getIcapMem () {
    if (icapMem!=null)
      return icapMem;
    else
      return "NA";
  }

}

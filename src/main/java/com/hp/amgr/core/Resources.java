/*
 * A serializable holder for one set of CPU figures and resident and virtual memory breakdowns.
 * Setters fill it directly from measurements. accumulateResources adds another Process's figures
 * into it, so calling clear() and then accumulating over several processes yields their totals.
 * getPmem and getVmem derive combined memory figures from the stored parts.
 */
package com.hp.amgr.core;

import java.io.Serializable;

public class Resources implements Serializable {

    Long id;
    double cpu = 0;
    double userCpu = 0;
    double sysCpu = 0;
    double niceCpu = 0;
    
    long rssData = 0;
    long rssText = 0;
    long rssStack = 0;
    long rssPrivate = 0;
    long rssOther = 0;
    
    long vssData = 0;
    long vssText = 0;
    long vssStack = 0;
    long vssMmap = 0;

    /**
     * Builds a space-separated name=value list through the getters, with no leading or trailing
     * space.
     */
    public String toString() {
	
	    String s = "";
	
	    s += "cpu=" + getCpu();
	    s += " userCpu=" + getUserCpu();
	    s += " sysCpu=" + getSysCpu();
	    s += " niceCpu=" + getNiceCpu();
	    s += " rssData=" + getRssData();
	    s += " rssText=" + getRssText();
	    s += " rssStack=" + getRssStack();
	    s += " rssPrivate=" + getRssPrivate();
	    s += " rssOther=" + getRssOther();
	    s += " vssData=" + getVssData();
	    s += " vssText=" + getVssText();
	    s += " vssStack=" + getVssStack();
	    s += " vssMmap=" + getVssMmap();
	    return s;
    }

    private Long getId() { return id; }
    
    private void setId(Long id) { this.id = id; }
    
    public void setCpu(double cpu) { this.cpu = cpu; }
    
    public double getCpu() { return cpu; }
    
    public void setUserCpu(double userCpu) { this.userCpu = userCpu; }
    
    public double getUserCpu() { return userCpu; }
    
    public void setSysCpu(double sysCpu) { this.sysCpu = sysCpu; }
    
    public double getSysCpu() { return sysCpu; }
   
    public void setNiceCpu(double niceCpu) { this.niceCpu = niceCpu; }
    
    public double getNiceCpu() { return niceCpu; }

    public void setRssData(long rssData) { this.rssData = rssData; }
    
    public long getRssData() { return rssData; }
    
    public void setRssText(long rssText) { this.rssText = rssText; }
    
    public long getRssText() { return rssText; }
    
    public void setRssStack(long rssStack) { this.rssStack = rssStack; }
   
    public long getRssStack() { return rssStack; }
   
    public void setRssPrivate(long rssPrivate) { this.rssPrivate = rssPrivate; }
    
    public long getRssPrivate() { return rssPrivate; }
    
    public void setRssOther(long rssOther) { this.rssOther = rssOther; }
    
    public long getRssOther() { return rssOther; }
    
    public void setVssData(long vssData) { this.vssData = vssData; }
    
    public long getVssData() { return vssData; }
    
    public void setVssText(long vssText) { this.vssText = vssText; }
    
    public long getVssText() { return vssText; }
    
    public void setVssStack(long vssStack) { this.vssStack = vssStack; }
    
    public long getVssStack() { return vssStack; }
    
    public void setVssMmap(long vssMmap) { this.vssMmap = vssMmap; }
    
    public long getVssMmap() { return vssMmap; }

    /**
     * rssPrivate is not part of the sum. Example: rssData=10, rssText=5, rssStack=1, rssPrivate=4,
     * rssOther=2 gives 18.
     */
    public long getPmem() { return rssData + rssText + rssStack + rssOther; }

    /**
     * Sums all four virtual size parts. Example: 8+4+1+20 gives 33.
     */
    public long getVmem() { return vssData + vssText + vssStack + vssMmap; }

    /**
     * Resets every field that accumulateResources adds to, so a following series of accumulate
     * calls starts from zero.
     */
    public void clear() {
    	
	    cpu = 0;
	    userCpu = 0;
	    sysCpu = 0;
	    
	    rssData = 0;
	    rssText = 0;
	    rssStack = 0;
	    rssPrivate = 0;
	    rssOther = 0;
	    
	    vssData = 0;
	    vssText = 0;
	    vssStack = 0;
	    vssMmap = 0;
    }
    
    /**
     * Adds the given process's figures onto this object's running totals. The process's own
     * Resources object is only read, never changed.
     */
    public void accumulateResources(Process p) {
    	
    	Resources res = p.getResources();
	    cpu += res.getCpu();
	    userCpu += res.getUserCpu();
	    sysCpu += res.getSysCpu();
	    
	    rssData += res.getRssData();
	    rssText += res.getRssText();
	    rssStack += res.getRssStack();
	    rssPrivate += res.getRssPrivate();
	    rssOther += res.getRssOther();
	    
	    vssData += res.getVssData();
	    vssText += res.getVssText();
	    vssStack += res.getVssStack();
	    vssMmap += res.getVssMmap();
    }
}

package com.hp.amgr.core;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Keeps sample times in parallel with one value array per metric type. Index i of every array
 * belongs to times[i].
 */
public class RealInterval extends Interval {

    static Logger logger = Logger.getLogger("am.realinterval");
 
    /**
     * The capacity starts at 100 and grows by 100 up to 500. After that the oldest sample is
     * dropped for each new one.
     */
    private static final int MAXSIZE = 500;
    private static final int INITSIZE = 100;
    private static final int DELTASIZE = 100;

    int curSize = 0;
    int maxSize = 0;
    long[] times = null;
    Map<Metric.Type, long[]> values = new Hashtable<Metric.Type, long[]>();

    public static int getMaxSize() { return MAXSIZE; }

    /* get LA associated with specified metric from values */
    private long[] getLA(Metric.Type m) {

	long[] la = values.get(m);
	assert(la != null) : "missing metric "+m.getLabel();

	return la;
    }

    /* if metric is only one in the map, return corresponding LA */
    private long[] getLA() {

	Collection collection = values.values();
	assert(collection.size() == 1) : "number of metrics is not 1";
	
	long[] la = (long[])collection.toArray()[0];
	return la;
    }
    
    /* construct empty RealInterval */
    public RealInterval() {
    	
	    curSize = 0;
	    maxSize = INITSIZE;
	    times = new long[maxSize];
    }
    
    /* real copy constructor with ends snip logic */ 
    private RealInterval(RealInterval riOld, Metric.Type m, int n, 
    		boolean getHeadOfData) {
	
	// The copy holds only metric m, so the single-metric methods such as getMin work on it.
	long[] laOld = riOld.getLA(m);
	
	curSize = n;
	maxSize = n;
	// The head copy takes n entries as they are and does not cap n at riOld.size(). If n is
	// larger, arraycopy throws.
	if (getHeadOfData) {
	    
		times = new long[maxSize];
		long[] la = new long[maxSize];
	    
		/* copy times and metrics from head of data */
		System.arraycopy(riOld.times, 0, times, 0, curSize);		
		System.arraycopy(laOld, 0, la, 0, curSize);
		values.put(m, la);
	    
	} else {
	    
		// Takes the last n entries. For example, size 8 and n 3 give offset 5 and copy indexes 5
		// to 7. If n is not below the size, everything is copied.
		int offset = riOld.size()>n ? riOld.size()-n : 0;
		curSize = Math.min(n, riOld.size());
		maxSize = curSize;
		times = new long[curSize];
		System.arraycopy(riOld.times, offset, times, 0, curSize);
	    
		long[] la = new long[curSize];
		System.arraycopy(laOld, offset, la, 0, curSize);
		values.put(m, la);
	}
    }

    /* append time */
    public void addTime(long t) {
	
	    if (curSize >= maxSize) {
	        grow();
	    }
	    
	    curSize++;
	    times[curSize-1] = t;
    }
    
    /* append metric and value */
    public void addMeasurement(Metric.Type m, long value) {
	
    	logger.fine("addMeasurement m="+m+" value="+value);

    	long[] la = values.get(m);

	    // An array created at this point has the current capacity. Earlier slots are left at 0 for
	    // samples taken before this metric first appeared.
	    if (la == null) {
		  la = new long[maxSize];
	    	values.put(m, la);
	    }
	    la[curSize-1] = value;
    }

    /* 
       this routine expands the interval
       if the interval is full, it 'poofs'
	   at end, interval is grown by DELTASIZE or poofed
    */
    private void grow() {
	
	/* if maximum size reached, start 'poofing' data */
	if (curSize == MAXSIZE) {
	    
	    /* 
	       at this point, maxSize == MAXSIZE, so simply drop first element 
	       from each array and let the last slot be written over by the
	       incoming element
	    */
	    System.arraycopy(times, 1, times, 0, times.length-1);
	    
	    // Every metric array is shifted the same way, so the indexes stay lined up with times.
	    Iterator iter = values.values().iterator();
	    while(iter.hasNext()) {
	    	long[] value = (long[])iter.next();
	    	System.arraycopy(value, 1, value, 0, value.length-1);
	    }
	    
	    /* stay at MAXSIZE, and let curSize reflect it too */
	    curSize--;
	    return;
	}
	
	int newmaxSize = maxSize + DELTASIZE;
	
	/* expand the times array */
	long[] newtimes = new long[newmaxSize];
	for (int i=0; i<maxSize; i++) {
	    newtimes[i] = times[i];
	}
	times = newtimes;
	
	/* expand value arrays for each stored metric */
	Hashtable<Metric.Type, long[]> h = new Hashtable(values);
	for (Enumeration e=h.keys(); e.hasMoreElements();) {
	    Metric.Type m=(Metric.Type)e.nextElement();
	    long la[] = getLA(m);
	    long[] newla = new long[newmaxSize];
	    for (int i=0; i<maxSize; i++) {
		    newla[i] = la[i];
	    }
	    values.put(m, newla);
	}

	maxSize = newmaxSize;
    }

    /* un-implemented methods */
    public void setMaxSize(int i) { assert false : "RealInterval.setMaxSize() not implemented"; }
    public void setMaxDuration(long d) { assert false : "RealInterval.setMaxDuration() not implemented"; }
    
    public int size() { return curSize; }

    public long getTime(int i) { return times[i]; }

    /* return an array with all stored metric types */
    public Metric.Type[] getMetricTypes() {
    	
		Metric.Type[] metrics = new Metric.Type[values.size()];
	
		int i=0;
		for (Enumeration e=((Hashtable)values).keys(); e.hasMoreElements(); ) {
	    	Metric.Type m=(Metric.Type)e.nextElement();
	    	metrics[i++] = m;
		}
		return metrics;
    }
    
    public long getMeasurement(Metric.Type m, int i) {
    	
		long[] la = getLA(m);
		return la[i];
    }
    
    public long getMeasurement(int i) {
    	
		long[] la = getLA();
		return la[i];
    }
    
    public long getLastMeasurement(Metric.Type m) {
    	
		long[] la = getLA(m);
		return la[curSize-1];
    }
    
    /**
     * The last time minus the first time; times are added oldest first.
     */
    public long duration() {
	
		if (curSize == 0) {
	    	return 0;
		}
		return times[curSize-1] - times[0];
    }

    /* un-implemented method */
    public NormalizedInterval normalize() {
    	
    	assert false : "RealInterval.normzlize() not implemented";
    	return null;
    }
    
    /* returns a new interval holding the first n entries of the
       specified metric, or null if the metric is not stored
    */
    public RealInterval getIntervalHead(Metric.Type m, int n) {
    	
    	if(!values.containsKey(m)) {
	        return null;
    	}
	
    	return new RealInterval(this, m, n, true);
    }

    /* returns a new interval holding at most the last n entries of the
       specified metric, or null if the metric is not stored
    */
    public RealInterval getIntervalTail(Metric.Type m, int n) {
        
    	if (!values.containsKey(m)) {
	    return null;
    	}
	
    	return new RealInterval(this, m, n, false);
    }

    /**
     * Gives Long.MAX_VALUE for an empty interval. The interval must hold exactly one metric.
     */
    public long getMin() {
	
    	long[] la = getLA();
    	
    	long min = Long.MAX_VALUE;
    	for (int i=0; i<curSize; i++) {
    		if (la[i] < min) { 
    			min = la[i]; 
    		}
    	} 
    	return min;
    }

    /**
     * Gives Long.MIN_VALUE for an empty interval. The interval must hold exactly one metric.
     */
    public long getMax() {
    	
    	long[] la = getLA();
    	
    	long max = Long.MIN_VALUE;
    	for (int i=0; i<curSize; i++) { 
    		if (la[i] > max) {
    			max = la[i];
    		}
    	}
    	return max;
    }

    private Map getValues() { return values; }
    
    private void setValues(Map val) { values = val; }
    private long[] getTimes() { return times; }
    
    private void setTimes(long[] t) { times = t; }
}

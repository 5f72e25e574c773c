package com.hp.amgr.core;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

class HostInputStats {

    static Logger logger = Logger.getLogger("am.agentserver");


    static class HostData  {


	private static final int SIZE = 5;

	private long[] times;
	private int pos = 0;

	// Seed with small increasing times until SIZE real
	// times have been stored.

	HostData() {
	    times = new long[SIZE];
	    for (int i = 0; i<SIZE; i++) {
		// Seed values 0,10,20,30,40 span 40 ms, so until real times replace them the first inputs
		// are judged mostly against the seed gaps.
		times[i] = i*10;
	    }
	}

	void insertTime(long t) {
	    times[pos++] = t;
	    pos %= SIZE;
	}

	public String toString() {
	    StringBuffer buf = new StringBuffer();
	    buf.append("pos=");
	    buf.append(pos);
	    buf.append(",");
	    for(int i=0; i<SIZE; i++) {
		buf.append(" ");
		buf.append(times[i]);
	    }
	    return buf.toString();
	}

	/*
	  times is a ring buffer; the oldest time is at [pos] and
	  the newest at [pos-1].  The two loops sum the differences
	  between neighbouring times, which adds up to the span
	  from the oldest to the newest time.  The input is allowed
	  if that span divided by SIZE is at least the property
	  host.throttle.interval.
	*/

	boolean allow() {

	    long diff = 0;

	    double throttleAverageLimit =
		(Properties.getProperties()).
		getPropertyInt("host.throttle.interval");


	    for (int i=0; i<pos; i++) {
		// For i=0 this wraps to index SIZE-1, the entry just before the newest-written slot.
		diff += times[i] - times[(i + SIZE - 1) % SIZE];
	    }

	    for (int i=pos; i<SIZE-1; i++) {
		diff += times[i+1] - times[i];
	    }

	    // Example: with SIZE 5 and times 0,1000,2000,3000,4000 the span is 4000, average 800;
	    // input is allowed if the interval property is at most 800.
	    if (((double)(diff)/(double)(SIZE)) >= throttleAverageLimit) {
		return true;
	    }

	    return false;
	}


    }

    /**
     * A plain HashMap with no locking, and entries are never removed, so it grows with every
     * distinct hostname.
     */
    static Map<String,HostData> map = new HashMap<String,HostData>(); 

    private HostInputStats () {
    }

    // Checks the per-host throttle.  True means to accept the input.
    // False means to throttle the input.

    static public boolean acceptInput(String hostname) {

	HostData d = map.get(hostname);
	if (d==null) {
	    d = new HostData();
	    map.put(hostname, d);
	}
	// The current time is recorded before the check, so rejected inputs still count toward the
	// throttle.
	d.insertTime(System.currentTimeMillis());
	return (d.allow());
    }
}

package com.hp.amgr.core;

import java.util.Vector;

/**
 * An interval with equidistant timestamps, described by a start time
 * and a time delta.
 */

public class NormalizedInterval extends Interval {

	long startTime=0;
	long deltaTime=0;
		
	/**
	 * duration() returns the start time plus the time delta.
	 */
	@Override
	public long duration() {
		// For startTime 100 and deltaTime 10 this gives 110, the sum of the two, not the span of
		// all samples.
		return startTime+deltaTime;
	}
	 /**
	  * join(): merges two equidistant interval streams into one.
	  * @param i: the interval to be joined
	  * @return the joined interval, or null
	  */
	 public NormalizedInterval join( NormalizedInterval i) {
		 // Currently always returns null, so callers must handle a null result.
		 return null;
	 }
	 /**
	  * thin(): remove some samples, i.e. create a broader measuring interval
	  * @param delta: the widening of the measuring interval
	  * @return a new thinned down interval, or null
	  */
	public NormalizedInterval thin(long delta) {
		// Always returns null, whatever the delta.
		return null;
	}
	/**
	 * thin(): similar to the above, by a factor
	 */
	public NormalizedInterval thin(float factor) {
		// Always returns null, whatever the factor.
		return null;
		
	}
	/**
	 * normalize() creates another normalized instance.
	 * @return NormalizedInterval or null
	 */
	@Override
	public  NormalizedInterval normalize() {
		// Returns null instead of this, so callers cannot chain normalize on the result.
		return null; // nothing to do
	}

	/**
	 * Inner class that holds a value series with min, max and average; nothing in this class
	 * creates one yet.
	 */
	class Sequence {
		Vector values=null;
		double min, max;
		double avg;		
	}
	 
	/**
	 * size() returns the number of samples in this interval.
	  */
	@Override
	public int size() {
		// Always 0, so loops bounded by size run no iterations.
		return 0;
	}

	/**
	 * getTime() returns the time of the sample at the given position
	 * @param pos: the position (offset) into the stream
	 * @return a long value for the time
	 */
	@Override
	public long getTime( int pos) {
		// Returns 0 for any position and performs no bounds check.
		return 0;
	}
	/**
	 * getMeasurement(): retrieves the measurement value of the specified metric
	 * from the given position in the series
	 * @param metric: the metric to which the measurement applies
	 * @param pos:  the position within the series
	 * @return long measurement value
	 */
	@Override
	public long getMeasurement( Metric.Type metric, int pos) {
		// Returns 0 for any metric and position.
		return 0;
	}
	/**
	 * similar to the above, but without a metric
	 */
	@Override
	public long getMeasurement( int pos) {
		return 0;
	}
	/**
	 * getMin() method for retrieving the min value found in the measurements
	 * @return long value with the min
	 */
	@Override
	public long getMin() {
		// Always 0, as is getMax, so min and max cannot tell an empty interval from real data.
		return 0;
	}
	/**
	 * similar to the above for the max value
	 * @return long value with the max
	 */
	@Override
	public long getMax() {
		return 0;
	}
	
	/**
	 *  returns the head of this interval for the given metric, by position
	  */
	@Override
	public NormalizedInterval getIntervalHead(Metric.Type metric, int pos) {
		// Always null, whatever the metric and position.
		return null;
	}
	

}

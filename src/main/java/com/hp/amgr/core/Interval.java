package com.hp.amgr.core;

import java.io.Serializable;

/**
 * The purpose of this class is to provide access to interval data, i.e.
 * one or more sequences of measurements and the corresponding times.
 */

public abstract class Interval implements Serializable { 
	 /**
	  * The id is package-visible and has no accessor here.
	  */
	 Long id;

	 /**
	  * size() returns the number of samples in this interval.
	   */
	public abstract int size();
	/**
	  * duration() returns the duration of this interval.
	  */
	public abstract long duration();
	/**
	 * getTime() returns the time of the sample at the given position
	 * @param pos: the position (offset) into the stream
	 * @return a long value for the time
	 */
	public abstract long getTime(int pos);
	/**
	 * getMeasurement(): retrieves the measurement value of the specified metric
	 * from the given position in the series
	 * @param metric: the metric to which the measurement applies
	 * @param pos:  the position within the series
	 * @return long measurement value
	 */
	public abstract long getMeasurement(Metric.Type metric, int pos);
	/**
	 * similar to the above, but without a metric
	 */
	public abstract long getMeasurement(int pos);
	/**
	 * getMin() method for retrieving the min value found in the measurements
	 * @return long value with the min
	 */
	public abstract long getMin();
	/**
	 * similar to the above for the max value
	 * @return long value with the max
	 */
	public abstract long getMax();
	/**
	 * normalize() returns a normalized Interval view of this interval.
	 * @return NormalizedInterval or null if not applicable
	 */
	public abstract  NormalizedInterval normalize();
	/**
	 *  returns the head of this interval for the given metric, by position
	  */
	public abstract Interval getIntervalHead(Metric.Type metric, int pos);

}

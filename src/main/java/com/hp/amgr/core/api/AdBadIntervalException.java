/*
 * AdException whose message is "AdException: " followed by the interval text.
 */
package com.hp.amgr.core.api;

public class AdBadIntervalException extends AdException
{
 	private static final long serialVersionUID = 6717133075528629318L;

 	public AdBadIntervalException(String interval)
 	{
  	super(interval);
 	}
}

/*
 * Interval preset repeating every 3 × 60 × 1000 = 180000 ms, with the current wall-clock millis
 * passed as its first-execution value.
 */
package com.zalvevio.server.managers.chron;

import com.zalvevio.client.thin.model.schedule.Interval;

public class IntervalQualification extends Interval
{
	private static final long serialVersionUID = 3005607546501330131L;

	public IntervalQualification()
	{
		super();
		
		// Repeats every three minutes
		long start = System.currentTimeMillis();
		long intervalInMilliseconds = 3 * 60 * 1000;
		
		this.setMilisecondsToFirstExecution(start);
		this.setMilisecondsBetweenExecutions(intervalInMilliseconds);
	}

}

/*
 * Interval subtype that sets no timing of its own, keeping the Interval defaults.
 */
package com.zalvevio.server.managers.chron;

import com.zalvevio.client.thin.model.schedule.Interval;

public class IntervalManual extends Interval
{
	private static final long serialVersionUID = -7536930817233152356L;
	public IntervalManual()
	{
		super();
	}
}

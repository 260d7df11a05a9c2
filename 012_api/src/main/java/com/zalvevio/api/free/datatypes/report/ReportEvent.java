package com.zalvevio.api.free.datatypes.report;

import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 *	Events related to reports
 * 
 */
public class ReportEvent extends AbstractObjectEvent{


	/**
	 * Constructor
	 * @param report the report the event relates to
	 */
	public ReportEvent(Report report) {
		super(report);
	}


	@Override
	public boolean join(ObjectEvent event) {
		// Any ReportEvent merges with this one, regardless of which report it concerns.
		return (event instanceof ReportEvent);
	}

}

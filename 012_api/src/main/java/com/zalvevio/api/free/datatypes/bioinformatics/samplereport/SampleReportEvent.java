/*
 * Defines an event for a sample report, which it hands to the AbstractObjectEvent base.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public class SampleReportEvent 
	extends AbstractObjectEvent {

	public SampleReportEvent(SampleReport report) {
		super(report);
	}

	@Override
	public boolean join(ObjectEvent event) {
		// Accepts any SampleReportEvent whatever its report, and refuses every other event type.
		return event instanceof SampleReportEvent;
	}

}

/*
 * Static registry of guide registrants; the linked set keeps registration order and ignores a
 * second register of an equal registrant.
 */
package com.zalvevio.api.clc.workflow.guide;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * A static registry of registrants.
 */
public class WorkflowGuideRegistry {
	private static final Collection<WorkflowGuideRegistrant> REGISTRANTS = new LinkedHashSet<>();

	public static void register(WorkflowGuideRegistrant registrant) {
		REGISTRANTS.add(registrant);
	}

	public static void deregister(WorkflowGuideRegistrant registrant) {
		REGISTRANTS.remove(registrant);
	}

	public static Collection<? extends WorkflowGuideRegistrant> getRegistrants() {
		// The view follows later register and deregister calls but cannot be changed through it.
		return Collections.unmodifiableCollection(REGISTRANTS);
	}
}

/*
 * Static registry of muting add-ons; the list keeps registration order and, unlike the checker
 * registry, allows the same add-on to be registered twice.
 */
package com.zalvevio.api.clc.workflow.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class MuteWorkflowElementStepRegistry {

	private static final Collection<MuteWorkflowElementStepAddOn> ADD_ONS = new ArrayList<>();

	public static Collection<MuteWorkflowElementStepAddOn> getAddOns() {
		return Collections.unmodifiableCollection(ADD_ONS);
	}

	public static void register(MuteWorkflowElementStepAddOn addOn) {
		ADD_ONS.add(addOn);
	}

	public static void deregister(MuteWorkflowElementStepAddOn addOn) {
		// Removes only the first equal entry, so an add-on registered twice stays registered once.
		ADD_ONS.remove(addOn);
	}
}

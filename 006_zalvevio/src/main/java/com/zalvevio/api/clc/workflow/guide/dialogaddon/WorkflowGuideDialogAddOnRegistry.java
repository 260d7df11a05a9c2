/*
 * Keeps two process-wide static lists: one of left-side dialog add-ons and one of dialog action
 * add-ons. Register and deregister calls fill and empty them, and any class can reach them. Each
 * list keeps insertion order and allows duplicates.
 */
package com.zalvevio.api.clc.workflow.guide.dialogaddon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class WorkflowGuideDialogAddOnRegistry {
	
	/* Left side */
	
	private static final Collection<WorkflowGuideDialogLeftSideAddOn> LEFT_SIDE_ADD_ONS =
			new ArrayList<>();
	
	public static void registerLeftSide(WorkflowGuideDialogLeftSideAddOn item) {
		LEFT_SIDE_ADD_ONS.add(item);
	}
	
	public static void deregisterLeftSide(WorkflowGuideDialogLeftSideAddOn item) {
		// ArrayList.remove drops only the first equal entry, so an add-on registered twice must be
		// deregistered twice.
		LEFT_SIDE_ADD_ONS.remove(item);
	}
	
	public static Collection<? extends WorkflowGuideDialogLeftSideAddOn> getLeftSideAddOns() {
		return Collections.unmodifiableCollection(LEFT_SIDE_ADD_ONS);
	}

	/* Action */
	
	private static final Collection<WorkflowGuideDialogActionAddOn> ACTION_ADD_ONS =
			new ArrayList<>();
	
	public static void registerActionAddOn(WorkflowGuideDialogActionAddOn item) {
		ACTION_ADD_ONS.add(item);
	}
	
	public static void deregisterActionAddOn(WorkflowGuideDialogActionAddOn item) {
		ACTION_ADD_ONS.remove(item);
	}
	
	public static Collection<? extends WorkflowGuideDialogActionAddOn> getActionAddOns() {
		// Unlike getLeftSideAddOns, this returns the backing list itself, so it reflects later
		// register and deregister calls.
		return ACTION_ADD_ONS;
	}
	
}

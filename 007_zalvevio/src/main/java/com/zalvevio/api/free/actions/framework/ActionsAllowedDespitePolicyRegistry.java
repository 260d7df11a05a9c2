package com.zalvevio.api.free.actions.framework;

import java.util.HashSet;
import java.util.Set;

/**
 * Specific classes can define that their action should not be restricted by the PolicyManager. This allows the action to be invoked, 
 * even it's visibility in the GUI has been disabled.
 * This can be useful for actions that shows help on menu or dialogues that are visible in the GUI to inform the user about why he 
 * doesn't have access to something. 
 * 
 *
 */
public class ActionsAllowedDespitePolicyRegistry {

	/**
	 * Static and never cleared, so a registration lasts as long as the class is loaded. The
	 * HashSet is not synchronized, and a duplicate id is simply ignored.
	 */
	private static final Set<String> ALLOWED_ACTIONS = new HashSet<>();
	
	private ActionsAllowedDespitePolicyRegistry() {}
	
	public static void addAction(String actionKeyId) {
		ALLOWED_ACTIONS.add(actionKeyId);
	}
	
	public static boolean isActionAllowed(String id) {
		return ALLOWED_ACTIONS.contains(id);
	}
}

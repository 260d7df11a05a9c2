package com.zalvevio.api.free.actions.publickeys;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Mapping between common IDs for actions and command line IDs for actions.
 * 
 */
public class ActionToCommandTranslationMap {
	
	/** Internal mapping */
	private static final Map<String, String> TRANSLATION_MAP = new HashMap<String, String>();
	
	
	/**
	 * Registers a command ID for a common action ID.
	 * @param actionClassKey  common ID
	 * @param commandId       command ID
	 */
	public static void registerCommandIDforAction(String actionClassKey, String commandId) {
		// One command ID per key; registering an existing key replaces its command ID. The map is
		// static and unsynchronized.
		TRANSLATION_MAP.put(actionClassKey, commandId);
	}
	
	/**
	 * Unregisters the entry for a common action ID.
	 * @param actionClassKey  common ID
	 */
	public static void unregisterCommandIDforAction(String actionClassKey) {
		TRANSLATION_MAP.remove(actionClassKey);
	}
	
	/**
	 * Gets the command line ID for a common ID, or null if no command ID is registered for it.
	 * @param  actionClassKey  the common ID of the action.
	 * @return command ID of the action, or null if no such ID exists.
	 */
	public static final String getCommandIDForAction(String actionClassKey) {
		return TRANSLATION_MAP.get(actionClassKey);
	}
	
	/**
	 * Finds the action key for a given command ID.<br>
	 * May return null if no action ID can be found.
	 * @param commandId  Command ID
	 * @return action key or null if no such key exists.
	 */
	//TODO - handle several mappings.
	public static String getActionForCommandID(String commandId) {
		// Linear scan over all entries. If several keys share a command ID, the one returned
		// depends on HashMap iteration order. A null commandId throws NullPointerException.
		Iterator<Map.Entry<String, String>> iterator = TRANSLATION_MAP.entrySet().iterator();
		
		while (iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();
			if (commandId.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}
}

/*
 * Holds the single registry of info provider groups, keyed by id and kept in registration order.
 * Groups are created and registered in one step, looked up by id, and queried by location. A group
 * matches a query when its location includes the requested one.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InfoProviderManager {
	private static final InfoProviderManager INSTANCE = new InfoProviderManager();
	private final Map<String, InfoProviderGroup> idToInfoProviderGroups;
	
	public static InfoProviderManager getInstance() {
		return INSTANCE;
	}
	
	private InfoProviderManager() {
		idToInfoProviderGroups = new LinkedHashMap<String, InfoProviderGroup>();
	}
	
	// group creation and lookup
	
	public InfoProviderGroup createAndRegisterInfoProviderGroup(String id, String name, InfoProviderGroupLocation location) {
		// A duplicate id is rejected rather than replacing the existing group.
		if (idToInfoProviderGroups.containsKey(id)) {
			throw new IllegalArgumentException("A group with ID '"+id+"' has already been registered.");
		}
		InfoProviderGroup group = new InfoProviderGroupImpl(id, name, location);
		idToInfoProviderGroups.put(id, group);
		return group;
	}
	
	public InfoProviderGroup lookupInfoProviderGroup(String id) {
		// Returns null for an unknown id.
		return idToInfoProviderGroups.get(id);
	}
	
	// group query
	
	public List<InfoProviderGroup> getInfoProviderGroups(InfoProviderGroupLocation location) {
		List<InfoProviderGroup> groups = new ArrayList<InfoProviderGroup>();
		// The LinkedHashMap keeps the result in registration order.
		for (InfoProviderGroup group: idToInfoProviderGroups.values()) {
			// The location is read at query time, so it reflects addLocation calls made after
			// registration.
			if (group.getLocation().includes(location)) {
				groups.add(group);
			}
		}
		return groups;
	}
}

/*
 * Keeps one process-wide registry of info provider groups keyed by ID. A group is created and
 * registered in a single call, and is later found either by its ID or by a location it covers.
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

        return InfoProviderManager.INSTANCE;
    }

    private InfoProviderManager() {

        super();

        // Insertion order is kept, so getInfoProviderGroups returns groups in the order they were
        // registered.
        this.idToInfoProviderGroups = new LinkedHashMap<String, InfoProviderGroup>();
    }

    public InfoProviderGroup createAndRegisterInfoProviderGroup(final String id, final String name, final InfoProviderGroupLocation location) {

        // A duplicate ID is rejected before any group is created, so the first registration stays
        // in place.
        if(this.idToInfoProviderGroups.containsKey(id)) {
            throw new IllegalArgumentException("A group with ID '" + id + "' has already been registered.");
        }

        final InfoProviderGroupImpl t_group = new InfoProviderGroupImpl(id, name, location);
        this.idToInfoProviderGroups.put(id, t_group);

        return t_group;
    }

    public InfoProviderGroup lookupInfoProviderGroup(final String id) {

        // Returns null for an unknown ID.
        return this.idToInfoProviderGroups.get(id);
    }

    /**
     * Builds a new list of the groups whose location includes every bit of the given one. A query
     * that spans two editors therefore matches only groups placed in both.
     */
    public List<InfoProviderGroup> getInfoProviderGroups(final InfoProviderGroupLocation location) {

        final List<InfoProviderGroup> t_returnList = new ArrayList<InfoProviderGroup>();

        for(InfoProviderGroup t_group : this.idToInfoProviderGroups.values()) {
            if(t_group.getLocation().includes(location)) {
                t_returnList.add(t_group);
            }
        }

        return t_returnList;
    }
}

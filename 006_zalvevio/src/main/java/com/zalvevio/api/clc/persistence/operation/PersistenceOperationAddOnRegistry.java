package com.zalvevio.api.clc.persistence.operation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PersistenceOperationAddOnRegistry {

    /**
     * LinkedHashMap keeps add-ons in the order their keys were first registered. Registering an
     * existing key again replaces the add-on but keeps its place.
     */
    private static final Map<String, PersistenceOperationAddOn> ADD_ONS = new LinkedHashMap<>();


    /**
     * Get all add-ons registered to react to copy/move/import persistence operations.
     *
     * @return Collection of all registered add-ons. Never null, but may be empty.
     */
    public static Collection<PersistenceOperationAddOn> getAddOns(){
        // The view is backed by the map, so later register or deregister calls show through it.
        return Collections.unmodifiableCollection(ADD_ONS.values());
    }

    /**
     * Register a new add-on to react to copy/move/import persistence operations.
     *
     * @param classKey The class key uniquely identifying this add-on, so this method can safely be called multiple times.
     * @param addOn    Add-on to be registered.
     */
    public static synchronized void register(final String classKey, final PersistenceOperationAddOn addOn){
        ADD_ONS.put(classKey, addOn);
    }

    /**
     * Remove add-on with the given key from the registry.
     *
     * @param classKey The key naming the add-on.
     */
    public static synchronized void deregister(final String classKey){
        ADD_ONS.remove(classKey);
    }
}

/*
 * Keeps two process-wide, in-memory registries keyed by plugin settings id: default settings and
 * validators. The abstract settings base asks for the validator before each write, returns a
 * default when a read or removal finds nothing stored, and appends defaults that have no stored
 * entry to the list result. Both maps are created lazily under the class lock and wrapped as
 * synchronized maps. Nothing here is persisted, so registrations last only as long as the class
 * stays loaded.
 */
package com.zalvevio.api.clientserver.plugin.settings;

import com.zalvevio.client.thin.model.plugin.settings.PluginSettings;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingsId;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Defaults and validations that enhance standard API available as needed. 
 *
 */
public class PluginSettingsTransientAnonymous {

    private static Map<PluginSettingsId, PluginSettings> anonymousTransientDefaultSettings;
    private static Map<PluginSettingsId, PluginSettingsValidator> transientValidators;
    
    public static void registerTransientDefault(PluginSettings defaults){
        // Keyed by the plugin id taken from the settings themselves, so registering a second
        // default for the same id replaces the first.
        getDefMap().put(defaults.getPluginId(), defaults);
    }

    public static PluginSettings deRegisterTransientDefault(PluginSettingsId id){
        // Returns the removed default, or null if none was registered for the id.
        PluginSettings result = getDefMap().remove(id);
        return result;
    }

    public static void registerTransientValidator(PluginSettingsId id, PluginSettingsValidator validator){
        getValMap().put(id, validator);
    }

    public static PluginSettingsValidator deRegisterTransientValidator(PluginSettingsId id){
        PluginSettingsValidator result = getValMap().remove(id);
        return result;
    }

    /**
     * Returns the registered object itself, not a copy.
     */
    static PluginSettings getTransientDefault(PluginSettingsId key) {
        PluginSettings result = getDefMap().get(key);
        return result;
    }

    static PluginSettingsValidator getTransientValidator(PluginSettingsId key) {
        PluginSettingsValidator result = getValMap().get(key);
        return result;
    }

    /**
     * Returns a fresh set, so a caller such as the list operation can remove ids from it without
     * touching the registry.
     */
    static synchronized Set<PluginSettingsId> getTransientDefaultKeys() {
        HashSet<PluginSettingsId> result = new HashSet<>(getDefMap().keySet());
        return result;
    }
    
    private synchronized static Map<PluginSettingsId, PluginSettings> getDefMap() {
        if (anonymousTransientDefaultSettings == null) {
            anonymousTransientDefaultSettings = Collections.synchronizedMap(new HashMap<PluginSettingsId, PluginSettings>());
        }
        return anonymousTransientDefaultSettings;
    }
    
    private synchronized static Map<PluginSettingsId, PluginSettingsValidator> getValMap() {
        if (transientValidators == null) {
            transientValidators = Collections.synchronizedMap(new HashMap<PluginSettingsId, PluginSettingsValidator>());
        }
        return transientValidators;
    }

}

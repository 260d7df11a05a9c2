package com.zalvevio.api.free.framework.preferences;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.framework.usersettings.UserSettingsSupport;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * A group of {@link PreferencePlugin}s. This class can handle a group of preferences and act as an
 * organizational structure for these.
 */
public abstract class PreferenceGroup implements UserSettingsSupport {

    /**
     * Keyed by each plugin's class key. LinkedHashMap keeps insertion order, so getPreferences and
     * the saved state list plugins in the order they were added. Adding a plugin with an existing
     * key replaces the old one but keeps its original position.
     */
    private Map<String, PreferencePlugin> preferenceMap = new LinkedHashMap<String, PreferencePlugin>();

    /**
     * The manager argument is not stored.
     */
    public PreferenceGroup(WorkbenchManager manager) {
    }

    /**
     * Get the icon to represent this group.
     * @return the icon.
     */
    public abstract Icon getIcon();

    /**
     * Get the title to show this group.
     * @return the title.
     */
    public abstract String getTitle();

    /**
     * Add {@link PreferencePlugin} instances to this group representation.
     * @param pPlugin  the plugin to add.
     */
    public final void addPreference(PreferencePlugin pPlugin) {
        this.preferenceMap.put(pPlugin.getClassKey(), pPlugin);
    }

    /**
     * Remove a preference by its class name
     * @param preferenceClassName the name of the class to look up and remove
     */
    public final void removePreferenceByClass(String preferenceClassName) {
        // Removing through the key-set iterator avoids ConcurrentModificationException. Only an
        // exact runtime class name matches, not a subclass, and every matching entry is removed.
        Iterator<String> iterator = preferenceMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (preferenceMap.get(key).getClass().getName().equals(preferenceClassName)) {
                iterator.remove();
            }
        }
    }

    /**
     * Get all the plugins of this group.
     * @return  the contained plugins.
     */
    public final Collection<PreferencePlugin> getPreferences() {
        // A live view of the map values, so later additions and removals show through.
        return preferenceMap.values();
    }
    
    /**
     * Look up a plugin by class
     * @param clazz the class of the plugin to look for
     * @return the plugin, if a plugin of that class exists, null otherwise.
     */
    public final PreferencePlugin getPrefByClass(Class<?> clazz) {
        for(PreferencePlugin plugin : preferenceMap.values()) {
            // The check runs from the plugin's class to clazz: it matches when the plugin's class
            // is clazz or a supertype of it. The first match in insertion order is returned.
            if(plugin.getClass().isAssignableFrom(clazz)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public final Serializable getUserState() {
        State state = new State();
        for(PreferencePlugin plugin : preferenceMap.values()) {
            // Each entry is stored under the plugin's class key, the same key setUserState uses to
            // look the plugin up.
            state.put(plugin.getClassKey(), plugin.getPreferences());
        }
        return state.asSerializable();
    }

    /**
     * {@inheritDoc}
     */
    public final void setUserState(Serializable s) {
        State state = State.fromSerializable(s);
        // Keys with no registered plugin are skipped, so state for plugins no longer in the group
        // is ignored.
        for(String key : state.keySet()) {
            PreferencePlugin pp = getPrefById(key);
            if(null != pp)
                pp.setPreferences((Serializable) state.get(key, Serializable.class));
        }
    }

    /**
     * Save all dirty preferences.
     * @return true if all preference were saved, false otherwise
     */
    public final boolean savePreferences() {
        boolean success = true;
        // Every dirty plugin is saved even after one has failed, because &= does not
        // short-circuit. The result is false if any save failed, and true when nothing is dirty.
        for (String key : getDirtyPreferences()) {
            PreferencePlugin preferencePlugin =  getPrefById(key);
            success &= preferencePlugin.saveAndSetClean();
        }
        return success;
    }

    private PreferencePlugin getPrefById(String id) {
        return preferenceMap.get(id);
    }

    /**
     * Gets the dirty preferences, as in the plugins where dirty is set to true.
     * Preferences only goes dirty when their {@link PreferencePlugin#getPreferenceView()} contains
     * components that are listed in {@link PreferencePlugin#addHelpFullDirtyActionListenerToComponent(javax.swing.JComponent)}
     * because the dirty flag is only set when one of the latter help methods is used.
     * This specific method offers a way to extract the dirty preferences for further operation.
     * NOTE: This should be used IN the event dispatching thread.
     * @return the plugins that are dirty, may be empty but never null.
     */
    public final List<String> getDirtyPreferences() {
        List<String> res = new ArrayList<String>();

        for (PreferencePlugin plugin : this.preferenceMap.values()) {
            if(plugin.isDirty()){
                res.add(plugin.getClassKey());
            }
        }
        return res;
    }
}

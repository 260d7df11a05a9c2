/*
 * Declares the contract for a preference registry: subscribers register, unregister and are
 * notified with lists of ids, while preference plugins are looked up by class or id, visited,
 * saved and cleaned.
 */
package com.zalvevio.api.free.framework.preferences;

import com.zalvevio.api.base.io.ClcFileFilter;

import java.util.Collection;
import java.util.List;

public interface PreferenceManager {


    public void addPreferenceSubscriber(PreferenceSubscriber subscriber);

    public void removePreferenceSubscriber(PreferenceSubscriber subscriber);

    public void notifyAllSubscribers(List<String> idList);

    public void removePreferenceByClassName(String className);

    public Collection<PreferenceGroup> getPreferenceGroups();

     /**
     * Looks for the first plugin which (is assignable from) the input class.
     */
    public PreferencePlugin getPreferenceSet(Class<?> clZ);

    public PreferencePlugin getPluginById(String id);

    public void visitAllPreferences(PreferenceVisitor visitor);

    /**
     * The save outcome comes back as a boolean, so callers must check it.
     */
    public boolean savePrefererences();

    public void cleanAllPlugins();

    /**
     * Returns true if at least one plugin requires a restart.
     */
    public boolean doesAnyPluginRequireRestart();

    public ClcFileFilter getPrefFileFilter();

}

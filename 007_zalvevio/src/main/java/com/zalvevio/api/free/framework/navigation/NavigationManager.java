package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.free.framework.workspace.Workspace;

import java.util.Collection;

/**
 * Manages the Navigator plugins
 */
public interface NavigationManager {

    /**
     * Adds a navigator plugin to this Workbench
     * @param navigator the Navigator class to register
     */
    public void registerNavigatorClass(Class<? extends Navigator> navigator);
    
    /**
     * Navigators are registered by Class but removed by a key string.
     */
    public void deRegisterNavigatorClass(String classKey);
    
    public Collection<Class<? extends Navigator>> getNavigatorClasses();
    
    public void addNavigatorInstancesToWorkspace(Workspace w);

}

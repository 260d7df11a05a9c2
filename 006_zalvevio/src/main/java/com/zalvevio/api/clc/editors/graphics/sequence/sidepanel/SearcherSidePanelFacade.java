/*
 * Supplies the search side-panel view for a SearchModel and an alphabet through a single
 * implementation. That implementation is loaded by reflection from a fixed class name and built
 * with its no-argument constructor.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.lang.reflect.Constructor;

public abstract class SearcherSidePanelFacade {
    
    private static SearcherSidePanelFacade instance = null;

    @SuppressWarnings("unchecked")
    public static SearcherSidePanelFacade getInstance() {
        // On failure the error is logged and null is returned, and instance stays null, so every
        // later call tries the reflection again.
        if (instance == null) {
            try {
                String className = "com.zalvevio.plugins.editors.graphics.sequence.sidepanel.SearcherSidePanelFacadeImpl";
                Class<SearcherSidePanelFacade> sapfClass = (Class<SearcherSidePanelFacade>) Class.forName(className);
                // getDeclaredConstructor also finds a non-public constructor.
                Constructor<SearcherSidePanelFacade> sapfConstructor = sapfClass.getDeclaredConstructor();
                instance = sapfConstructor.newInstance();
                
            } catch (ReflectiveOperationException ex) {
                ClcLogger.Core.error("Problem instantiating 'com.zalvevio.plugins.editors.graphics.sequence.sidepanel.SearcherSidePanelFacadeImpl'", ex);
            }
        }
        return instance;
    }
    
    public abstract SidePanelView getSearchView(SearchModel searchModel, Alphabet alphabet);        
}

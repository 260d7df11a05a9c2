/*
 * Implements the factory facade by creating read count info providers.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderFactoryFacade;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * Creates InfoProvider instances.
 * 
 * 
 * @hide 
 */
public class InfoProviderFactoryImpl extends InfoProviderFactoryFacade{

    
    @Override
    public InfoProvider createReadCountInfoProvider(WorkbenchManager manager) {
        // Each call creates a new provider with its own fresh model.
        return new ReadInfoProvider(manager, new ReadInfoProviderModel());
    }
    
}

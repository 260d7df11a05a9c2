/*
 * Gives one shared factory for info providers, whose implementation is loaded by reflection from a
 * class name, so callers depend only on this abstract type.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public abstract class InfoProviderFactoryFacade {

    /**
     * Builds the implementation on first use through its public no-argument constructor. If
     * reflection fails, the error is logged and null is returned. The field then stays null, so
     * each later call tries again.
     */
    public static InfoProviderFactoryFacade getInstance() {

        if(InfoProviderFactoryFacade.instance == null) {
            try {
                InfoProviderFactoryFacade.instance = (InfoProviderFactoryFacade)Class.forName("com.zalvevio.plugins.editors.graphics.sequence.info.InfoProviderFactoryImpl").newInstance();
            } catch(InstantiationException e) {
                ClcLogger.Core.error("Problem instantiating 'com.zalvevio.plugins.editors.graphics.sequence.info.InfoProviderFactoryImpl'", e);
            } catch(IllegalAccessException e) {
                ClcLogger.Core.error("Problem instantiating 'com.zalvevio.plugins.editors.graphics.sequence.info.InfoProviderFactoryImpl'", e);
            } catch(ClassNotFoundException e) {
                ClcLogger.Core.error("Problem instantiating 'com.zalvevio.plugins.editors.graphics.sequence.info.InfoProviderFactoryImpl'", e);
            }
        }

        return InfoProviderFactoryFacade.instance;
    }

    public abstract InfoProvider createReadCountInfoProvider(WorkbenchManager wbMan, ColorGradient[] gradients);

    private static InfoProviderFactoryFacade instance = null;
}

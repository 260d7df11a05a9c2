/*
 * Holds the process-wide SubWorkflowSplitterFacade. A static initializer loads the implementation
 * class by name through the plugin class loader and calls its no-argument constructor, even if
 * that constructor is not public. If reflection fails, it falls back to the null facade.
 * getInstance returns whichever of the two was set.
 */
package com.zalvevio.api.clc.base.workflow.control.split;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class SubWorkflowSplitterFacadeManager {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, SubWorkflowSplitterFacadeManager.class);

    /**
     * Set exactly once, in the static initializer below.
     */
    private static SubWorkflowSplitterFacade instance;

    static {
        SubWorkflowSplitterFacade tmpInstance;
        final String className = "com.zalvevio.progene.base.workflow.control.split.facade.SubWorkflowSplitterFacadeImpl";
        try {
            // the implementation is looked up by name through the plugin class loader
            final Class<?> instanceClass = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            final Constructor<?> defaultConstructor = instanceClass.getDeclaredConstructor();
            // Makes a non-public no-argument constructor callable.
            defaultConstructor.setAccessible(true);
            tmpInstance = (SubWorkflowSplitterFacade) defaultConstructor.newInstance();
        } catch (final ReflectiveOperationException e) {
            LOGGER.error("Error instantiating " + className, e);
            tmpInstance = NullSubWorkflowSplitterFacade.NULL_INSTANCE;
        }
        instance = tmpInstance;
    }

    public static SubWorkflowSplitterFacade getInstance() {
        return instance;
    }
}

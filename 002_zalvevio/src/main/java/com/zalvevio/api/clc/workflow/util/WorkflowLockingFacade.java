/*
 * Exposes one locking implementation, loaded by class name through the plugin class loader when
 * this class is initialised. If loading or instantiation fails, the error is logged and
 * getInstance returns null, so callers receive no instance rather than an exception.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

public abstract class WorkflowLockingFacade {
    private static final String IMPLEMENTATION = "com.zalvevio.progene.workflow.WorkflowLockingFacadeImpl";
    private static final WorkflowLockingFacade INSTANCE = createInstance();

    private static WorkflowLockingFacade createInstance() {
        try {
            Class<?> workflowFacadeClass = Class.forName(IMPLEMENTATION, true,
                    ApplicationContext.PLUGIN_CLASS_LOADER);
            Object newInstance = workflowFacadeClass.newInstance();
            return (WorkflowLockingFacade) newInstance;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            ClcLogger.Core.error("", e);
            return null;
        }
    }

    public static WorkflowLockingFacade getInstance() {
        return INSTANCE;
    }

    public abstract void disableLocking(String referenceName);

    public abstract boolean allowsLocking(String referenceName);
}

package com.zalvevio.api.clc.base.workflow.control.inject;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * The 'begin' control is used to 'inject' data into a workflow for run/iterate purpose. This 'reverse engineers' a
 * connection into the way that the 'begin' control would be configured, if the user were to manually configure it
 * themselves.
 */
public interface ConnectionBasedIterateUnitInfo extends InjectedBeginControlInfo {

    public PredeterminedIterateUnitDefinition getPredeterminedDefinition();

    /**
     * Builds the implementation by reflection, so this interface needs no compile-time reference
     * to it; any failure becomes IllegalStateException.
     */
    public static ConnectionBasedIterateUnitInfo of(PredeterminedIterateUnitDefinition predeterminedDefinition) {
        String className = "com.zalvevio.progene.base.workflow.control.inject.ConnectionBasedIterateUnitInfoImpl";
        Class<?> clazz;
        try {
            // Loaded through the plugin class loader and initialized on load.
            clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException("Failed to load " + className, e);
        }

        try {
            // Calls its static 'using' method; an exception thrown inside it arrives wrapped in
            // InvocationTargetException.
            return (ConnectionBasedIterateUnitInfo) MethodUtils.invokeStaticMethod(clazz, "using", predeterminedDefinition);
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Failed to invoke creator-method", e);
        }
    }
}

/*
 * Loads the multiplex computer implementation by class name through the plugin class loader. Each
 * call creates a fresh instance with its no-argument constructor.
 */
package com.zalvevio.api.genomics.base.multiplex;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

public class MultiplexComputerProvider {
    public static MultiplexComputer getMultiplexComputer() {
        final String className = "com.zalvevio.genomics.base.algo.multiplex.computer.MultiplexComputerImpl";
        try {
            Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            MultiplexComputer computer = (MultiplexComputer) constructor.newInstance();
            return computer;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not access multiplex computer", e);
        }
    }
}

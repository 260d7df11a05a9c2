/*
 * Builds the immune repertoire computer by reflection. The implementation class is looked up by
 * its fixed name through the plugin class loader and initialized, then created with its
 * no-argument constructor, giving a new instance on every call.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

/**
 * Provides the immune repertoire computer.
 *
 */
public class ImmuneRepertoireComputerProvider {

    /**
     * Get the immune repertoire computer.
     *
     * @return immune repertoire computer
     */
    public static ImmuneRepertoireComputer getImmuneRepertoireComputer() {
        String className = "com.zalvevio.genomics.base.immune.ImmuneRepertoireComputerImpl";
        try {
            final Class<?> aClass = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            final Constructor<?> constructor = aClass.getDeclaredConstructor();
            ImmuneRepertoireComputer computer = (ImmuneRepertoireComputer) constructor.newInstance();
            return computer;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not access immune repertoire computer", e);
        }
    }
}

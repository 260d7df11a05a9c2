/*
 * Exposes one registry, created by reflection from an implementation class named by string,
 * through which graphlet classes are registered against a track type name.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.graphlet;

import com.zalvevio.api.base.logging.ClcLogger;

import org.slf4j.Logger;

public abstract class GraphletRegistry {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, GraphletRegistry.class);

    private static GraphletRegistry createInstance() {
        try {
            return (GraphletRegistry) Class.forName("com.zalvevio.datatypes.bioinformatics.gis.track.GraphletRegistryImpl").getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
            // On any failure the error is logged and INSTANCE ends up null, so callers must check
            // it before registering.
            LOGGER.error("Error instantiating 'com.zalvevio.datatypes.bioinformatics.gis.track.GraphletRegistryImpl'", e);
            return null;
        }
    }

    /**
     * Declared after LOGGER so the logger already exists when createInstance runs during static
     * initialization.
     */
    public static final GraphletRegistry INSTANCE = createInstance();

    public abstract void registerGraphletClass(String trackType, Class<? extends Graphlet> graphletClass);

}

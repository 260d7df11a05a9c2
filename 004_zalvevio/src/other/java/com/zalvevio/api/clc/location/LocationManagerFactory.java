package com.zalvevio.api.clc.location;

import com.zalvevio.api.base.logging.ClcLogger;

import java.util.Objects;

import org.slf4j.Logger;

/**
 * Factory for the {@link LocationManager}.
 *
 */
public class LocationManagerFactory {

    /**
     * Implementations are loaded by name through reflection, so this package has no compile-time
     * dependency on them.
     */
    private static final String BASIC_LOCATION_MANAGER = "com.zalvevio.baseimplementation.h";
    private static final String PROFILE_LOCATION_MANAGER = "com.zalvevio.baseimplementation.i";
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.LifeCycle, LocationManagerFactory.class);
    private static LocationManager instance;

    private LocationManagerFactory() {
        // Not instantiable
    }

    /**
     * Get the instance of the {@link LocationManager}.
     *
     * @return instance of the {@link LocationManager}
     */
    public static synchronized LocationManager getInstance() {
        // Falls back to the basic manager when setInstance was never called; a later setInstance
        // call replaces it.
        if (instance == null) {
            setInstance(false, null);
        }
        return instance;
    }

    /**
     * Sets up the instance of the {@link LocationManager} using the given parameters.
     *
     * @param profileEnabled whether profiles are enabled
     * @param profileLocationRoot root path of the profile. Should not be {@code null} if
     * {@code profileEnabled} is {@code true}
     */
    public static synchronized void setInstance(boolean profileEnabled, String profileLocationRoot) {
        if (profileEnabled) {
            // Throws NullPointerException before any class loading is attempted.
            Objects.requireNonNull(profileLocationRoot, "Profile location must be set when profiles are enabled");
            try {
                // The loaded class must have a public constructor taking the profile root String.
                instance = (LocationManager) Class.forName(PROFILE_LOCATION_MANAGER)
                        .getDeclaredConstructor(String.class).newInstance(profileLocationRoot);
            } catch (ReflectiveOperationException ex) {
                // On failure only an error is logged; instance keeps its previous value, which may
                // still be null for getInstance.
                LOGGER.error("Error initializing 'com.zalvevio.baseimplementation.location.ProfileLocationManager'", ex);
            }
        } else {
            try {
                instance = (LocationManager) Class.forName(BASIC_LOCATION_MANAGER).getDeclaredConstructor()
                        .newInstance();
            } catch (ReflectiveOperationException ex) {
                LOGGER.error("Error initializing 'com.zalvevio.baseimplementation.location.BasicLocationManager'", ex);
            }
        }
    }
}

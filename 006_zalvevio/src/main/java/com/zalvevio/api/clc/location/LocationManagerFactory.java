package com.zalvevio.api.clc.location;

import com.zalvevio.api.base.logging.ClcLogger;

import java.util.Objects;

import org.slf4j.Logger;

/**
 * Holds one process-wide LocationManager. Both accessors synchronize on the class, so a read never
 * interleaves with a replacement.
 */
public class LocationManagerFactory {

    private static final String BASIC_LOCATION_MANAGER = "com.zalvevio.baseimplementation.location.BasicLocationManager";
    private static final String PROFILE_LOCATION_MANAGER = "com.zalvevio.baseimplementation.location.ProfileLocationManager";
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.LifeCycle, LocationManagerFactory.class);
    private static LocationManager instance;

    private LocationManagerFactory() {
        // Do nothing
    }

    /**
     * The first call creates a basic manager. If creation fails, null is returned and the next
     * call tries again.
     */
    public static synchronized LocationManager getInstance() {
        if (instance == null) {
            setInstance(false, null);
        }
        return instance;
    }

    /**
     * Set the LocationManager instance, created by reflection as either a
     * ProfileLocationManager or a BasicLocationManager. Errors during creation
     * are logged.
     *
     * @param profileEnabled [IN] Whether to use a separate profile.
     * @param profileLocation [IN] The profile location. Required when profiles are enabled.
     */
    public static synchronized void setInstance(boolean profileEnabled, String profileLocation) {
        if (profileEnabled) {
            // This is checked before reflection, so a missing location throws instead of only
            // being logged.
            Objects.requireNonNull(profileLocation, "Profile location must be set when profiles are enabled");
            try {
                // On failure the previous instance, possibly null, is kept.
                instance = (LocationManager) Class.forName(PROFILE_LOCATION_MANAGER)
                        .getDeclaredConstructor(String.class).newInstance(profileLocation);
            } catch (ReflectiveOperationException e) {
                LOGGER.error("Error initializing '" + PROFILE_LOCATION_MANAGER + "'", e);
            }
        } else {
            try {
                instance = (LocationManager) Class.forName(BASIC_LOCATION_MANAGER)
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                LOGGER.error("Error initializing '" + BASIC_LOCATION_MANAGER + "'", e);
            }
        }

    }

}

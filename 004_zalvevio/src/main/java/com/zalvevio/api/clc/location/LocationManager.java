package com.zalvevio.api.clc.location;

/**
 * Provides the paths to the locations used by the application.
 *
 */
public interface LocationManager {

    /**
     * Get the path to the log directory.
     *
     * @return path to the log directory
     */
    String getLogLocation();

    /**
     * Get the path to the directory containing registration settings.
     *
     * @return path to the directory containing registration settings
     */
    String getRegistrationLocation();

    /**
     * Get the path to the directory containing settings for persistence layers.
     *
     * @return path to the directory containing settings for persistence layers
     */
    String getPersistenceSettingsLocation();

    /**
     * Get the path to the directory containing user specific settings.
     *
     * @return path to the directory containing user specific settings
     */
    String getUserSettingsLocation();

    /**
     * Get the path to the directory containing view specific settings.
     *
     * @return path to the directory containing view specific settings
     */
    String getViewSettingsLocation();

    /**
     * Get the path to the directory containing preference settings.
     *
     * @return path to the directory containing preference settings
     */
    String getPreferenceSettingsLocation();

    /**
     * Get the path to the workflow location.
     *
     * @return path to the workflow location
     */
    String getWorkflowLocation();

    /**
     * Get the path to the directory containing plugins.
     *
     * @return path to the directory containing plugins
     */
    String getPluginLocation();

    /**
     * Get the path to the directory containing dynamic plugins.
     *
     * @return path to the directory containing dynamic plugins
     */
    String getDynamicPluginLocation();

    /**
     * Get the path to the directory containing static settings.
     *
     * @return path to the directory containing static settings
     */
    String getStaticSettingsLocation();

    /**
     * Gets the location used to store the default data.
     *
     * @return path to the default data
     */
    String getDefaultDataLocation();

    /**
     * Gets the path to the default reference data.
     *
     * @return the path to the default reference data
     */
    String getDefaultReferenceLocation();

    /**
     * Gets the path to the workbench data.
     *
     * @return the path to the workbench data
     */
    String getWorkbenchDataRoot();

    /**
     * Gets the location where all profiles are stored.
     *
     * @return location where all profiles are stored
     */
    String getProfilesLocation();
}

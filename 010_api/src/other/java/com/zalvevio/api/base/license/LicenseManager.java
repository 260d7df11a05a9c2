package com.zalvevio.api.base.license;

/**
 * Access methods for licensing.
 */
public interface LicenseManager {

    /**
     * Checks if the license can check out the given feature.
     */
    public boolean checkFeature(String featureName);

    /**
     * True if there are limitations that need to be checked.
     */
    boolean isLimited();

    /**
     * Checks that the license can be used with the given plugin class.
     *
     * @return True if the plugin is enabled by the current license.
     */
    boolean checkPluginClass(Class pluginClass);

    /**
     * @return Return True if the current license is an evaluation license.
     */
    boolean isEvaluation();

    /**
     * Get the path to the plugin license dir.
     *
     * @return The base dir to use for plugin licenses.
     */
    String getPluginLicenseDir();
}

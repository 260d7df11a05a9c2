package com.zalvevio.api.base.license;

/**
 * Defines that a plugin requires a license
 *
 */
public interface LicensablePlugin {

    /**
     * @return <b>true</b> if the plugin requires a license, <b>false</b> for a free plugin.
     */
    public boolean requiresLicense();


    /**
     * @return The feature number needed.
     */
    public long getLicenseFeatureId();

    /**
     * @return A readable name to describe featureId.
     */
    public String getLicenseFeatureName();

    /**
     * Should return text containing the End-User-Licence-Agreement, EULA text that needs to be accepted by the user when
     * installing the plugin.
     * If no EULA text is needed, return an empty string "".
     * The String should just be the raw text - it will be formatted by the UI module.
     *
     * @return A String (non-null) containing the EULA text
     */
    public String getEulaText();

    /**
     * @return Major version number.
     */
    public int getMajorVersion();

    /**
     * @return Minor version number.
     */
    public int getMinorVersion();

    /**
     * @return The name of the plugin.
     */
    public String getName();

    /**
     * @return The description of the plugin.
     */
    public String getDescription();

}

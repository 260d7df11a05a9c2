package com.zalvevio.api.base.license;

/**
 * Contract for plugins whose use can depend on a license. Implementations must keep
 * isEvaluationAvailable and getEvaluationDays consistent, with -1 days whenever no evaluation is
 * offered. The feature id must be unique across plugins. The version pair defines which contract
 * clients can rely on.
 */
public interface LicensablePlugin {

	/**
	 * Return true if the plugin requires a license to
	 * open or be used.
	 *
	 * @return true if the plugin requires a particular license
	 */
	public boolean requiresLicense();

	/**
	 * Get the id number for the license functionality of the plugin.
	 * No other plugins must use this one.
	 *
	 * @return the feature number.
	 */
	public long getLicenseFeatureId();

	/**
	 * Get the name of the functionality the plugin provides.
	 *
	 * @return the name of the feature
	 */
	public String getLicenseFeatureName();

	/**
	 * Get an eula text for the plugin
	 *
	 * @return the eula text
	 */
	public String getEulaText();

	/**
	 * Returns the major version of this plugin. Clients may depend on the
	 * contract of a given (major,minor) pair and later.
	 *
	 * @return the major version number (zero or greater)
	 */
	public int getMajorVersion();

	/**
	 * Returns the minor version of this plugin. Clients may depend on the
	 * contract of a given (major,minor) pair and later.
	 *
	 * @return the minor version number (zero or greater)
	 */
	public int getMinorVersion();

	/**
	 * Returns a localized human-readable name for this algorithm to be used in
	 * GUI components. This name should be able to distinguish this algorithm
	 * from other algorithms. The name should also be a valid folder name.
	 *
	 * @return The localized name for this algorithm.
	 */
	public String getName();

	/**
	 * Returns a localized human-readable description for this algorithm to be
	 * used in GUI components. The description should also function as a tool
	 * tip.
	 *
	 * @return the localized algorithm description
	 */
	public String getDescription();

	/**
	 * Returns true if an evaluation of this algorithm is available.
	 *
	 * @return true if an evaluation of this algorithm is available
	 */
	public boolean isEvaluationAvailable();

	/**
	 * Returns the number of evaluation days for this algorithm. If
	 * <code>isEvaluationAvailable()</code> returns <code>false</code>, this
	 * method must return -1.
	 *
	 * @return the number of evaluation days
	 * @see #isEvaluationAvailable()
	 */
	public int getEvaluationDays();
}

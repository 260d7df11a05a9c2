/*
 * Contract for a license wizard dialog that can be shown and reports its feature or plugin,
 * version, EULA and error cause.
 */
package com.zalvevio.framework.license.wizard;

import com.zalvevio.api.base.license.LicensablePlugin;

public interface LicenseWizardDialog {

	int showWizard();

	boolean isPlugin();

	String getFeatureName();

	int getMajorVersion();

	int getMinorVersion();

	String getEula();

	LicensablePlugin getPlugin();

	LicenseErrorCause getErrorCause();

	boolean hasError();
}

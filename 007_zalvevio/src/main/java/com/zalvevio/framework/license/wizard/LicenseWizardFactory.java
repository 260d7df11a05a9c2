/*
 * Creates license wizard dialogs owned by a Frame or a Dialog, for either a named feature with a
 * version or a plugin. The implementation is loaded by reflection, and any failure is logged and
 * yields null.
 */
package com.zalvevio.framework.license.wizard;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.logging.ClcLogger;

import java.awt.Dialog;
import java.awt.Frame;
import java.lang.reflect.Constructor;

public interface LicenseWizardFactory {

	/**
	 * As an interface field this is implicitly static and final, so it is set once, while each
	 * direct getInstance call builds a new factory.
	 */
	LicenseWizardFactory INSTANCE = getInstance();

	LicenseWizardDialog createLicenseDialog(Frame frame, String featureName, int major, int minor, boolean modal);

	LicenseWizardDialog createLicenseDialog(Frame frame, LicensablePlugin plugin, boolean modal);

	LicenseWizardDialog createLicenseDialog(Frame frame, LicensablePlugin plugin, boolean modal, LicenseErrorCause licenseErrorCause);

	LicenseWizardDialog createLicenseDialog(Dialog dialog, String featureName, int major, int minor, boolean modal);

	LicenseWizardDialog createLicenseDialog(Dialog dialog, LicensablePlugin plugin, boolean modal);

	static LicenseWizardFactory getInstance() {
		try {
			final Class<?> clazz = Class.forName("com.zalvevio.framework.license.LicenseWizardFactoryImpl");
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			// Opens the constructor even if it is non-public, then closes it again after the
			// instance is built.
			constructor.setAccessible(true);
			LicenseWizardFactory factory = (LicenseWizardFactory) constructor.newInstance();
			constructor.setAccessible(false);
			return factory;
		} catch (Exception e) {
			ClcLogger.getLogger(ClcLogger.Core, LicenseWizardFactory.class).error("Could not initialize LicenseWizardFactoryImpl: ", e);
		}
		return null;
	}

}

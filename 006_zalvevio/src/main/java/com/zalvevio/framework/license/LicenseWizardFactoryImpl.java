/*
 * Creates license wizard dialogs by constructing LicenseWizard, with overloads for a Frame or
 * Dialog owner and for a feature given either by name plus major and minor version or by a
 * LicensablePlugin. Each method passes its arguments straight to the matching LicenseWizard
 * constructor, and the canCancel flag decides whether the wizard may be cancelled.
 */
package com.zalvevio.framework.license;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.framework.license.wizard.LicenseErrorCause;
import com.zalvevio.framework.license.wizard.LicenseWizard;
import com.zalvevio.framework.license.wizard.LicenseWizardDialog;
import com.zalvevio.framework.license.wizard.LicenseWizardFactory;

import java.awt.Dialog;
import java.awt.Frame;

class LicenseWizardFactoryImpl implements LicenseWizardFactory {
    @Override
    public LicenseWizardDialog createLicenseDialog(final Frame owner, final String featureName, final int majorVersion, final int minorVersion, final boolean canCancel) {
        return new LicenseWizard(owner, featureName, majorVersion, minorVersion, canCancel);
    }

    @Override
    public LicenseWizardDialog createLicenseDialog(final Frame owner, final LicensablePlugin plugin, final boolean canCancel) {
        return new LicenseWizard(owner, plugin, canCancel);
    }

    /**
     * The same as the Frame and plugin overload, but it also hands a LicenseErrorCause to the
     * wizard.
     */
    public LicenseWizardDialog createLicenseDialog(final Frame owner, final LicensablePlugin plugin, final boolean canCancel, final LicenseErrorCause cause) {
        return new LicenseWizard(owner, plugin, canCancel, cause);
    }

    @Override
    public LicenseWizardDialog createLicenseDialog(final Dialog owner, final String featureName, final int majorVersion, final int minorVersion, final boolean canCancel) {
        return new LicenseWizard(owner, featureName, majorVersion, minorVersion, canCancel);
    }

    @Override
    public LicenseWizardDialog createLicenseDialog(final Dialog owner, final LicensablePlugin plugin, final boolean canCancel) {
        return new LicenseWizard(owner, plugin, canCancel);
    }
}

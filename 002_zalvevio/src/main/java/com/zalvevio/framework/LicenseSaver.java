package com.zalvevio.framework;

import com.zalvevio.baseimplementation.license.LicenseManager2;

/**
 * Replaces the feature's installed license with the downloaded one, saved as "<feature>.lic".
 */
class LicenseSaver implements ThrowingTask {

    final DownloadStatusStep step;

    LicenseSaver(DownloadStatusStep step) {
        this.step = step;
    }

    public void perform() throws Exception {
        LicenseManager2.getInstance().removeLicense(step.wizard.getFeatureName());
        step.wizard.licenseManager.saveLicenseFile(step.licenseResponse.getLicenseFileContents(),
        		step.wizard.getFeatureName() + ".lic");
    }
}

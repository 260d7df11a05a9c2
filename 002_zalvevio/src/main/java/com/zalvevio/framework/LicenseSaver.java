/*
 * Saves the downloaded license as a task: removes the feature's existing license files, then
 * writes the step's license contents to the feature name plus ".lic".
 */
package com.zalvevio.framework;

import com.zalvevio.baseimplementation.license.LmxCenter;

class LicenseSaver implements ThrowingTask {

    final DownloadStatusStep step;

    LicenseSaver(DownloadStatusStep step) {
        this.step = step;
    }

    public void perform() throws Exception {
        LmxCenter.getInstance().removeFilesWithFeature(step.wizard.getFeatureName());
        step.wizard.licenseManager.saveFeatureToFile(step.licenseResponse.getLicenseFileContents(),
        		step.wizard.getFeatureName() + ".lic");
    }
}

/*
 * Adapts an Activity to the ProgressCallback interface so that code reporting progress can drive
 * it; each value is forwarded unchanged to the wrapped activity.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

import com.zalvevio.api.base.process.Activity;

public class ActivityAsProgressCallback implements ProgressCallback{

    private final Activity currentActivity;

    public ActivityAsProgressCallback(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }


    @Override
    public void setProgress(double progress) {
        currentActivity.setProgress(progress);
    }
}

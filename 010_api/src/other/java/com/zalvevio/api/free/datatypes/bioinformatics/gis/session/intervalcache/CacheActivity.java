/*
 * Activity whose progress and current-activity updates each call stateChanged, which forwards the
 * change to the parent. The children it creates are CacheActivity as well, so every change keeps
 * being reported up the chain.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session.intervalcache;

import com.zalvevio.api.base.process.AbstractActivity;
import com.zalvevio.api.base.process.Activity;

class CacheActivity extends AbstractActivity {

    CacheActivity(Activity parent) {
        super(parent);
    }

    @Override
    synchronized public void setProgress(double progress) {
        super.setProgress(progress);
        stateChanged();
    }

    @Override
    public void setCurrentActivity(String currentActivity) {
        super.setCurrentActivity(currentActivity);
        stateChanged();
    }

    protected void stateChanged() {
        ((CacheActivity) getParent()).stateChanged();
    }

    @Override
    protected Activity createChildActivity() {
        // Keeps each child a CacheActivity, which the cast in stateChanged relies on.
        return new CacheActivity(this);
    }

}

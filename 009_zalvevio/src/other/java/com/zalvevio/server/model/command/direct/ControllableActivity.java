/*
 * Relays progress and status from a tree of activities to one DirectControllable. Only the root is
 * built with the controllable and holds it, while children from createChildActivity keep a null
 * one. A progress or activity change on any node climbs through its ControllableActivity parents,
 * and the root then reports its own values.
 */
package com.zalvevio.server.model.command.direct;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.process.AbstractActivity;
import com.zalvevio.api.base.process.Activity;

public class ControllableActivity extends AbstractActivity {

    private DirectControllable controllable;

    public ControllableActivity(DirectControllable controllable) {
        this.controllable = controllable;
    }

    public ControllableActivity(Activity parent) {
        super(parent);
    }

    protected Activity createChildActivity() {
        return new ControllableActivity(this);
    }

    @Override
    public synchronized void setProgress(double progress) {
        super.setProgress(progress);
        propagateStatus();
    }

    // Only the root activity reports to the controllable; children forward to a controllable parent
    private void propagateStatus() {
        final Activity parent = getParent();
        if (parent == null) {
            if (controllable == null) {
                return;
            }
            // Truncates the fraction to a whole percent, so 0.427 is reported as 42.
            this.controllable.onProgress((int) (getProgress() * 100));
            this.controllable.onStatusDescription(getCurrentActivity());
        }else if (parent instanceof ControllableActivity)
        {
            ((ControllableActivity) parent).propagateStatus();
        }
    }

    @Override
    public void setCurrentActivity(String currentActivity) {
        super.setCurrentActivity(currentActivity);
        propagateStatus();
    }

    @Override
    public boolean shouldStop() {
        // Children hold no controllable, so they use the inherited stop check instead.
        if (controllable == null) {
            return super.shouldStop();
        }
        return controllable.getShouldStop();
    }
}

/*
 * Child activities created through createChildActivity are ControllableActivity instances without
 * a control, so an update at any depth climbs parent links to the root. Only the root reports to
 * its DirectControllable.
 */
package com.zalvevio.server.model.command.direct;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.process.AbstractActivity;
import com.zalvevio.api.base.process.Activity;

/*
 * Activity that reports progress and status changes of itself and its
 * child activities to a DirectControllable, and asks it whether to stop.
 */
public class ControllableActivity extends AbstractActivity {
    /**
     * Set only by the root constructor; children keep it null.
     */
    private DirectControllable control;


    public ControllableActivity(DirectControllable control) {
        super();
        this.control = control;
    }

    public ControllableActivity(Activity activity) {
        super(activity);
    }

    /**
     * Keeps every child controllable, so that notifyControl can walk through each level of
     * parents.
     */
    protected Activity createChildActivity() {
        return new ControllableActivity(this);
    }

    @Override
    public synchronized void setProgress(double p) {
        super.setProgress(p);
        notifyControl();
    }

    /**
     * Parents that are not ControllableActivity end the walk silently, and a root without a
     * control reports nothing.
     */
    private void notifyControl() {
        Activity parent = getParent();
        if (parent == null) {
            if (control != null) {
                // Progress is a fraction scaled to a whole percent; for example, 0.456 becomes 45,
                // because the cast cuts off the decimals.
                control.onProgress((int)(getProgress() * 100));
                control.onStatusDescription(getCurrentActivity());
            }
        } else {
            if (parent instanceof ControllableActivity) {
                ControllableActivity contAct = (ControllableActivity)parent;
                contAct.notifyControl();
            }
        }

    }

    @Override
    public void setCurrentActivity(String currentActivity) {
        super.setCurrentActivity(currentActivity);
        notifyControl();
    }

    /**
     * Only a root that has a control asks it whether to stop; children use the inherited
     * shouldStop.
     */
    @Override
    public boolean shouldStop() {
        if (control == null) {
            return super.shouldStop();
        }
        return control.getShouldStop();
    }

}

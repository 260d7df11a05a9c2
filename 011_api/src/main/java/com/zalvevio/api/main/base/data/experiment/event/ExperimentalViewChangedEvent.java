package com.zalvevio.api.main.base.data.experiment.event;

import com.zalvevio.api.main.base.data.experiment.Experimental;

/**
 * An event that signals that the experiment has changed the view of objects.
 * Components listening for this event might want to repaint.
 */
public class ExperimentalViewChangedEvent extends ExperimentalEvent {
    /**
     * Merges with other view-changed events of the same experiment through the inherited
     * exact-class join.
     */
    public ExperimentalViewChangedEvent(Experimental source) {
        super(source);
    }
}

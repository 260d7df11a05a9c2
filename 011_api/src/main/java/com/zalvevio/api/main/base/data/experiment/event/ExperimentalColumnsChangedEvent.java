/*
 * Adds nothing to ExperimentalEvent, so it joins by exact runtime class and by experiment.
 */
package com.zalvevio.api.main.base.data.experiment.event;

import com.zalvevio.api.main.base.data.experiment.Experimental;

public class ExperimentalColumnsChangedEvent extends ExperimentalEvent {

    public ExperimentalColumnsChangedEvent(Experimental source) {
        super(source);
    }
}

/*
 * Base for events whose source is an Experimental. getExperiment asks that source for its
 * Experiment on every call rather than storing it. join succeeds only for an event of exactly the
 * same runtime class, with subclasses excluded, whose source yields the same Experiment instance.
 */
package com.zalvevio.api.main.base.data.experiment.event;

import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.Experimental;

public abstract class ExperimentalEvent extends AbstractObjectEvent {
    public ExperimentalEvent(Experimental source) {
        super(source);
    }

    public final Experiment getExperiment() {
        return ((Experimental) getObject()).getExperiment();
    }

    @Override
    public boolean join(ObjectEvent otherEvent) {
        if (getClass() != otherEvent.getClass()) {
            return false;
        }
        return getExperiment() == ((ExperimentalEvent)otherEvent).getExperiment();
    }
}

/*
 * Event raised from a HeatMapSource that carries an extra key object in a public field. Its join
 * always returns false, so two such events are never treated as one.
 */
package com.zalvevio.api.main.base.data.experiment.event;

import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapSource;

public final class HeatMapsChangedEvent extends AbstractObjectEvent {
    public final Object key;

    public HeatMapsChangedEvent(HeatMapSource source, Object key) {
        super(source);

        this.key = key;
    }

    @Override
    public boolean join(ObjectEvent otherEvent) {
        return false;
    }
}

/*
 * Column event that also names the changed column by its ColumnKey. Its join replaces the
 * experiment-only rule inherited from ExperimentalEvent: two events join only when the other is
 * this type or a subclass, both resolve to the same Experiment instance, and both carry the
 * identical key object, compared by reference.
 */
package com.zalvevio.api.main.base.data.experiment.event;

import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.main.base.data.experiment.ColumnKey;
import com.zalvevio.api.main.base.data.experiment.Experimental;

public class ExperimentalColumnDataChangedEvent extends ExperimentalColumnsChangedEvent {
    private final ColumnKey<?> columnKey;

    public ExperimentalColumnDataChangedEvent(Experimental experimental, ColumnKey<?> columnKey) {
        super(experimental);

        this.columnKey = columnKey;
    }

    public ColumnKey<?> getColumnKey() {
        return columnKey;
    }

    @Override
    public boolean join(ObjectEvent otherEvent) {
        if (otherEvent instanceof ExperimentalColumnDataChangedEvent) {
            ExperimentalColumnDataChangedEvent other = (ExperimentalColumnDataChangedEvent) otherEvent;
            return getExperiment() == other.getExperiment() && columnKey == other.columnKey;
        }
        return false;
    }
}

/*
 * A concrete AbstractActivity whose child activities are further ProgressMeasurer instances, each
 * built with this one as parent.
 */
package com.zalvevio.api.base.process;

public final class ProgressMeasurer extends AbstractActivity {

    private ProgressMeasurer(ProgressMeasurer parent) {
        super(parent);
    }

    public ProgressMeasurer() {
    }

    protected Activity createChildActivity() {
        return new ProgressMeasurer(this);
    }
}

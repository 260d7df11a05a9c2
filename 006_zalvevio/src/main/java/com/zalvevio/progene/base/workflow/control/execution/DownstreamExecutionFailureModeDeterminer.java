/*
 * Maps a dependency pair to a downstream failure mode by asking the connection-based iterate-unit
 * finder for the top-down groupings that end at that pair; when such groupings exist the result is
 * PROCEED, and the two methods differ only in how they treat nested or missing groupings.
 */
package com.zalvevio.progene.base.workflow.control.execution;

class DownstreamExecutionFailureModeDeterminer {

    private final ConnectionBasedIterateUnitFinder connectionBasedIterateUnitFinder;

    public DownstreamExecutionFailureModeDeterminer(
            ConnectionBasedIterateUnitFinder connectionBasedIterateUnitFinder) {

        this.connectionBasedIterateUnitFinder = connectionBasedIterateUnitFinder;
    }

    public DownstreamExecutionFailureMode getDownstreamExecutionFailureMode(DependencyPair dependencyPair) {
        ConnectionBasedIterateUnitFinder.TopDownGroupingDefinitions topDownGroupings =
                connectionBasedIterateUnitFinder.getTopDownGroupingsEndingAt(dependencyPair);
        if (topDownGroupings != null) {
            return DownstreamExecutionFailureMode.PROCEED;
        } else {
            // No grouping ends at this pair, so the mode falls back to the enum's default.
            return DownstreamExecutionFailureMode.getDefault();
        }
    }

    /**
     * Returns PROCEED only when groupings end here and are not nested; both a nested grouping and
     * no grouping at all give null, so callers must handle null rather than expect a default mode.
     */
    public DownstreamExecutionFailureMode getDownstreamExecutionFailureModeOnlyTopLevel(DependencyPair dependencyPair) {
        ConnectionBasedIterateUnitFinder.TopDownGroupingDefinitions topDownGroupings =
                connectionBasedIterateUnitFinder.getTopDownGroupingsEndingAt(dependencyPair);
        if (topDownGroupings != null) {
            if (!topDownGroupings.isNested()) {
                return DownstreamExecutionFailureMode.PROCEED;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

}

/*
 * Upstream-origin input that wraps an input forwarded from another InputAndOrigin: the payload
 * and, by default, the explicit iterate-unit definition are taken from that input, while
 * dependency pair, upstream execution and groupings are supplied by the caller. The forwarded
 * input stays reachable through getFromUpstream.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;

import java.util.Set;

class InputAndForwardedUpstreamOrigin<T> extends InputAndUpstreamOrigin<T> {

    private final InputAndOrigin<T> fromUpstream;

    public InputAndForwardedUpstreamOrigin(InputAndOrigin<T> fromUpstream,
                                           DependencyPair dependencyPair, SubWorkflowExecution upstreamExecution,
                                           Set<IterateUnitGroupingDefinition> allIterateUnitGroupings) {
        this(fromUpstream, fromUpstream.getExplicitIterateUnitDefinition(), dependencyPair, upstreamExecution,
                allIterateUnitGroupings);
    }

    /**
     * Private so only the public constructor and withExplicitIterateUnitDefinition decide the
     * definition; the payload always comes from fromUpstream.
     */
    private InputAndForwardedUpstreamOrigin(InputAndOrigin<T> fromUpstream,
                                            PredeterminedIterateUnitDefinition explicitIterateUnitDefinition, DependencyPair dependencyPair,
                                            SubWorkflowExecution upstreamExecution,
                                            Set<IterateUnitGroupingDefinition> allIterateUnitGroupings) {

        super(fromUpstream.getInput(), explicitIterateUnitDefinition, dependencyPair, upstreamExecution,
                allIterateUnitGroupings);

        this.fromUpstream = fromUpstream;
    }

    public InputAndOrigin<T> getFromUpstream() {
        return fromUpstream;
    }

    /**
     * Builds a new instance with the same forwarded input and upstream data but the new
     * definition; fromUpstream itself keeps its old definition.
     */
    public InputAndForwardedUpstreamOrigin<T> withExplicitIterateUnitDefinition(
            PredeterminedIterateUnitDefinition newIterateUnitDefinition) {

        return new InputAndForwardedUpstreamOrigin<T>(fromUpstream, newIterateUnitDefinition,
                getDependencyPair(), getUpstreamExecution(), getAllIterateUnitGroupings());
    }

}

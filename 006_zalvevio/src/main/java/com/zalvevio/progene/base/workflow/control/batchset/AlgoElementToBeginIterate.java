/*
 * Records a connection from an upstream algorithm element's output to an iterate begin controller.
 * It carries the upstream production of iterate units and a predetermined unit definition
 * alongside the connection. The connection is named after the upstream producer element.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementConnectionSource;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.UpstreamIterateUnitProduction;

class AlgoElementToBeginIterate extends ConnectionToBeginIterate<OutputElementConnectionSource> {

    private final UpstreamIterateUnitProduction upstreamProduction;

    private final PredeterminedIterateUnitDefinitionImpl predetermined;

    public AlgoElementToBeginIterate(OutputElementConnectionSource source, OriginalBeginControlConnectionTarget target,
                                     UpstreamIterateUnitProduction upstreamProduction, PredeterminedIterateUnitDefinitionImpl predetermined) {
        super(source, target);
        // This check runs before any field is set, so a production without a producer element
        // never yields an instance. That guarantee lets getSourceName call getName on the producer
        // without a null check.
        WorkflowElement upstreamElement = upstreamProduction.getProducerElement();
        if (upstreamElement == null) {
            throw new IllegalArgumentException("The upstream-element must be set");
        }
        this.upstreamProduction = upstreamProduction;
        // Unlike the upstream production, the predetermined definition is stored without any
        // check.
        this.predetermined = predetermined;
    }

    public UpstreamIterateUnitProduction getUpstreamProduction() {
        return upstreamProduction;
    }

    @Override
    public String getSourceName() {
        return upstreamProduction.getProducerElement().getName();
    }

    public PredeterminedIterateUnitDefinitionImpl getPredetermined() {
        return predetermined;
    }

}

package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

import java.util.List;

/**
 * A sub-workflow seen as a node of the control graph; it can also expand an output entry into
 * further nodes.
 */
interface WorkflowControlNode extends SubWorkflowResolver {

    String getName();

    SubWorkflow getSubWorkflow();

    int[] getChannelIndices();

    /**
     * Gets elements of the workflow matching a certain type
     */
    <I extends WorkflowMarker> List<I> getElementsOfType(Class<I> type);

    /**
     * Gets connections of the workflow matching a certain type
     */
    <I extends WorkflowMarker> List<I> getConnectionsOfType(Class<I> type);

}

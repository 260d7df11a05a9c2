/*
 * Describes one execution of a sub-workflow: its unique id, the sub-workflow, group sizes and
 * control execution infos filtered by class, plus the upstream execution lookup it inherits.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

import java.util.List;

interface SubWorkflowExecution extends UpstreamExecutionLookup {

    public String getUniqueId();

    public SubWorkflow getSubWorkflow();

    public int[] getGroupSizes();

    <I extends ControlExecutionInfo> List<I> getControlExecutionInfos(Class<I> infoClass);

    <I extends ControlExecutionInfo> List<I> getControlExecutionInfoOrNulls(Class<I> infoClass);

}

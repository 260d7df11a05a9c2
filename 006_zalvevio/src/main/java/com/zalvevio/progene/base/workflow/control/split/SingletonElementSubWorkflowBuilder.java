/*
 * Builds a sub-workflow holding a single workflow node. The constructor passes the shared settings
 * to SubWorkflowBuilder and sets the element nodes to one CompositeWorkflowElementNode wrapping
 * that node.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;

import java.util.Collections;

class SingletonElementSubWorkflowBuilder extends SubWorkflowBuilder {

  /**
   * Kept alongside the element nodes so isFor can compare against it.
   */
  private final WorkflowGraph.WorkflowNode singletonNode;

  public SingletonElementSubWorkflowBuilder(SubWorkflowKey owner,
                                            String workflowBuildId,
                                            double version,
                                            SubWorkflowSplitterEnvironment environment,
                                            OriginalInputRankProvider originalInputRankProvider,
                                            ExecutionNumberProvider executionNumberProvider,
                                            SubWorkflowSplitterSettings settings,
                                            WorkflowGraph.WorkflowNode singletonNode) {
    super(owner, workflowBuildId, version, environment, originalInputRankProvider, executionNumberProvider, settings);
    this.singletonNode = singletonNode;
    setElementNodes(Collections.<CompositeWorkflowGraph.CompositeWorkflowElementNode>singleton(
            new CompositeWorkflowGraph.CompositeWorkflowElementNode(singletonNode)));
  }

  /**
   * Matches by equals on the node given at construction, so callers can find the builder created
   * for a node.
   */
  public boolean isFor(WorkflowGraph.WorkflowNode node) {
    return singletonNode.equals(node);
  }


}

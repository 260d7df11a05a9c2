/*
 * Makes a separate copy of a workflow's bean graph so that the copy can run without sharing
 * element or connection objects with the original. Elements are cloned first into a map from
 * original instance to clone. Then each connection is copied and its source and target are pointed
 * at the matching clones. The workflow passed in must be a BaseWorkflow, or the first cast throws.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clientserver.services.serialization.BeanCloner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class SubWorkflowCopier {

  public static BaseWorkflow copyForSafeConcurrentExecution(Workflow workflow) {
    WorkflowBean workflowBean = ((BaseWorkflow) workflow).getWorkflowBean();
    // Copies the top-level bean; its element and connection collections are replaced right after.
    WorkflowBean clonedWorkflowBean = new WorkflowBean(workflowBean);
    // Keyed by original element, so the lookups below depend on WorkflowElementBean's equals and
    // hashCode.
    Map<WorkflowElementBean, WorkflowElementBean> clonedElements = cloneElementMap(workflowBean.getWorkflowElements());
    // The values come from a HashMap, so element order in the copy follows the map and not the
    // original collection.
    clonedWorkflowBean.setWorkflowElements(clonedElements.values());
    Collection<WorkflowConnectionBean> workflowConnections = workflowBean.getWorkflowConnections();
    Collection<WorkflowConnectionBean> clonedWorkflowConnections = new ArrayList<WorkflowConnectionBean>(workflowConnections.size());
    for (WorkflowConnectionBean workflowConnection : workflowConnections) {
      WorkflowConnectionBean clonedConnection = new WorkflowConnectionBean(workflowConnection);
      WorkflowElementBean unlinkedSource = workflowConnection.getSource();
      WorkflowElementBean relinkedSource = clonedElements.get(unlinkedSource);
      // An endpoint not found among the cloned elements is left as the connection copy constructor
      // set it.
      if (relinkedSource != null) {
        clonedConnection.setSource(relinkedSource);
      }
      WorkflowElementBean unlinkedTarget = workflowConnection.getTarget();
      WorkflowElementBean relinkedTarget = clonedElements.get(unlinkedTarget);
      if (relinkedTarget != null) {
        clonedConnection.setTarget(relinkedTarget);
      }
      clonedWorkflowConnections.add(clonedConnection);
    }
    clonedWorkflowBean.setWorkflowConnections(clonedWorkflowConnections);
    return new BaseWorkflow(clonedWorkflowBean);
  }

  private static Map<WorkflowElementBean, WorkflowElementBean> cloneElementMap(Collection<WorkflowElementBean> workflowElements) {
    final Map<WorkflowElementBean, WorkflowElementBean> result = new HashMap<WorkflowElementBean, WorkflowElementBean>();
    for (WorkflowElementBean element: workflowElements) {
      WorkflowElementBean clone = cloneElement(element);
      result.put(element, clone);
    }
    return result;
  }

  private static WorkflowElementBean cloneElement(WorkflowElementBean original) {
    // The clone comes from BeanCloner, so each element instance in the copy is separate from its
    // original.
    final WorkflowElementBean clone = BeanCloner.beanClone(original);
    return clone;
  }
}

package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.empty.ControlSubWorkflowEmptyJobContext;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputProvider;
import com.zalvevio.api.clc.base.workflow.persistence.DefaultWorkflowPersistenceInvoker;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResult;

import java.util.Collection;

/**
 * Context used at the execution of a workflow marked with controls.
 *
 * @param <T> the type of the objects passed as inputs and outputs of the workflow.
 */
public interface ControlWorkflowJobContext<T>
{
  /**
   * Provider that can retrieve all the inputs of this workflow.
   *
   * @return the input provider of the workflow.
   */
  WorkflowInputProvider<T> getInputProvider();

  /**
   * Asks for a name for the iterate unit.
   *
   * @param batchUnit the unit for which a name is needed.
   * @return a name for the batch unit of input.
   */
  String getIterateUnitName(T batchUnit);

  /**
   * The cross outputs associated with this connection.
   *
   * @param crossElementId identifies the element from which the CrossOutput is defined.
   * @param outputElement  the element containing the cross output.
   * @return the cross outputs.
   */
  Collection<T> getCrossOutputs(String crossElementId, CrossSubWorkflowOutputElement outputElement);

  ApplicationContext getApplicationContext();

  /**
   * Loader used to obtain input and output objects of type T.
   */
  ClcObjectLoader<T> getObjectLoader();

  AlgoParametersAccessor getAlgoParametersAccessor();

  Activity getActivity();

  /**
   * Builds the job for one controlled sub-workflow. Any failure reaches the caller as a plain
   * Exception.
   */
  SimpleWorkflowJob createWorkflowJob(Workflow subWorkflow, String subWorkflowCounter, ControlSubWorkflowJobContext<T> context) throws Exception;

  void onEmptyJob(String iterateName, ControlSubWorkflowEmptyJobContext<T> context);

  WorkflowRewriteResult getWorkflowRewriteResult();

  /**
   * By default this returns the shared default invoker; override it to supply another one.
   */
  default WorkflowPersistenceInvoker getPersistenceInvoker()
  {
    return DefaultWorkflowPersistenceInvoker.DEFAULT_INSTANCE;
  }

  /**
   * By default this returns the sub-workflow unchanged. Implementations may return a different
   * workflow, so callers must continue with the returned one, not the argument.
   */
  default Workflow postProcessSubWorkflow(Workflow unPostProcessedSimpleWorkflow)
  {
    return unPostProcessedSimpleWorkflow;
  }
}

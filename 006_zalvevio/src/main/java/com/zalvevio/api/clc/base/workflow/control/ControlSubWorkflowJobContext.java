package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;

import java.util.Collection;

/**
 * Context of the execution of a control marked workflow (or controlled sub-workflow)
 * where the job of the sub-workflow should be created according to the
 * ControlWorkflowJobContext.createWorkflowJob interface.
 *
 * @param <T> @see ControlWorkflowJobContext
 */
public interface ControlSubWorkflowJobContext<T>
{
  /**
   * Input provider of the inputs on the controlled sub-workflow.
   *
   * @return the input provider.
   */
  ControlWorkflowInputProvider<T> getInputProvider();

  /**
   * The output path function of the enclosing job.
   *
   * @return the output path function.
   */
  WorkflowOutputPathFunction getOutputPathFunction();

  /**
   * The activity in which this sub-workflow executes.
   *
   * @return the activity.
   */
  Activity getActivity();

  /**
   * Same as {@link ControlWorkflowJobContext#getAlgoParametersAccessor()} but will modify/populate the parameter from
   * the enclosing layer where relevant.
   *
   * @return the algo parameters populator for the sub-workflow job
   */
  ControlAlgoParametersPopulator getAlgoParametersPopulator();

  /**
   * Returns where the result metadata of this controlled sub-workflow, as defined by the enclosing scope (if any),
   * would come from.
   *
   * @return object to expose necessary metadata as constant stats from the controlled sub-workflow.
   */
  WorkflowResultConstantMetadataSource getResultMetadataSourceForThis();

  /**
   * Crossing output type of a fork point.
   *
   * @param fork an element that has inputs or first level control before/after.
   * @return the crossing output type, cross as normal or move or also
   * as normal.
   */
  CrossOutputType getCrossOutputType(WorkflowElement fork);

  /**
   * Connections of type CrossOutput where the crossing output is mapped to a simple output from the same
   * controlled sub-workflow execution.
   *
   * @return a collection of all mappings.
   */
  Collection<? extends CrossOutputToRealOutputMappingFromSame> getCrossToRealOutputMappingsFromThis();

  /**
   * Connections of type CrossOutput where the crossing output is mapped to a simple output from another controlled
   * sub-workflow execution.
   *
   * @return a collection of all mappings.
   */
  Collection<? extends CrossOutputToRealOutputMappingFromOtherLinkedToInput> getCrossToRealOutputMappingsFromOthers();
}

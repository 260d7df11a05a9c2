package com.zalvevio.api.clc.base.workflow.cloudobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateUnitsMode;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContributor;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.Collection;

/**
 * A contributor of workflow rewrites, specifically needed before execution to compute which cloud object
 * IDs are being handled for the various tool executions.
 */
public interface CloudObjectRewriteContributor extends WorkflowRewriteContributor
{
  /**
   * Has an empty body, so calling it performs no check at run time; it only marks code that relies
   * on cloud object rewrites being limited to inputs feeding simple iterations.
   */
  public static void assertOnlySupportedForInputsToSimpleIterations()
  {

  }

  /**
   * Additional stuff introduced in the rewrite that is relevant to collect data about.
   *
   * @return information that should be processed during job etc. creation.
   */
  CloudObjectRewriteResult getAdditionalRewriteResult();

  /**
   * Throws on the first connection that runs from an input straight into an iterate whose units
   * mode is METADATA. Any other source, target or mode passes, and so does a workflow with no
   * connections.
   */
  static void checkCloudObjectRewriteSupported(Workflow workflow, AlgoParametersAccessor accessor)
      throws CloudObjectRewriteException
  {
    assertOnlySupportedForInputsToSimpleIterations();

    // Inputs connected directly to an iterate that iterates by metadata are not supported
    final Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
    for (WorkflowConnection c : connections)
    {
      final WorkflowElement source = c.getSource();
      if (!WorkflowBaseTool.isInputAction(source))
        continue;

      final WorkflowElement target = c.getTarget();
      if (!WorkflowBaseTool.isIterateAction(target))
        continue;

      final AlgoParameters iterateAlgoParameters = accessor.getAlgoParameters(target);
      final IterateParameters iterateParameters = new IterateParameters(iterateAlgoParameters);
      final IterateUnitsMode iterateUnitsMode = iterateParameters.iterateUnitsMode.get();
      if (iterateUnitsMode != IterateUnitsMode.METADATA)
        continue;

      throw new CloudObjectRewriteException("Passing cloud object urls is not supported in workflows with controls");
    }
  }
}

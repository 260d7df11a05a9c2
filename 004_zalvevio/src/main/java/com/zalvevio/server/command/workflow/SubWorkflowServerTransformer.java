/*
 * Builds a server-side copy of a sub-workflow. The transforming workflow is serialized into an
 * InstalledWorkflowBean. Its elements, inputs and outputs are then matched by id to the original
 * bean, and either take over the original's external server command reference or have their
 * internal algo parameters turned into a newly looked-up command reference. Inputs and outputs
 * with internal parameters instead get server input or output element parameters. The edited copy
 * is wrapped in a BaseWorkflow.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.AlgoParameterBeanConverter;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.execution.AlgoLookup;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.InstalledWorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.server.command.ServerAlgoCommandTools;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.server.managers.ServerCommandManagerImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

class SubWorkflowServerTransformer {

  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, SubWorkflowServerTransformer.class);
  private final AlgoLookup algoLookup;

  public SubWorkflowServerTransformer(AlgoLookup algoLookup) {
    this.algoLookup = algoLookup;
  }

  public Workflow toServerWorkflow(WorkflowBean original, Workflow transformingWorkflow) {
    final WorkflowSerializer workflowSerializer = new WorkflowSerializer();
    // The steps below edit this serialized copy; external command references are taken from the
    // original elements.
    final InstalledWorkflowBean copiedWorkflowBean = workflowSerializer.serialize(transformingWorkflow);
    relinkElements(original, copiedWorkflowBean);
    relinkInputs(original, copiedWorkflowBean);
    relinkOutputs(original, copiedWorkflowBean);
    Workflow serverWorkflow = new BaseWorkflow(copiedWorkflowBean);
    return serverWorkflow;
  }

  private void relinkElements(WorkflowBean original, final WorkflowBean copiedWorkflowBean) {
    // Copied elements are matched to originals by id, so ids must agree between the two beans.
    Map<String, WorkflowElementBean> origById = indexById(original.getWorkflowElements());
    for (WorkflowElementBean element : copiedWorkflowBean.getWorkflowElements()) {
      relinkElement(element, origById);
    }
  }

  private void relinkInputs(WorkflowBean original, final WorkflowBean copiedWorkflowBean) {
    Map<String, WorkflowElementBean> origById = indexById(original.getWorkflowInputs());
    for (WorkflowElementBean element : copiedWorkflowBean.getWorkflowInputs()) {
      WorkflowElementBeanParameter parameters = element.getParameters();
      // Any parameters that are not external are cast to internal, so any other type throws
      // ClassCastException here.
      if (parameters instanceof WorkflowElementBeanParameterExternal) {
        relinkElement(element, origById);
      } else {
        // internal input parameters are replaced by server input element parameters
        element.setParameters(ServerAlgoCommandTools.createInputElementParameterExpectNoImports((WorkflowElementBeanParameterInternal) parameters, element.getId(), element.getName()));
      }
    }
  }

  private void relinkOutputs(WorkflowBean original, final WorkflowBean copiedWorkflowBean) {
    Map<String, WorkflowElementBean> origById = indexById(original.getWorkflowOutputs());
    for (WorkflowElementBean element : copiedWorkflowBean.getWorkflowOutputs()) {
      WorkflowElementBeanParameter parameters = element.getParameters();
      // Same split as for inputs: external parameters are relinked, and anything else must be
      // internal.
      if (parameters instanceof WorkflowElementBeanParameterExternal) {
        relinkElement(element, origById);
      } else {
        // internal output parameters are replaced by server output element parameters
        element.setParameters(ServerAlgoCommandTools.createOutputElementParameter((WorkflowElementBeanParameterInternal) parameters, element.getId(), element.getName()));
      }
    }
  }

  /**
   * Indexes the provided workflowElements by id.
   * 
   * @param workflowElements
   * @return A map containing the workflow elements
   */
  private static Map<String, WorkflowElementBean> indexById(Collection<WorkflowElementBean> workflowElements) {
    // With duplicate ids the later element replaces the earlier one in the index.
    HashMap<String, WorkflowElementBean> result = new HashMap<String, WorkflowElementBean>();
    for (WorkflowElementBean element : workflowElements) {
      result.put(element.getId(), element);
    }
    return result;
  }

  private void relinkElement(WorkflowElementBean element, Map<String, WorkflowElementBean> origById) {
    WorkflowElementBeanParameter parameters = element.getParameters();
    if (parameters instanceof WorkflowElementBeanParameterExternal) {
      relinkExternal(element, (WorkflowElementBeanParameterExternal) parameters, origById);
    } else if (parameters instanceof WorkflowElementBeanParameterInternal) {
      resolveInternal(element, (WorkflowElementBeanParameterInternal) parameters);
    } else {
      // Null parameters, or parameters of neither kind, stop the transformation.
      throw new IllegalStateException("No parameters on " + element);
    }
  }

  private static void relinkExternal(WorkflowElementBean ioElement, WorkflowElementBeanParameterExternal parameters, Map<String, WorkflowElementBean> origById) {
    ControlWorkflowAsserts.assertServerCommandReferenceSubclassLostInCopy();
    String id = ioElement.getId();
    WorkflowElementBean origData = origById.get(id);
    // A copied element with no original of the same id fails, and the message lists the ids that
    // do exist.
    if (origData == null) {
      throw new IllegalStateException("No original workflow element for " + id + ", has " + origById.keySet());
    }
    // Assumes the original element also has external parameters; otherwise this cast throws.
    ServerCommandReference commandRef = ((WorkflowElementBeanParameterExternal) origData.getParameters()).getWorkflowCommandReference();
    // The copy now holds the same reference object as the original element, so the id change below
    // is seen through both.
    parameters.setWorkflowCommandReference(commandRef);
    String ioCommandId = ioElement.getCommandId();
    String origCommandId = commandRef.getId();
    // E.g. an original reference id A and a copied element command id B give a reference id B;
    // equal ids leave it untouched.
    if (!origCommandId.equals(ioCommandId)) {
      // only update the id when the command ids differ
      commandRef.setId(ioCommandId);
    }
  }

  private void resolveInternal(WorkflowElementBean element, WorkflowElementBeanParameterInternal parameters) {
    final Map<String, Parameter<?>> internalAlgoParameters = parameters.getInternalAlgoParameters();
    // Stays null when the algo lookup or key collection fails; registration still goes ahead with
    // null keys.
    Collection<Key<?>> allKeys = null;
    final String ioCommandId = element.getCommandId();
    try {
      final Algo algo = algoLookup.getAlgo(ioCommandId);
      AlgoParameters param = new AlgoParameters();
      param.restoreFromMap(internalAlgoParameters);
      allKeys = Keys.getAllKeys(algo, param);
    } catch (Exception e) {
      logger.warn("Failed to look up algo for " + ioCommandId, e);
    }
    registerExternalCommand(element, internalAlgoParameters, allKeys);
  }

  /**
   * Package-visible and static, so other classes in this package can turn internal parameters into
   * a command reference without a transformer.
   */
  static void registerExternalCommand(WorkflowElementBean element, final Map<String, Parameter<?>> internalAlgoParameters, Collection<Key<?>> allKeys) {
    final String ioCommandId = element.getCommandId();
    ServerCommandReference commandRef;
    try {
      commandRef = ServerCommandManagerImpl.getInstance().getCommandReference(ioCommandId);
    } catch (CommandNotFoundException e) {
      logger.warn("Failed to look up command for " + ioCommandId, e);
      // With no such command the element keeps its internal parameters, and only a warning is
      // logged.
      return;
    }
    // Assumes the command takes algo parameters; any other parameter type throws
    // ClassCastException here.
    final ServerCommandAlgoParameters commandParameters = (ServerCommandAlgoParameters) commandRef.getCommandParameters();
    AlgoParameterBeanConverter algoParameterBeanConverter = new AlgoParameterBeanConverter();
    // The internal parameter map and the algo's keys are converted into the bean parameters stored
    // on the command reference.
    commandParameters.setAlgoBeanParameters(algoParameterBeanConverter.convertParameters(internalAlgoParameters, allKeys));
    WorkflowElementBeanParameterExternal epar = new WorkflowElementBeanParameterExternal();
    epar.setWorkflowCommandReference(commandRef);
    // Replacing the internal parameters makes the element an external server command from here on.
    element.setParameters(epar);
  }
}

/*
 * Shared base for sub-workflow builders that replaces control elements at the sub-workflow's edge
 * with connection endpoints. A connection leaving a begin control becomes a
 * BeginControlAsConnectionSource, and one entering an end control becomes an
 * OriginalEndControlConnectionTarget. Each endpoint carries control info read from the element's
 * type and algorithm parameters. Both kinds are cached per builder in maps keyed by the
 * connection, so equal keys reuse one endpoint and its identifier.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.CollectControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.InputOperationType;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.IterateControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.IterateFailureMode;
import com.zalvevio.api.clc.base.workflow.control.OutputOperationType;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithToChannel;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlAsConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalEndControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;
import com.zalvevio.progene.base.workflow.control.util.WorkflowElementQueries;

import java.util.HashMap;
import java.util.Map;

abstract class SubWorkflowBuilderBase {

  // normal field set by constructor
  protected final SubWorkflowKey owner;
  /**
   * Supplies the algorithm parameter accessor and warning receiver used while creating endpoints.
   */
  protected final SubWorkflowSplitterEnvironment environment;

  /**
   * Endpoints for begin controls. Identifiers are numbered from the size of this map, so removing
   * entries would let a later identifier repeat one already issued.
   */
  private final Map<ConnectionSourceWithToChannelKey, BeginControlAsConnectionSource> controlInputsUsedAsSources = new HashMap<>();
  /**
   * Same caching for end controls, with its own numbering.
   */
  private final Map<ConnectionTargetKey, EndControlAsConnectionTarget> controlOutputsUsedAsTargets = new HashMap<>();

  public SubWorkflowBuilderBase(SubWorkflowKey owner,
                                SubWorkflowSplitterEnvironment environment) {
    this.owner = owner;
    this.environment = environment;
  }

  /**
   * Only COLLECT end controls are supported; any other output operation throws
   * SubWorkflowBuilderException naming the end control type.
   */
  protected ControlWorkflowOutputInfo getControlOutputInfo(WorkflowElement element) {
    AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
    EndControlType endControlType = EndControlType.getEndControlType(element, algoParametersAccessor);
    OutputOperationType outputOperationType = endControlType.getOutputOperationType();
    switch (outputOperationType) {
      case COLLECT:
        return new CollectControlWorkflowOutputInfo();
      default:
        throw new SubWorkflowBuilderException("Need to implement support for " + endControlType);
    }
  }

  /**
   * Only ITERATE begin controls are supported. Their channel mode and failure mode come from the
   * element's algorithm parameters through IterateParameters, and any other input operation throws
   * SubWorkflowBuilderException.
   */
  protected ControlWorkflowInputInfo getControlInputInfo(WorkflowElement element) {
    BeginControlType beginControlType = BeginControlType.getBeginControlType(element);
    InputOperationType inputOperationType = beginControlType.getInputOperationType();
    switch (inputOperationType) {
      case ITERATE:
        IterateParameters p = new IterateParameters(getAlgoParameters(element));
        IterateChannelMode channelMode = p.getChannelMode();
        IterateFailureMode iterateFailureMode = p.failureMode.get();
        return new IterateControlWorkflowInputInfo(channelMode, iterateFailureMode);
      default:
        throw new SubWorkflowBuilderException("Need to implement support for " + beginControlType);
    }
  }

  protected AlgoParameters getAlgoParameters(WorkflowElement element) {
    AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
    AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(element);
    return algoParameters;
  }

  /**
   * Returns the cached source for the connection's key, or builds one the first time that key is
   * seen.
   */
  protected ConnectionSource getOrCreateControlInputAsSource(WorkflowConnection connection) {
    AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
    ConnectionSourceWithToChannelKey key = new ConnectionSourceWithToChannelKey(connection, algoParametersAccessor);
    WorkflowElement originalSource = connection.getSource();
    BeginControlAsConnectionSource inputAsSource = controlInputsUsedAsSources.get(key);
    // Control info is read only on a cache miss, so a begin control with an unsupported operation
    // throws only when first used.
    if (inputAsSource==null){
      // new control input as source
      ControlWorkflowInputInfo info = getControlInputInfo(originalSource);
      // Numbering starts at 1 because the size is read before the put: the first endpoint is
      // "control-input-as-source-1", the second "-2".
      String identifier = "control-input-as-source-" + (controlInputsUsedAsSources.size()+1);
      WarningReceiver warningReceiver = environment.getWarningReceiver();
      String originalFromChannelClassKey = SplitInternalUtils.getOriginalFromChannelClassKeyExpectBeginControl(connection, algoParametersAccessor, warningReceiver);
      WorkflowElement target = connection.getTarget();
      String originalToChannelClassKey;
      // When the target is an output element, the to-channel is marked irrelevant. Otherwise it is
      // read from the target's input reference, with a warning if the target is not a begin
      // control.
      if (WorkflowElementQueries.isOutputElement(target)) {
        originalToChannelClassKey = ConnectionSourceWithToChannel.ORIGINAL_TO_CHANNEL_NAME_IRRELEVANT;
      } else {
        originalToChannelClassKey = SplitInternalUtils.getOriginalToChannelClassKeyExpectBeginControl(connection, algoParametersAccessor, warningReceiver);
      }
      inputAsSource = new BeginControlAsConnectionSource(owner, identifier, originalSource, originalFromChannelClassKey, originalToChannelClassKey, info);
      controlInputsUsedAsSources.put(key, inputAsSource);
    }
    return inputAsSource;

  }

  protected ConnectionTarget getOrCreateControlOutputAsTarget(WorkflowConnection connection) {
    WorkflowElement originalTarget = connection.getTarget();
    // Unlike the source key, this key is built without the parameter accessor.
    ConnectionTargetKey key = new ConnectionTargetKey(connection);
    EndControlAsConnectionTarget outputAsTarget = controlOutputsUsedAsTargets.get(key);
    if (outputAsTarget==null){
      // new control output as target
      ControlWorkflowOutputInfo info = getControlOutputInfo(originalTarget);
      // Numbered like the sources but in a separate sequence, starting at
      // "control-output-as-target-1".
      String identifier = "control-output-as-target-" + (controlOutputsUsedAsTargets.size()+1);
      outputAsTarget =new OriginalEndControlConnectionTarget(owner, identifier, originalTarget, info);
      controlOutputsUsedAsTargets.put(key, outputAsTarget);
    }
    return outputAsTarget;
  }

  /**
   * Both helpers defer to the control type classes, so subclasses need no accessor to test an
   * element.
   */
  protected static boolean isBeginControl(WorkflowElement element) {
    return BeginControlType.isBeginControl(element);
  }

  protected static boolean isEndControl(WorkflowElement element) {
    return EndControlType.isEndControl(element);
  }

}

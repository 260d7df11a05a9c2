/*
 * Answers yes/no questions about workflow elements and connections: whether they are input or
 * output actions, a distribute set to act as a simple collect, externally set metadata, or allowed
 * upstream of or inside an iterate. Input, output and action-type checks delegate to
 * WorkflowBaseTool. Iterate rules come from lists in ControlWorkflowValidationRegistry, scanned in
 * order with the first matching definition winning. The connection-based variants take the class
 * key from the source element and the channel from the output reference, and treat a missing
 * output reference as not allowed.
 */
package com.zalvevio.progene.base.workflow.control.util;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.StaticAlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeParameters;
import com.zalvevio.api.clc.base.workflow.control.validate.ControlWorkflowValidationRegistry;
import com.zalvevio.api.clc.base.workflow.control.validate.InvalidIteratingAlgoDefinition;
import com.zalvevio.api.clc.base.workflow.control.validate.ValidIteratableAlgoDefinition;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParameters;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.Collection;

/**
 * A collection of 'queries' on IEL's/Nodes/elements
 */
public class WorkflowElementQueries {

  public static boolean isInputElement(WorkflowElement element) {
    return WorkflowBaseTool.isInputAction(element);
  }


  public static boolean isOutputElement(WorkflowElement element) {
    return WorkflowBaseTool.isOutputAction(element);
  }


  public static boolean isDistributeAsSimpleCollect(WorkflowElement element) {
    // Reads parameters through the static accessor; the two-argument overload lets a caller supply
    // parameters from elsewhere.
    return isDistributeAsSimpleCollect(element, StaticAlgoParametersAccessor.STATIC_PARAMETERS);
  }


  public static boolean isDistributeAsSimpleCollect(WorkflowElement element,
                                                    AlgoParametersAccessor algoParametersAccessor) {
    // Checked first so parameters are read only for distribute elements; any other class key gives
    // false.
    if (!"workflow_control_distribute".equals(element.getClassKey())) {
      return false;
    }
    AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(element);
    DistributeParameters distributeParameters = new DistributeParameters(algoParameters);
    if (distributeParameters.isDistributeAsSimpleCollect()) {
      return true;
    }
    return false;
  }


  /**
   * Returns true for element classes that are not part of IEL connections
   */
  public static boolean isConnectionLessControlGuideElement(WorkflowElement element) {
    // Only externally set metadata elements count here; every other element returns false.
    if (ExternallySetMetadataParameters.isExternallySetMetadataElement(element)) {
      return true;
    }
    return false;
  }

  /**
   * Unlike the two-argument overload, this one ignores channels: an algo qualifies if any
   * valid-iteratable definition matches its class key, whatever channel that definition allows.
   */
  public static boolean isAllowedUpstreamOfIterate(String upstreamElementClassKey) {
    if (isNonAlgoAllowedUpstreamOfIterate(upstreamElementClassKey)) {
      return true;
    }
    Collection<ValidIteratableAlgoDefinition> validUpstreamDefinitions = ControlWorkflowValidationRegistry.getValidIteratable();
    for (ValidIteratableAlgoDefinition validUpstreamDefinition : validUpstreamDefinitions) {
      if (validUpstreamDefinition.isAlgo(upstreamElementClassKey)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Input, iterate and collect actions pass without any registry lookup.
   */
  private static boolean isNonAlgoAllowedUpstreamOfIterate(String upstreamElementClassKey) {
    if (WorkflowBaseTool.isInputAction(upstreamElementClassKey)) {
      return true;
    }
    if (WorkflowBaseTool.isIterateAction(upstreamElementClassKey)) {
      return true;
    }
    if (WorkflowBaseTool.isCollectAction(upstreamElementClassKey)) {
      return true;
    }
    return false;
  }

  /**
   * Return true if an element with this class key, outputting over the given channel,
   * is allowed upstream of an iterate
   */
  public static boolean isAllowedUpstreamOfIterate(String classKey, String channelClassKey) {
    // Non-algo actions pass regardless of channel; only algos are checked against the
    // channel-aware definitions.
    if (isNonAlgoAllowedUpstreamOfIterate(classKey)) {
      return true;
    }
    return isAlgoAllowedUpstreamOfIterate(classKey, channelClassKey);
  }


  public static boolean isAlgoAllowedUpstreamOfIterate(WorkflowConnection connection) {
    WorkflowElement source = connection.getSource();
    String classKey = source.getClassKey();
    WorkflowHandler outputReference = connection.getOutputReference();
    // With no output reference there is no channel to match, so the connection is rejected instead
    // of failing on a null class key.
    if (outputReference == null) {
      return false;
    }
    String channelClassKey = outputReference.getClassKey();
    return isAlgoAllowedUpstreamOfIterate(classKey, channelClassKey);
  }


  public static ValidIteratableAlgoDefinition getIteratableAlgoDefinitionIfValid(WorkflowConnection connection) {
    WorkflowElement sourceElement = connection.getSource();
    String classKey = sourceElement.getClassKey();
    WorkflowHandler outputReference = connection.getOutputReference();
    // Returns null here too, the same value used when no definition matches, so callers cannot
    // tell the two cases apart.
    if (outputReference == null) {
      return null;
    }
    String channelClassKey = outputReference.getClassKey();
    return getIteratableAlgoDefinitionIfValid(classKey, channelClassKey);
  }

  public static boolean isAlgoAllowedUpstreamOfIterate(String classKey, String channelClassKey) {
    ValidIteratableAlgoDefinition def = getIteratableAlgoDefinitionIfValid(classKey, channelClassKey);
    return def != null;
  }

  public static ValidIteratableAlgoDefinition getIteratableAlgoDefinitionIfValid(String classKey,
                                                                                 String channelClassKey) {
    Collection<ValidIteratableAlgoDefinition> validUpstreamDefinitions = ControlWorkflowValidationRegistry.getValidIteratable();
    for (ValidIteratableAlgoDefinition def : validUpstreamDefinitions) {
      // The class key and the channel must both match the same definition; for example, a
      // definition that matches the algo but not its channel is skipped, and the scan goes on to
      // the next one.
      if (def.isAlgo(classKey) && def.allowChannel(channelClassKey)) {
        return def;
      }
    }
    return null;
  }

  /**
   * True when the registry lists the class key as invalid inside an iterate; channels play no part
   * in this check.
   */
  public static boolean isAlgoNotAllowedInIterate(String classKey) {
    InvalidIteratingAlgoDefinition def = getInvalidIteratingAlgoDefinition(classKey);
    return def != null;
  }

  private static InvalidIteratingAlgoDefinition getInvalidIteratingAlgoDefinition(String classKey) {
    Collection<InvalidIteratingAlgoDefinition> invalidInIterates = ControlWorkflowValidationRegistry.getInvalidInIterates();
    for (InvalidIteratingAlgoDefinition def : invalidInIterates) {
      if (def.isAlgo(classKey)) {
        return def;
      }
    }
    return null;

  }
}

/*
 * Finds demultiplex elements whose output connects directly to an iterate control. It also
 * registers the related rules with ControlWorkflowValidationRegistry and removes them again. The
 * three rule objects are static constants. Each register method has a deregister counterpart that
 * removes the same constant. For that reason a rule should be removed through the matching method.
 */
package com.zalvevio.genomics.base.workflow.multiplex;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.actions.ActionsKeys;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.InputOperationType;
import com.zalvevio.api.clc.base.workflow.control.validate.ControlWorkflowValidationRegistry;
import com.zalvevio.api.clc.base.workflow.control.validate.InvalidIteratingAlgoDefinition;
import com.zalvevio.api.clc.base.workflow.control.validate.ValidIteratableAlgoDefinition;
import com.zalvevio.genomics.base.algo.multiplex.MultiPlexByTagAlgo;
import com.zalvevio.progene.base.workflow.control.split.BeginControlType;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Utility for locating demultiplex output connected to iterate in workflows, and for registering
 * the related workflow validation rules.
 */
public class DemultiplexDefinitions {
  /**
   * This key is compared against each connection source's class key, and it is the algorithm key
   * in all three rules.
   */
  public static final String DEMULTIPLEX_CLASS_KEY = ActionsKeys.PROCESS_BY_TAG;
  /**
   * Allows only the grouped-sequences channel of the demultiplex step, requires it to go to an
   * iterate, and forbids tandem use.
   */
  private static final ValidIteratableAlgoDefinition VALID_UPSTREAM = ValidIteratableAlgoDefinition.begin()
      .algoClassKey(DEMULTIPLEX_CLASS_KEY)
      .onlyChannelClassKey(MultiPlexByTagAlgo.GROUPED_SEQUENCES_OUTPUT_CHANNEL_CLASS_KEY)
      .mustIterate()  // Demultiplex output must go to Iterate
      .disallowTandem()
      .finish();
  /**
   * Same as VALID_UPSTREAM, but it also restricts the target to a simple iterate.
   */
  private static final ValidIteratableAlgoDefinition VALID_UPSTREAM_SIMPLE = ValidIteratableAlgoDefinition.begin()
      .algoClassKey(DEMULTIPLEX_CLASS_KEY)
      .onlyChannelClassKey(MultiPlexByTagAlgo.GROUPED_SEQUENCES_OUTPUT_CHANNEL_CLASS_KEY)
      .mustIterate()  // Demultiplex output must go to Iterate
      .onlySimpleIterate()
      .disallowTandem()
      .finish();
  /**
   * Marks the demultiplex key as an invalid iterating algorithm, with no channel or iterate
   * options set.
   */
  private static final InvalidIteratingAlgoDefinition INVALID_IN_ITERATE = InvalidIteratingAlgoDefinition.begin()
      .algoClassKey(DEMULTIPLEX_CLASS_KEY)
      .finish();

  public static Collection<DemultiplexDefinition> getDemultiplexDefinitions(Workflow workflow) {
    Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
    return getDemultiplexDefinitions(connections);
  }

  /**
   * A connection counts when three things hold: its source has the demultiplex class key, its
   * target is a begin control, and that control's input operation is ITERATE. The output channel
   * is not checked. The results are not deduplicated, so a demultiplex element with two such
   * connections yields two definitions.
   */
  public static Collection<DemultiplexDefinition> getDemultiplexDefinitions(Collection<? extends WorkflowConnection> connections) {
    Collection<DemultiplexDefinition> result = new ArrayList<>();
    for (WorkflowConnection connection : connections) {
      WorkflowElement source = connection.getSource();
      if (!DEMULTIPLEX_CLASS_KEY.equals(source.getClassKey())) {
        continue;
      }
      WorkflowElement target = connection.getTarget();
      BeginControlType beginControlType = BeginControlType.tryGetBeginControlType(target);
      // A null result means the target is not a begin control element, so the connection is
      // skipped.
      if (beginControlType == null) {
        continue;
      }
      InputOperationType operationType = beginControlType.getInputOperationType();
      // Begin controls with any operation type other than ITERATE are ignored.
      if (InputOperationType.ITERATE != operationType) {
        continue;
      }
      result.add(new DemultiplexDefinition(source));
    }
    return result;
  }

  /**
   * Registers the allow rule first and then the invalid-in-iterate rule.
   * deregisterMultipleVsIterate removes them in the reverse order.
   */
  public static void registerMultiplexVsIterate() {
    registerAllowMultiplexToIterate();
    ControlWorkflowValidationRegistry.registerInvalidIteratingAlgo(INVALID_IN_ITERATE);
  }

  public static void registerMultiplexVsIterateSimple() {
    ControlWorkflowValidationRegistry.registerIteratableAlgo(VALID_UPSTREAM_SIMPLE);
  }

  /**
   * The tandem assertion runs before registering VALID_UPSTREAM, whose rule uses disallowTandem.
   */
  public static void registerAllowMultiplexToIterate() {
    ControlWorkflowAsserts.assertNoTandemForUpstreamDefined();
    ControlWorkflowValidationRegistry.registerIteratableAlgo(VALID_UPSTREAM);
  }

  public static void deregisterMultipleVsIterate() {
    ControlWorkflowValidationRegistry.deregisterInvalidIteratingAlgo(INVALID_IN_ITERATE);
    deregisterAllowMultiplexToIterate();
  }

  public static void deregisterMultiplexVsIterateSimple() {
    ControlWorkflowValidationRegistry.deregisterIteratableAlgo(VALID_UPSTREAM_SIMPLE);
  }

  public static void deregisterAllowMultiplexToIterate() {
    ControlWorkflowValidationRegistry.deregisterIteratableAlgo(VALID_UPSTREAM);
  }

  /**
   * Returns true whatever the state, so callers always take the simple-iterate path.
   */
  public static boolean isSimpleDemultiplexIterate() {
    // Always 'simple' iterate.
    return true;
  }
}

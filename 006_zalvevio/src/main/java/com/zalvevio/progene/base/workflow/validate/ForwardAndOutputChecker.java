package com.zalvevio.progene.base.workflow.validate;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.traverse.WorkflowTraverseContext;
import com.zalvevio.api.clc.base.workflow.validate.WorkflowValidationInput;
import com.zalvevio.api.clc.base.workflow.validate.WorkflowValidationSource;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.validation.WorkflowValidationObject;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;
import com.zalvevio.progene.base.workflow.traverse.EditableWorkflowTraverseContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A checker that forbids forwarding from a single channel to a branch that performs both output/piping output and other actions.
 */
public class ForwardAndOutputChecker {
    /**
     * The message to display to the user if the workflow fails.
     */
    public static final String FORWARD_OUTPUT_AND_OTHER_ERROR = "The same channel cannot connect to a branch that outputs and something else at the same time";

    /**
     * Validation source.
     */
    private static final WorkflowValidationSource VALIDATION_SOURCE = new ForwardAndOutputCheckerValidationSource();

    /**
     * The input must be a WorkflowValidationInputImpl, or the cast fails. Workflows that are not
     * EditableWorkflow are skipped, and no existing marks are removed.
     */
    public static void checkNoForwardToOutputAndRegularAlgo(WorkflowValidationInput validationInput) {
        WorkflowValidationInputImpl impl = (WorkflowValidationInputImpl) validationInput;
        Workflow workflow = impl.getWorkflow();
        if (!(workflow instanceof EditableWorkflow)) {
            return;
        }
        EditableWorkflow editable = (EditableWorkflow) workflow;
        WorkflowValidationObject validationReceiver = impl.getValidationReceiver();
        checkNoForwardToOutputAndRegularAlgo(editable, validationReceiver);
    }

    /**
     * Identify, in the given workflow, situations where {@link WorkflowHandler} is used to forward to a branch that performs outputting,
     * and, at the same time, is also used to forward to some other branch without outputting. Add information about problem channels to the given
     * <code>validationTarget</code>.
     *
     * @param workflow                      The workflow to validate.
     * @param validationTarget The given <code>validationTarget</code> where the status of problematic {@link com.zalvevio.api.base.workflow.WorkflowElement elements} is recorded.
     */
    public static void checkNoForwardToOutputAndRegularAlgo(EditableWorkflow workflow, WorkflowValidationObject validationTarget) {
        // Earlier marks from this checker are cleared before any early return. Otherwise marks for
        // problems already resolved would remain when nothing new is found.
        validationTarget.removeAllFrom(VALIDATION_SOURCE);
        Set<WorkflowElement> forwardingConnectedToOutputs = identifyOutputtingForwards(workflow);
        if (forwardingConnectedToOutputs.isEmpty()) {
            return;
        }
        // Collects (source element, output handler) pairs that feed an INPUT handler of an
        // outputting forward. Only these channels are checked below.
        Set<ElementAndChannel> elementsAndChannelsToForwardingOutputs = identifyElementsAndChannelsConnectingToForwardingOutputs(workflow, forwardingConnectedToOutputs);
        if (elementsAndChannelsToForwardingOutputs.isEmpty()) {
            return;
        }

        // OK, we have 'elementsAndChannelsToForwardingOutputs' which is a list of pairs (element,channel) where an element is producing some value that comes into a forward that is later used to piping output.
        // We need to find out whether some of those channels go to other algorithm-like branches not just to forwards that propagate outputting.

        Set<WorkflowElement> violators = new LinkedHashSet<>(); // linked set keeps the order in which violators are found
        // Maps each (element, channel) pair to the first target seen for it. A later connection of
        // the same pair to a different target makes the source a violator. For example, if channel
        // C of A feeds outputting forward F and also algorithm X, A is flagged whichever
        // connection comes first.
        Map<ElementAndChannel, EditableWorkflowElement> encounteredElementsAndChannelsToForwardingOutputs = new HashMap<>();
        Collection<EditableWorkflowConnection> connections = workflow.getWorkflowConnections();
        for (EditableWorkflowConnection connection : connections) {
            EditableWorkflowElement source = connection.getSource();
            EditableWorkflowHandler outputReference = connection.getOutputReference();
            ElementAndChannel elementAndChannel = new ElementAndChannel(source, outputReference);
            if (! elementsAndChannelsToForwardingOutputs.contains(elementAndChannel)) {
                continue;
            }
            EditableWorkflowElement target = connection.getTarget();
            EditableWorkflowElement existing = encounteredElementsAndChannelsToForwardingOutputs.get(elementAndChannel);
            if (existing != null) {
                // we already have this (element,channel) combination, see if we have a violation
                if (existing != target) {
                    violators.add(source); // we used a channel both for forwarding to some algo (=output piping) and something else!
                }
                continue;
            }
            // first encounter of this (element,channel) combination
            encounteredElementsAndChannelsToForwardingOutputs.put(elementAndChannel, target);
        }
        // Because violators is a set, each source element gets a single mark even when several of
        // its channels violate.
        if (violators.size() > 0) {
            for (WorkflowElement violator : violators) {
                validationTarget.addFailedValidationForElement(VALIDATION_SOURCE, violator, FORWARD_OUTPUT_AND_OTHER_ERROR);
            }
        }
    }

    /**
     * Identify forwarding workflow elements that provide something, directly or through other forwards, to an output action.
     */
    private static Set<WorkflowElement> identifyOutputtingForwards(EditableWorkflow workflow) {
        // First pass: forwarding elements connected directly to an output action.
        WorkflowTraverseContext traverseContext = EditableWorkflowTraverseContext.INSTANCE;
        Set<WorkflowElement> result = new HashSet<>();
        Collection<EditableWorkflowConnection> connections = workflow.getWorkflowConnections();
        for (EditableWorkflowConnection connection : connections) {
            EditableWorkflowElement source = connection.getSource();
            if (! traverseContext.isForwarding(source)) {
                continue;
            }
            if (! WorkflowBaseTool.isOutputAction(connection.getTarget())) {
                continue;
            }
            result.add(source);
        }
        if (result.isEmpty()) {
            return Collections.emptySet();
        }

        // So far we have items that are directly connected to output actions.
        // We also need to propagate this fact back through forwards.

        boolean anyChanges;
        // Repeats until a pass adds nothing. This terminates because the set only grows and is
        // bounded by the workflow's elements. For example, with the chain F1 -> F2 -> F3 ->
        // Output, the direct scan finds F3, and the loop then adds F2 and F1, in one pass or
        // several depending on connection order.
        do {
            int sizeBefore = result.size();
            for (EditableWorkflowConnection connection : connections) {
                EditableWorkflowElement source = connection.getSource();
                if (! traverseContext.isForwarding(source)) {
                    continue;
                }
                EditableWorkflowElement target = connection.getTarget();
                if (! result.contains(target)) {
                    continue;
                }
                EditableWorkflowHandler inputReference = connection.getInputReference();
                // Only connections into an INPUT-type handler propagate the outputting property
                // back to the source forward.
                if (WorkflowHandler.ConnectedType.INPUT != inputReference.getConnectedType()) {
                    continue;
                }
                result.add(source);
            }
            int sizeAfter = result.size();
            anyChanges = (sizeAfter != sizeBefore);
        } while (anyChanges);
        return result;
    }

    /**
     * Find all elements and channels (specified indirectly, as a {@link EditableWorkflowHandler} they connect to) that are used to provide input to the given <code>outputting forwards</code>.
     */
    private static Set<ElementAndChannel> identifyElementsAndChannelsConnectingToForwardingOutputs(EditableWorkflow workflow, Set<WorkflowElement> forwardingConnectedToOutputs) {
        Set<ElementAndChannel> result = new HashSet<>();
        Collection<EditableWorkflowConnection> connections = workflow.getWorkflowConnections();
        for (EditableWorkflowConnection connection : connections) {
            EditableWorkflowElement target = connection.getTarget();
            if (! forwardingConnectedToOutputs.contains(target)) {
                continue;
            }
            EditableWorkflowHandler inputReference = connection.getInputReference();
            // The same INPUT-only rule applies as in the propagation loop, so other handler types
            // into an outputting forward are ignored.
            if (WorkflowHandler.ConnectedType.INPUT != inputReference.getConnectedType()) {
                continue;
            }
            EditableWorkflowElement source = connection.getSource();
            EditableWorkflowHandler outputReference = connection.getOutputReference();
            result.add(new ElementAndChannel(source, outputReference));
        }
        return result;
    }

    /**
     * Private value object to store combinations of the element and the channel used by that element.
     */
    private static class ElementAndChannel {
        private final WorkflowElement source;
        private final WorkflowHandler outputReference;

        public ElementAndChannel(WorkflowElement source, WorkflowHandler outputReference) {
            this.source = source;
            this.outputReference = outputReference;
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, outputReference);
        }

        /**
         * Both sides must have a non-null source, because source.equals is called directly.
         * outputReference may be null. hashCode uses the same two fields, so instances work as
         * HashSet and HashMap keys.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ElementAndChannel) {
                ElementAndChannel that = (ElementAndChannel) obj;
                return this.source.equals(that.source) && Objects.equals(this.outputReference, that.outputReference);
            }
            return false;
        }
    }

    /**
     * A validation source used by the {@link ForwardAndOutputChecker} class to tag the marks it adds, so they can be removed on the next validation.
     */
    private static class ForwardAndOutputCheckerValidationSource implements WorkflowValidationSource { }
}

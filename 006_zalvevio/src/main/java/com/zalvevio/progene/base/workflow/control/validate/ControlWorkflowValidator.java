/*
 * Checks a workflow design that holds control elements (Iterate, Collect and Distribute) and
 * records failures in a WorkflowValidationObject, all under one shared VALIDATION_SOURCE. The main
 * validate first clears this validator's earlier messages and runs the must-iterate check, which
 * needs no split. It stops there when the workflow has no controls or when any total or element
 * validation is already invalid. Otherwise it partitions the workflow with SubWorkflowSplitter and
 * turns each splitter exception into a total or per-element message. Only after a successful split
 * does it build a WorkflowGraph and run a fixed series of independent checks that each add
 * per-element messages.
 */
package com.zalvevio.progene.base.workflow.control.validate;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.StaticAlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowLevel;
import com.zalvevio.api.clc.base.workflow.control.validate.ValidIteratableAlgoDefinition;
import com.zalvevio.api.clc.base.workflow.validate.WorkflowValidationInput;
import com.zalvevio.api.clc.base.workflow.validate.WorkflowValidationSource;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.validation.WorkflowValidationObject;
import com.zalvevio.api.clc.workflow.validation.WorkflowValidationObject.WorkflowElementValidation;
import com.zalvevio.progene.base.workflow.control.WorkflowTransformationFacadeImpl;
import com.zalvevio.progene.base.workflow.control.distribute.CollectDefinition;
import com.zalvevio.progene.base.workflow.control.distribute.CollectDefinitions;
import com.zalvevio.progene.base.workflow.control.distribute.UpstreamBeginIterate;
import com.zalvevio.progene.base.workflow.control.split.BeginControlType;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraphCreator;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraphException;
import com.zalvevio.progene.base.workflow.control.split.CyclicWorkflowException;
import com.zalvevio.progene.base.workflow.control.split.EndControlType;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitter;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitterElementRelatedException;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitterException;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitterSanityCheckException;
import com.zalvevio.progene.base.workflow.control.split.WorkflowConnectionSource;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph.WorkflowEdge;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph.WorkflowNode;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;
import com.zalvevio.progene.base.workflow.control.util.WorkflowElementQueries;
import com.zalvevio.progene.base.workflow.validate.WorkflowValidationInputImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Runs validation checks on a workflow design containing control flow elements.
 *
 */
public class ControlWorkflowValidator {

    /**
     * Used only when the splitter throws an unexpected RuntimeException, so the stack trace is
     * logged while the user sees a generic message.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ControlWorkflowValidator.class);

    /**
     * Tags every message this class adds. removeAllFrom relies on it to clear earlier results, so
     * all messages must go through this same instance; its class has no members, so equality is
     * Object identity.
     */
    private static final WorkflowValidationSource VALIDATION_SOURCE = new ControlWorkflowValidationSource();

    /**
     * Shared by graph creation, the composite graph creator, the end-control type lookups and the
     * tandem check that reads Iterate parameters.
     */
    private static final AlgoParametersAccessor ALGO_PARAMETERS_ACCESSOR = StaticAlgoParametersAccessor.STATIC_PARAMETERS;

    /**
     * Adapter for the validation framework. The cast means any input that is not a
     * WorkflowValidationInputImpl fails with ClassCastException.
     */
    public static void validate(WorkflowValidationInput validationInput) {
        WorkflowValidationInputImpl impl = (WorkflowValidationInputImpl) validationInput;
        Workflow workflow = impl.getWorkflow();
        WorkflowValidationObject validationReceiver = impl.getValidationReceiver();
        validate(workflow, validationReceiver);
    }

    public static void validate(Workflow workflow, WorkflowValidationObject validationTarget) {
        // Clears messages from earlier runs first, so running validation again on an edited design
        // does not keep stale or duplicate failures from this source.
        validationTarget.removeAllFrom(VALIDATION_SOURCE);

        // Runs before the control test below, so tools that must iterate are flagged even in a
        // workflow with no controls at all.
        validateAlsoForSimpleWorkflows(workflow, validationTarget);

        if (!WorkflowTransformationFacadeImpl.checkHasControls(workflow)) {
            return;
        }

        // Any total failure, whatever its source, stops the control checks; the split and graph
        // checks run only on a design that is otherwise valid.
        Collection<String> totalValidation = validationTarget.getTotalValidation();
        if (totalValidation.size() > 0) {
            return;
        }

        // This also sees the must-iterate messages added just above, so those failures can end
        // validation here.
        Collection<WorkflowElementValidation> elementValidations = validationTarget.getValidations();
        for (WorkflowElementValidation elementValidation : elementValidations) {
            if (!elementValidation.isValid()) {
                return;
            }
        }

        SubWorkflowSplitter splitter = new SubWorkflowSplitter();
        SubWorkflowGraph subWorkflowGraph;
        try {
            subWorkflowGraph = splitter.partition(workflow);
        } catch (CyclicWorkflowException e) {
            return;
        } catch (SubWorkflowSplitterSanityCheckException e) {
            // The sanity-check message is added only when the target holds no other failure, so it
            // never piles onto messages that already exist.
            if (validationTarget.isValid()) {
                String message = e.getMessage();
                validationTarget.addTotalValidation(VALIDATION_SOURCE, message);
            }
            return;
        } catch (SubWorkflowSplitterElementRelatedException e) {
            // The message is attached to the first related element only. An empty related-element
            // collection would make iterator().next() throw NoSuchElementException.
            String message = e.getMessageNotListingElements();
            Collection<WorkflowElement> relatedElements = e.getRelatedElements();
            WorkflowElement relatedElement = relatedElements.iterator().next();
            addValidationMessage(validationTarget, relatedElement, message);
            return;
        } catch (SubWorkflowSplitterException e) {
            String message = e.getMessage();
            validationTarget.addTotalValidation(VALIDATION_SOURCE, message);
            return;
        } catch (RuntimeException e) {
            // The full exception goes to the log; the user message adds the exception text only in
            // debug mode.
            LOGGER.warn("Error in validation", e);
            String message;
            if (ApplicationContext.DEBUGMODE) {
                message = "Invalid workflow design: the control flow elements are connected in an unsupported structure (details: " + e.getMessage() + ")";
            } else {
                message = "Invalid workflow design: the control flow elements are connected in an unsupported structure";
            }
            validationTarget.addTotalValidation(VALIDATION_SOURCE, message);
            return;
        }

        // Reached only when partitioning succeeded, so the checks can rely on subWorkflowGraph
        // being set.
        validateGivenSuccessfulSplit(workflow, subWorkflowGraph, validationTarget);
    }

    /**
     * Splitter not run, only basic validation not requiring split
     */
    private static void validateAlsoForSimpleWorkflows(Workflow workflow, WorkflowValidationObject validationTarget) {
        checkForceIteratable(workflow, validationTarget);
    }

    /**
     * Builds the WorkflowGraph once and hands it to every check. The checks do not stop each
     * other, so one element can collect messages from several of them. Their order sets the order
     * in which messages are added.
     */
    private static void validateGivenSuccessfulSplit(Workflow workflow, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        WorkflowGraph wfGraph = WorkflowGraph.createGraph(workflow, ALGO_PARAMETERS_ACCESSOR);

        checkNoUnsupportedAlgoToIterate(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkAlgoUpstreamOfValidIterateType(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkUpstreamSimpleIteratableNotConnectedToNested(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkUpstreamSimpleIteratableNotConnectedToDistribute(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkNoUnsupportedIteratingAlgo(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkNoTandemWithMissingOutgoing(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkNoConnectionToSameChannelDirectlyAndViaControl(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkNoConnectionToMultipleLevelsOfIterations(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkNoEndControlWithTwoIncoming(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkNoConnectionToMultipleEndControls(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkNoNestedPreservedEndControlConnectingToMore(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkNoDistributeInSerialIterates(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkNoMultipleInputsToIterate(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkOnlyOneUpstreamDefined(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkNoOtherTopLevelIterateWhenUpstreamDefined(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkNoCollectToOutput(workflow, wfGraph, subWorkflowGraph, validationTarget);
        checkNoPreconfiguredInputToIterate(workflow, wfGraph, subWorkflowGraph, validationTarget);
    }

    /**
     * Flags each tool whose output feeds an Iterate when the tool is not allowed upstream of one.
     * Connections from input actions, begin controls and end controls are always accepted. For
     * example, tool X connected to Iterate through output "Reads", when not allowed, gets "The
     * output of X (Reads) cannot be connected to Iterate".
     */
    private static void checkNoUnsupportedAlgoToIterate(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
        for (WorkflowConnection connection : connections) {
            WorkflowElement targetElement = connection.getTarget();
            BeginControlType targetBeginControlType = BeginControlType.tryGetBeginControlType(targetElement);
            if (targetBeginControlType == null) {
                continue;
            }
            WorkflowElement sourceElement = connection.getSource();
            if (WorkflowBaseTool.isInputAction(sourceElement)) {
                continue;
            }
            if (BeginControlType.isBeginControl(sourceElement)) {
                continue;
            }
            if (EndControlType.isEndControl(sourceElement)) {
                continue;
            }

            if (WorkflowElementQueries.isAlgoAllowedUpstreamOfIterate(connection)) {
                continue;
            }

            String message = "The output of " + sourceElement.getName() + " (" + connection.getOutputReference().getName() + ") cannot be connected to Iterate";
            addValidationMessage(validationTarget, sourceElement, message);
        }
    }

    /**
     * For each connection into a begin control whose source has a valid iteratable definition that
     * disallows tandem, it reads the target Iterate's channel mode. TANDEM flags the Iterate
     * itself, not the upstream tool.
     */
    private static void checkAlgoUpstreamOfValidIterateType(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
        for (WorkflowConnection connection : connections) {
            ValidIteratableAlgoDefinition def = tryGetIteratableAlgoDefinitionForIterate(connection);
            if (def == null) {
                continue;
            }

            WorkflowElement targetElement = connection.getTarget();

            if (def.isDisallowTandem()) {
                AlgoParameters algoParameters = ALGO_PARAMETERS_ACCESSOR.getAlgoParameters(targetElement);
                IterateParameters p = new IterateParameters(algoParameters);
                IterateChannelMode channelMode = p.getChannelMode();
                if (IterateChannelMode.TANDEM == channelMode) {
                    String message = "The output of the tool can only be connected to a single-channel Iterate";
                    addValidationMessage(validationTarget, targetElement, message);
                }
            }
        }
    }

    /**
     * Flags a simple-iterate tool whose Iterate feeds another begin control. For example, Tool →
     * Iterate A → Iterate B flags Tool once, since the set removes repeats from several such
     * connections.
     */
    private static void checkUpstreamSimpleIteratableNotConnectedToNested(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
        Set<WorkflowElement> violators = new HashSet<WorkflowElement>();
        for (WorkflowConnection connection : connections) {
            ValidIteratableAlgoDefinition def = tryGetIteratableAlgoDefinitionForIterate(connection);
            if (def == null) {
                continue;
            }

            if (!def.isSimpleIterate()) {
                continue;
            }

            WorkflowElement targetElement = connection.getTarget();

            // The Iterate is passed as the element whose outgoing connections are scanned.
            if (isConnectedToIterate(connections, targetElement)) {
                WorkflowElement sourceElement = connection.getSource();
                violators.add(sourceElement);
            }
        }

        if (violators.size() > 0) {
            for (WorkflowElement sourceElement : violators) {
                String message = "The output of the tool can only be connected to a single Iterate; nesting is not allowed.";
                addValidationMessage(validationTarget, sourceElement, message);
            }
        }
    }

    /**
     * Linear scan over all connections. Returns true at the first connection leaving the given
     * element into a begin control, and false when it has none.
     */
    private static boolean isConnectedToIterate(Collection<? extends WorkflowConnection> connections, WorkflowElement sourceElement) {
        for (WorkflowConnection connection : connections) {
            if (sourceElement.equals(connection.getSource())) {
                WorkflowElement targetElement = connection.getTarget();
                BeginControlType targetBeginControlType = BeginControlType.tryGetBeginControlType(targetElement);
                if (targetBeginControlType != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Flags simple-iterate tools whose Iterate is the upstream begin iterate of a collect
     * definition found in the composite graph.
     */
    private static void checkUpstreamSimpleIteratableNotConnectedToDistribute(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();

        // A cheap first pass over connections. When no simple-iterate tool feeds an Iterate, it
        // returns before the composite graph is built.
        boolean hasSimpleIterates = false;
        for (WorkflowConnection connection : connections) {
            ValidIteratableAlgoDefinition def = tryGetIteratableAlgoDefinitionForIterate(connection);
            if (def != null && def.isSimpleIterate()) {
                hasSimpleIterates = true;
                break;
            }
        }

        if (!hasSimpleIterates) {
            return;
        }

        CompositeWorkflowGraphCreator graphCreator = new CompositeWorkflowGraphCreator(ALGO_PARAMETERS_ACCESSOR, WarningReceiver.LOGGING);
        CompositeWorkflowGraph graph;
        boolean notOnlyDistributes;
        try {
            // A graph-creation failure becomes a total message, and the check stops.
            graph = graphCreator.create(workflow);
            // onlyDistributes is fixed to true, so notOnlyDistributes, and with it
            // includeSimpleCollect, is always false here.
            boolean onlyDistributes = true;
            notOnlyDistributes = !onlyDistributes;
        } catch (CompositeWorkflowGraphException e) {
            String message = e.getMessage();
            validationTarget.addTotalValidation(VALIDATION_SOURCE, message);
            return;
        }
        boolean includeSimpleCollect = notOnlyDistributes;
        Collection<CollectDefinition> distributeDefinitions = CollectDefinitions.getCollectDefinitions(graph, includeSimpleCollect);
        if (distributeDefinitions.isEmpty()) {
            return;
        }

        Set<WorkflowElement> violators = new HashSet<WorkflowElement>();
        // Second pass. Each simple-iterate connection is matched by its Iterate against the
        // definitions, and the tool that feeds it is flagged.
        for (WorkflowConnection connection : connections) {
            ValidIteratableAlgoDefinition def = tryGetIteratableAlgoDefinitionForIterate(connection);
            if (def == null) {
                continue;
            }

            if (!def.isSimpleIterate()) {
                continue;
            }

            WorkflowElement targetElement = connection.getTarget();

            WorkflowElement distributeElement = tryGetDistributeTerminatingIteration(targetElement, distributeDefinitions);
            if (distributeElement != null) {
                violators.add(connection.getSource());
            }
        }

        if (violators.size() > 0) {
            for (WorkflowElement sourceElement : violators) {
                String message = "The output of the tool cannot be connected to an Iterate followed by a multi-channel Distribute";
                addValidationMessage(validationTarget, sourceElement, message);
            }
        }
    }

    /**
     * Returns the collect element of the first definition whose upstream begin iterate is the
     * given Iterate, or null when none matches. Callers only test it for null.
     */
    private static WorkflowElement tryGetDistributeTerminatingIteration(WorkflowElement iterateElement, Collection<CollectDefinition> distributeDefinitions) {
        for (CollectDefinition distributeDefinition : distributeDefinitions) {
            UpstreamBeginIterate beginIterate = distributeDefinition.getUpstreamBeginIterate();
            WorkflowElement curIterateElement = beginIterate.getIterateElement();
            if (iterateElement.equals(curIterateElement)) {
                return distributeDefinition.getCollectElement();
            }
        }

        return null;
    }

    /**
     * Flags each tool whose definition says it must iterate and that has a connection to anything
     * but a begin control or an output element. Each connection is judged on its own, so a tool
     * wired to both an Iterate and a normal tool is still flagged; one wired only to Iterates or
     * outputs is not.
     */
    private static void checkForceIteratable(Workflow workflow, WorkflowValidationObject validationTarget) {
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
        Set<WorkflowElement> violators = new HashSet<WorkflowElement>();
        for (WorkflowConnection connection : connections) {
            WorkflowElement targetElement = connection.getTarget();
            BeginControlType targetBeginControlType = BeginControlType.tryGetBeginControlType(targetElement);
            if (targetBeginControlType != null) {
                continue;
            }

            if (WorkflowElementQueries.isOutputElement(targetElement)) {
                continue;
            }

            ValidIteratableAlgoDefinition definition = tryGetIteratableAlgoDefinition(connection);
            if (definition == null) {
                continue;
            }

            if (!definition.isMustIterate()) {
                continue;
            }

            violators.add(connection.getSource());
        }

        if (violators.size() > 0) {
            for (WorkflowElement sourceElement : violators) {
                String message = "The tool must be connected to an Iterate";
                addValidationMessage(validationTarget, sourceElement, message);
            }
        }
    }

    /**
     * Only the levels below the top level are walked, so elements in top-level sub-workflows are
     * never checked for being disallowed in iterations.
     */
    private static void checkNoUnsupportedIteratingAlgo(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        SubWorkflowLevel topLevel = subWorkflowGraph.getTopLevel();
        Collection<SubWorkflowLevel> belowTopLevel = topLevel.getChildren();
        for (SubWorkflowLevel level : belowTopLevel) {
            doCheckNoUnsupportedIteratingAlgo(workflow, level, validationTarget);
        }
    }

    /**
     * Recurses into child levels, so the depth follows the nesting of iterations. Elements seen
     * here belong to the split sub-workflows, so each message is attached to the original element
     * with the same unique id.
     */
    private static void doCheckNoUnsupportedIteratingAlgo(Workflow originalWorkflow, SubWorkflowLevel level, WorkflowValidationObject validationTarget) {
        Collection<SubWorkflow> subWorkflows = level.getSubWorkflows();
        for (SubWorkflow subWorkflow : subWorkflows) {
            // Empty sub-workflows are skipped before their workflow is read.
            if (subWorkflow.isEmpty()) {
                continue;
            }
            Workflow workflow = subWorkflow.getWorkflow();
            Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
            for (WorkflowElement element : elements) {
                String classKey = element.getClassKey();
                if (WorkflowElementQueries.isAlgoNotAllowedInIterate(classKey)) {
                    String message = "The tool is not allowed in iterations";
                    addValidationMessageForElementInSplit(validationTarget, element, message, originalWorkflow);
                }
            }
        }

        Collection<SubWorkflowLevel> children = level.getChildren();
        for (SubWorkflowLevel child : children) {
            doCheckNoUnsupportedIteratingAlgo(originalWorkflow, child, validationTarget);
        }
    }

    /**
     * For each begin control in TANDEM mode, it gathers the channel indices of incoming and
     * outgoing connections and flags the Iterate when some incoming index has no outgoing
     * connection. For example, incoming on channels 0 and 1 with outgoing only on 0 gives {0} not
     * containing {0,1}, so it is flagged. Extra outgoing indices are allowed.
     */
    private static void checkNoTandemWithMissingOutgoing(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();

        for (WorkflowElement element : elements) {
            BeginControlType beginControlType = BeginControlType.tryGetBeginControlType(element);
            if (beginControlType == null) {
                continue;
            }
            // Parameters are read via WorkflowBaseTool here, not via ALGO_PARAMETERS_ACCESSOR.
            AlgoParameters algoParameters = WorkflowBaseTool.toAlgoParameters(element);
            IterateParameters p = new IterateParameters(algoParameters);
            IterateChannelMode channelMode = p.getChannelMode();
            if (IterateChannelMode.TANDEM != channelMode) {
                continue;
            }
            Set<Integer> outgoingChannelIndices = new HashSet<Integer>();
            Set<Integer> incomingChannelIndices = new HashSet<Integer>();
            for (WorkflowConnection connection : connections) {
                WorkflowElement source = connection.getSource();
                if (element.equals(source)) {
                    int outputChannelIndex = getOutgoingTandemChannelIndex(connection);
                    outgoingChannelIndices.add(outputChannelIndex);
                }
                WorkflowElement target = connection.getTarget();
                if (element.equals(target)) {
                    int inputChannelIndex = getIncomingTandemChannelIndex(connection);
                    incomingChannelIndices.add(inputChannelIndex);
                }
            }
            // Comparing the two sets only works because input and output indices from
            // TandemChannels share one numbering.
            if (!outgoingChannelIndices.containsAll(incomingChannelIndices)) {
                String message = "Iterate does not have downstream connections on all channels";
                addValidationMessage(validationTarget, element, message);
            }
        }
    }

    /**
     * Finds a source channel that reaches the same target channel both directly and through one or
     * more Iterates. For example, tool A output o → Iterate → tool B input i, plus A o → B i
     * directly, flags A.
     */
    private static void checkNoConnectionToSameChannelDirectlyAndViaControl(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        Collection<WorkflowNode> nodes = wfGraph.getNodes();
        // Keyed by source node and output channel; each value holds the non-Iterate target
        // channels reached through Iterates. LinkedHashSet keeps discovery order.
        Map<WorkflowNodeSource, Set<WorkflowNodeTarget>> nodeToTargetsViaIterates = new HashMap<WorkflowNodeSource, Set<WorkflowNodeTarget>>();
        for (WorkflowNode curNode : nodes) {
            // We only want the top-level iterations, i.e. if there is an iteration on top of another iteration, then start from the topmost.
            if (!curNode.isBeginControl()) {
                continue;
            }

            Collection<WorkflowEdge> incomingEdges = curNode.getIncomingEdges();
            for (WorkflowEdge incomingEdge : incomingEdges) {
                WorkflowNode upstream = incomingEdge.getFrom();
                // Edges from a begin control are skipped because nested Iterates are already
                // reached by recursion from the outer one.
                if (upstream.isBeginControl()) {
                    continue;
                }
                // Follows only the Iterate channel that the incoming edge uses, through nested
                // Iterates, down to the first non-Iterate targets.
                Collection<WorkflowNodeTarget> targets = getTargetsViaControl(curNode, incomingEdge);
                if (targets.size() > 0) {
                    WorkflowNodeSource source = new WorkflowNodeSource(incomingEdge);
                    Set<WorkflowNodeTarget> soFar = nodeToTargetsViaIterates.get(source);
                    if (soFar == null) {
                        soFar = new LinkedHashSet<WorkflowNodeTarget>();
                        nodeToTargetsViaIterates.put(source, soFar);
                    }

                    soFar.addAll(targets);
                }
            }
        }

        if (nodeToTargetsViaIterates.isEmpty()) {
            return;
        }

        Set<WorkflowElement> violators = new LinkedHashSet<WorkflowElement>();
        for (Map.Entry<WorkflowNodeSource, Set<WorkflowNodeTarget>> nodeAndTargetsViaIterates : nodeToTargetsViaIterates.entrySet()) {
            WorkflowNodeSource source = nodeAndTargetsViaIterates.getKey();
            Set<WorkflowNodeTarget> targetsViaIterates = nodeAndTargetsViaIterates.getValue();

            WorkflowNode sourceNode = source.getNode();
            String channelClassKey = source.getChannelClassKey();
            Collection<WorkflowEdge> outgoingEdges = sourceNode.getOutgoingEdges();
            for (WorkflowEdge outgoingEdge : outgoingEdges) {
                // Only direct edges that leave on the same output channel as the key count.
                String fromChannelClassKey = outgoingEdge.getFromChannelClassKey();
                if (!channelEquals(channelClassKey, fromChannelClassKey)) {
                    continue;
                }

                WorkflowNode downstream = outgoingEdge.getTo();
                // Edges into Iterates are not direct connections for this rule.
                if (downstream.isBeginControl()) {
                    continue;
                }

                WorkflowNodeTarget targetViaDirect = new WorkflowNodeTarget(outgoingEdge);
                if (targetsViaIterates.contains(targetViaDirect)) {
                    violators.add(source.getNode().getElement());
                    // One match is enough to flag the source, so the remaining edges are skipped.
                    break;
                }
            }
        }

        if (violators.size() > 0) {
            String message = "The same channel cannot be connected both directly and through a path containing Iterate";
            for (WorkflowElement violator : violators) {
                addValidationMessage(validationTarget, violator, message);
            }
        }
    }

    /**
     * For each node, collects every Iterate channel reachable through chains of Iterates below its
     * direct Iterate children. It then flags the first nested Iterate that the node also feeds
     * directly on the same input channel. For example, Tool → Iterate A → Iterate B plus Tool →
     * Iterate B flags B.
     */
    private static void checkNoConnectionToMultipleLevelsOfIterations(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        Collection<WorkflowNode> nodes = wfGraph.getNodes();
        Set<WorkflowElement> violators = new HashSet<WorkflowElement>();
        for (WorkflowNode curNode : nodes) {
            Collection<WorkflowEdge> outgoingEdges = curNode.getOutgoingEdges();

            Set<WorkflowNodeTarget> innerIterateConnectionsViaOuterIterates = new HashSet<WorkflowNodeTarget>();

            for (WorkflowEdge outgoingEdge : outgoingEdges) {
                WorkflowNode downstreamNode = outgoingEdge.getTo();
                if (downstreamNode.isBeginControl()) {
                    doGetInnerIterateConnections(downstreamNode, innerIterateConnectionsViaOuterIterates);
                }
            }

            if (innerIterateConnectionsViaOuterIterates.isEmpty()) {
                continue;
            }

            // The set holds only begin-control targets, so only direct edges into Iterates can
            // match.
            for (WorkflowEdge outgoingEdge : outgoingEdges) {
                WorkflowNodeTarget target = new WorkflowNodeTarget(outgoingEdge);
                if (innerIterateConnectionsViaOuterIterates.contains(target)) {
                    WorkflowElement nestedIterate = target.getNode().getElement();
                    violators.add(nestedIterate);
                    break;
                }
            }
        }

        if (violators.size() > 0) {
            String message = "The same Iterate cannot be connected to both directly and through nesting";
            for (WorkflowElement violator : violators) {
                addValidationMessage(validationTarget, violator, message);
            }
        }
    }

    /**
     * Depth-first and with no visited set, it adds each edge from curNode into a begin control and
     * recurses into it. The edge into curNode itself is not added. It ends only because the
     * splitter has already reported no cycle by the time the checks run.
     */
    private static void doGetInnerIterateConnections(WorkflowNode curNode, Set<WorkflowNodeTarget> result) {
        Collection<WorkflowEdge> outgoingEdges = curNode.getOutgoingEdges();
        for (WorkflowEdge outgoingEdge : outgoingEdges) {
            WorkflowNode to = outgoingEdge.getTo();
            if (to.isBeginControl()) {
                result.add(new WorkflowNodeTarget(outgoingEdge));
                doGetInnerIterateConnections(to, result);
            }
        }
    }

    /**
     * Flags end controls with more than one incoming connection. With three connections into one
     * Collect, it is added on the second and third, but the set keeps it once.
     */
    private static void checkNoEndControlWithTwoIncoming(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();

        Set<WorkflowElement> visitedEndControls = new HashSet<WorkflowElement>();
        Collection<WorkflowElement> violated = new LinkedHashSet<WorkflowElement>();
        for (WorkflowConnection connection : connections) {
            WorkflowElement targetElement = connection.getTarget();
            if (!EndControlType.isEndControl(targetElement)) {
                continue;
            }
            if (visitedEndControls.contains(targetElement)) {
                violated.add(targetElement);
            }
            visitedEndControls.add(targetElement);
        }

        if (violated.size() > 0) {
            String message = "Only one input connection is allowed to Collect and Distribute";
            for (WorkflowElement violator : violated) {
                addValidationMessage(validationTarget, violator, message);
            }
        }
    }

    /**
     * Flags the source element when equal WorkflowConnectionSource values lead into end controls
     * more than once. This includes two connections from that source into the same end control.
     */
    private static void checkNoConnectionToMultipleEndControls(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();

        Set<WorkflowConnectionSource> connectedToEndControls = new HashSet<WorkflowConnectionSource>();
        Collection<WorkflowElement> violators = new LinkedHashSet<WorkflowElement>();
        for (WorkflowConnection connection : connections) {
            WorkflowElement targetElement = connection.getTarget();
            if (!EndControlType.isEndControl(targetElement)) {
                continue;
            }
            WorkflowConnectionSource connectionSource = new WorkflowConnectionSource(connection);
            if (connectedToEndControls.contains(connectionSource)) {
                WorkflowElement sourceElement = connection.getSource();
                violators.add(sourceElement);
            }
            connectedToEndControls.add(connectionSource);
        }

        if (violators.size() > 0) {
            String message = "The same channel cannot be connected to multiple Collect and Distribute";
            for (WorkflowElement violator : violators) {
                addValidationMessage(validationTarget, violator, message);
            }
        }
    }

    /**
     * First pass: collects connection sources where an end control preserved in split feeds
     * another such end control. Second pass: any connection from one of those sources into
     * something other than a preserved end control flags that target. For example, Collect A →
     * Collect B plus Collect A → Tool C flags C.
     */
    private static void checkNoNestedPreservedEndControlConnectingToMore(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        Set<WorkflowConnectionSource> upstreamNestedEndControls = new HashSet<WorkflowConnectionSource>();
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
        for (WorkflowConnection connection : connections) {
            WorkflowElement source = connection.getSource();
            EndControlType sourceEndControlType = EndControlType.tryGetEndControlType(source, ALGO_PARAMETERS_ACCESSOR);
            if (sourceEndControlType == null) {
                continue;
            }
            if (!sourceEndControlType.isPreserveInSplit()) {
                continue;
            }
            WorkflowElement target = connection.getTarget();
            EndControlType targetEndControlType = EndControlType.tryGetEndControlType(target, ALGO_PARAMETERS_ACCESSOR);
            if (targetEndControlType == null) {
                continue;
            }
            if (!targetEndControlType.isPreserveInSplit()) {
                continue;
            }
            WorkflowConnectionSource connectionSource = new WorkflowConnectionSource(connection);
            upstreamNestedEndControls.add(connectionSource);
        }

        if (upstreamNestedEndControls.isEmpty()) {
            return;
        }

        Collection<WorkflowElement> violators = new LinkedHashSet<WorkflowElement>();
        for (WorkflowConnection connection : connections) {
            WorkflowConnectionSource connectionSource = new WorkflowConnectionSource(connection);
            if (!upstreamNestedEndControls.contains(connectionSource)) {
                continue;
            }
            WorkflowElement target = connection.getTarget();
            // A target that is not an end control, or one not preserved in split, both count as
            // violators.
            EndControlType targetEndControlType = EndControlType.tryGetEndControlType(target, ALGO_PARAMETERS_ACCESSOR);
            if (targetEndControlType != null) {
                if (targetEndControlType.isPreserveInSplit()) {
                    continue;
                }
            }
            violators.add(target);
        }

        if (violators.size() > 0) {
            String message = "Collect and Distribute cannot simultaneously be connected to another Collect and Distribute and a third element.";
            for (WorkflowElement violator : violators) {
                addValidationMessage(validationTarget, violator, message);
            }
        }

    }

    private static void checkNoDistributeInSerialIterates(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        ControlWorkflowAsserts.assertDistributeInDownstreamSerialNotAllowed();
        // Definitions come straight from the workflow here, not from a composite graph. Only the
        // downstream-serial kind is flagged.
        Collection<CollectDefinition> distributeDefinitions = CollectDefinitions.getDistributeDefinitions(workflow);
        if (distributeDefinitions.isEmpty()) {
            return;
        }

        Set<WorkflowElement> violators = new HashSet<WorkflowElement>();
        for (CollectDefinition distributeDefinition : distributeDefinitions) {
            if (distributeDefinition instanceof CollectDefinition.DownstreamSerialIterateCollectDefinition) {
                violators.add(distributeDefinition.getCollectElement());
            }
        }

        if (violators.size() > 0) {
            String message = "Collect and Distribute must have a single output when it ends a resumed iteration.";
            for (WorkflowElement violator : violators) {
                addValidationMessage(validationTarget, violator, message);
            }
        }
    }

    /**
     * Flags an Iterate when one input channel receives more than one connection, except when every
     * one of them comes from a simple-iterate tool. For example, a simple edge then a normal edge
     * to channel c: the simple one is recorded in its own set, and the normal one finds it there
     * and flags. In the reverse order, the simple edge finds c already in visitedNestedTargets and
     * flags. Two simple edges never touch visitedNestedTargets, so they pass.
     */
    private static void checkNoMultipleInputsToIterate(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        Collection<WorkflowEdge> edges = wfGraph.getEdges();
        Set<WorkflowElement> violators = new HashSet<WorkflowElement>();
        Set<WorkflowNodeTarget> visitedNestedTargets = new HashSet<WorkflowNodeTarget>();
        Set<WorkflowNodeTarget> visitedNestedTargetsByOnlySimpleIterate = new HashSet<WorkflowNodeTarget>();
        for (WorkflowEdge edge : edges) {
            WorkflowNode to = edge.getTo();
            if (!to.isBeginControl()) {
                continue;
            }

            WorkflowNodeTarget connectionTarget = new WorkflowNodeTarget(edge);

            ValidIteratableAlgoDefinition definition = tryGetIteratableAlgoDefinition(edge.getConnection());
            // A missing definition counts as not simple, so ordinary tools and inputs follow the
            // stricter branch.
            boolean onlySimpleIterate = definition != null && definition.isSimpleIterate();

            boolean violates = false;
            if (onlySimpleIterate) {
                visitedNestedTargetsByOnlySimpleIterate.add(connectionTarget);
                if (visitedNestedTargets.contains(connectionTarget)) {
                    violates = true;
                }
            } else {
                boolean added = visitedNestedTargets.add(connectionTarget);
                if (!added) {
                    violates = true;
                }
                if (visitedNestedTargetsByOnlySimpleIterate.contains(connectionTarget)) {
                    violates = true;
                }
            }

            if (violates) {
                violators.add(to.getElement());
            }
        }

        if (violators.size() > 0) {
            String message = "Only one connection is allowed to each channel of Iterate";
            for (WorkflowElement violator : violators) {
                addValidationMessage(validationTarget, violator, message);
            }
        }
    }

    /**
     * Gathers the distinct tools that define iterations (valid definition, not simple) and feed an
     * Iterate. When there are several, it drops those downstream of another and flags the rest if
     * more than one remains. For example, A → Iterate and B → Iterate with B downstream of A leave
     * {A}, so no message.
     */
    private static void checkOnlyOneUpstreamDefined(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        ControlWorkflowAsserts.assertOnlyOneUpstreamDefined();
        Set<WorkflowElement> distinctUpstream = new LinkedHashSet<WorkflowElement>();

        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
        for (WorkflowConnection connection : connections) {
            ValidIteratableAlgoDefinition def = tryGetIteratableAlgoDefinitionForIterate(connection);
            if (def == null) {
                continue;
            }

            if (def.isSimpleIterate()) {
                continue;
            }

            distinctUpstream.add(connection.getSource());
        }

        if (distinctUpstream.size() > 1) {
            Set<WorkflowElement> distinctFirstUpstreams = selectNotDownstreamOfOthers(distinctUpstream, workflow, wfGraph);
            if (distinctFirstUpstreams.size() > 1) {
                String message = "Only one tool is allowed to define iterations per workflow";
                for (WorkflowElement violator : distinctFirstUpstreams) {
                    addValidationMessage(validationTarget, violator, message);
                }
            }
        }
    }

    /**
     * Works on a copy and removes from it whatever getDownstream reports for each upstream's node.
     * The loop therefore walks the original set while only the copy changes. Nodes are found by
     * element equality, scanning all nodes for each upstream.
     */
    private static Set<WorkflowElement> selectNotDownstreamOfOthers(Set<WorkflowElement> distinctUpstream, Workflow workflow, WorkflowGraph wfGraph) {
        Set<WorkflowElement> notDownstreamOfOthers = new LinkedHashSet<WorkflowElement>(distinctUpstream);

        for (WorkflowElement upstream : distinctUpstream) {
            Collection<WorkflowNode> nodes = wfGraph.getNodes();
            for (WorkflowNode node : nodes) {
                if (upstream.equals(node.getElement())) {
                    Collection<WorkflowNode> downstreams = node.getDownstream();
                    for (WorkflowNode downstream : downstreams) {
                        WorkflowElement downstreamElement = downstream.getElement();
                        if (notDownstreamOfOthers.contains(downstreamElement)) {
                            notDownstreamOfOthers.remove(downstreamElement);
                        }
                    }
                }
            }
        }

        return notDownstreamOfOthers;
    }

    /**
     * Once any defining tool feeds an Iterate, every top-level Iterate fed directly by a workflow
     * input is flagged. The lookup does not depend on the connection, so each such connection
     * repeats it with the same result.
     */
    private static void checkNoOtherTopLevelIterateWhenUpstreamDefined(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        ControlWorkflowAsserts.assertNoParallelIterationsWhenUpstreamDefined();
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();

        for (WorkflowConnection connection : connections) {
            ValidIteratableAlgoDefinition def = tryGetIteratableAlgoDefinitionForIterate(connection);
            if (def == null) {
                continue;
            }

            if (def.isSimpleIterate()) {
                continue;
            }

            Collection<WorkflowElement> topLevelIterateElements = getTopLevelIterateElements(subWorkflowGraph);
            if (topLevelIterateElements.size() > 0) {
                String message = "Separate iterating paths cannot be added when there is a tool defining iterations";
                for (WorkflowElement violator : topLevelIterateElements) {
                    addValidationMessage(validationTarget, violator, message);
                }
            }
        }
    }

    /**
     * Flags the output element, not the end control, for each graph edge from an end control
     * straight to an output node.
     */
    private static void checkNoCollectToOutput(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        ControlWorkflowAsserts.assertCannotConnectToOutput();
        Collection<WorkflowEdge> edges = wfGraph.getEdges();
        Set<WorkflowElement> violators = new HashSet<WorkflowElement>();
        for (WorkflowEdge edge : edges) {
            WorkflowNode from = edge.getFrom();
            if (!from.isEndControl()) {
                continue;
            }

            WorkflowNode to = edge.getTo();
            if (!to.isOutput()) {
                continue;
            }

            violators.add(to.getElement());
        }

        if (violators.size() > 0) {
            String message = "Collect and Distribute cannot be connected directly to an output. Connect the output to the element upstream of Collect and Distribute instead.";
            for (WorkflowElement violator : violators) {
                addValidationMessage(validationTarget, violator, message);
            }
        }
    }

    /**
     * Inputs feeding an Iterate must have their unique input parameter with neither a value nor a
     * role. The value test comes first and continues, so each input gets at most one of the two
     * messages. Inputs without that parameter are skipped.
     */
    private static void checkNoPreconfiguredInputToIterate(Workflow workflow, WorkflowGraph wfGraph, SubWorkflowGraph subWorkflowGraph, WorkflowValidationObject validationTarget) {
        Collection<WorkflowEdge> edges = wfGraph.getEdges();
        Set<WorkflowElement> violatorsByPreconfiguredInput = new HashSet<WorkflowElement>();
        Set<WorkflowElement> violatorsByRole = new HashSet<WorkflowElement>();
        for (WorkflowEdge edge : edges) {
            WorkflowNode from = edge.getFrom();
            if (!from.isInput()) {
                continue;
            }

            WorkflowNode to = edge.getTo();
            if (!to.isBeginControl()) {
                continue;
            }

            WorkflowElement inputElement = from.getElement();

            AlgoParameters algoParameters = WorkflowBaseTool.toAlgoParameters(inputElement);
            Map<String, Parameter<?>> map = algoParameters.asMap();
            Parameter<?> parameter = map.get(WorkflowBaseTool.getUniqueInputParameterKey());
            if (parameter == null) {
                continue;
            }

            if (parameter.getValue() != null) {
                violatorsByPreconfiguredInput.add(inputElement);
                continue;
            }

            if (parameter.getRole() != null) {
                violatorsByRole.add(inputElement);
            }
        }

        if (violatorsByPreconfiguredInput.size() > 0) {
            String message = "Input element connecting to Iterate cannot be preconfigured";
            for (WorkflowElement violator : violatorsByPreconfiguredInput) {
                addValidationMessage(validationTarget, violator, message);
            }
        }

        if (violatorsByRole.size() > 0) {
            String message = "Input element connecting to Iterate cannot have a workflow role";
            for (WorkflowElement violator : violatorsByRole) {
                addValidationMessage(validationTarget, violator, message);
            }
        }
    }

    /**
     * Returns null unless the connection targets a begin control; otherwise returns the source's
     * valid definition, which may also be null.
     */
    private static ValidIteratableAlgoDefinition tryGetIteratableAlgoDefinitionForIterate(WorkflowConnection connection) {
        WorkflowElement targetElement = connection.getTarget();
        BeginControlType targetBeginControlType = BeginControlType.tryGetBeginControlType(targetElement);
        if (targetBeginControlType == null) {
            return null;
        }
        return tryGetIteratableAlgoDefinition(connection);
    }

    /**
     * Null when the connection's source has no valid iteratable definition, as the callers' null
     * tests expect.
     */
    private static ValidIteratableAlgoDefinition tryGetIteratableAlgoDefinition(WorkflowConnection connection) {
        return WorkflowElementQueries.getIteratableAlgoDefinitionIfValid(connection);
    }

    /**
     * Keeps only outgoing edges whose output channel index equals the incoming edge's input index.
     * For example, entering on channel 1 follows only channel 1 out. An edge into a nested begin
     * control recurses with that edge as the new incoming one. Any other edge becomes a target
     * keyed by node and input channel, and the LinkedHashSet drops repeats.
     */
    private static Collection<WorkflowNodeTarget> getTargetsViaControl(WorkflowNode controlNode, WorkflowEdge incomingEdge) {
        int incomingTandemChannelIndex = getIncomingTandemChannelIndex(incomingEdge.getConnection());
        Collection<WorkflowEdge> outgoingEdges = controlNode.getOutgoingEdges();

        Collection<WorkflowNodeTarget> result = new LinkedHashSet<WorkflowNodeTarget>();
        for (WorkflowEdge outgoingEdge : outgoingEdges) {
            int outgoingTandemChannelIndex = getOutgoingTandemChannelIndex(outgoingEdge.getConnection());
            if (outgoingTandemChannelIndex != incomingTandemChannelIndex) {
                continue;
            }

            WorkflowNode downstreamOfControl = outgoingEdge.getTo();
            if (downstreamOfControl.isBeginControl()) {
                Collection<WorkflowNodeTarget> forDownstream = getTargetsViaControl(downstreamOfControl, outgoingEdge);
                result.addAll(forDownstream);
            } else {
                result.add(new WorkflowNodeTarget(outgoingEdge));
            }
        }

        return result;
    }

    private static int getOutgoingTandemChannelIndex(WorkflowConnection connection) {
        ControlWorkflowAsserts.assertConnectionOutputChannelIsForSource();
        // The output reference belongs to the connection's source, so this is the channel used on
        // leaving an Iterate.
        String outputChannelClassKey = connection.getOutputReference().getClassKey();
        int outputChannelIndex = TandemChannels.getOutputChannelIndexByClassKey(outputChannelClassKey);
        return outputChannelIndex;
    }

    private static int getIncomingTandemChannelIndex(WorkflowConnection connection) {
        ControlWorkflowAsserts.assertConnectionInputChannelIsForTarget();
        // The input reference belongs to the target, so this is the Iterate channel the connection
        // enters.
        String inputChannelClassKey = connection.getInputReference().getClassKey();
        int inputChannelIndex = TandemChannels.getInputChannelIndexByClassKey(inputChannelClassKey);
        return inputChannelIndex;
    }

    /**
     * Uses Objects.equals, so two null keys count as equal and a null never throws.
     */
    private static boolean channelEquals(String lhsChannelClassKey, String rhsChannelClassKey) {
        return Objects.equals(lhsChannelClassKey, rhsChannelClassKey);
    }

    /**
     * Value key for a node plus a channel class key, used in the hash sets and maps above; equals
     * and hashCode both cover both fields. equals requires a non-null node on the left. Subclasses
     * inherit it, so a source and a target with the same node and key compare equal.
     */
    private static class WorkflowNodeAndChannel {

        private final WorkflowNode node;
        private final String channelClassKey;

        public WorkflowNodeAndChannel(WorkflowNode node, String channelClassKey) {
            this.node = node;
            this.channelClassKey = channelClassKey;
        }

        public WorkflowNode getNode() {
            return node;
        }

        public String getChannelClassKey() {
            return channelClassKey;
        }

        @Override
        public int hashCode() {
            return Objects.hash(node, channelClassKey);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof WorkflowNodeAndChannel) {
                WorkflowNodeAndChannel that = (WorkflowNodeAndChannel) obj;
                return this.node.equals(that.node) && channelEquals(this.channelClassKey, that.channelClassKey);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return this.node + ": " + this.channelClassKey;
        }
    }

    /**
     * Keyed by the edge's upstream node and the output channel it leaves on.
     */
    private static class WorkflowNodeSource extends WorkflowNodeAndChannel {

        public WorkflowNodeSource(WorkflowEdge incomingEdge) {
            super(incomingEdge.getFrom(), incomingEdge.getFromChannelClassKey());
        }
    }

    /**
     * Keyed by the edge's downstream node and the input channel it enters on.
     */
    private static class WorkflowNodeTarget extends WorkflowNodeAndChannel {

        public WorkflowNodeTarget(WorkflowEdge outgoingEdge) {
            super(outgoingEdge.getTo(), outgoingEdge.getToChannelClassKey());
        }
    }

    /**
     * Creates the element's validation if needed and adds the failure under VALIDATION_SOURCE, so
     * the next validate call removes it.
     */
    private static void addValidationMessage(WorkflowValidationObject target, WorkflowElement relatedElement, String message) {
        WorkflowElementValidation forElement = target.getOrCreateValidation(relatedElement);
        forElement.addFailedValidation(VALIDATION_SOURCE, message);
    }

    /**
     * For elements found in split sub-workflows, the message goes on the matching original
     * element.
     */
    private static void addValidationMessageForElementInSplit(WorkflowValidationObject target, WorkflowElement relatedElement, String message, Workflow originalWorkflow) {
        WorkflowElement originalRelatedElement = findOriginal(relatedElement, originalWorkflow);
        addValidationMessage(target, originalRelatedElement, message);
    }

    /**
     * Searches elements, then inputs, then outputs, by unique id. When none match it throws, and
     * the exception leaves validate, because the checks run outside the splitter's try block.
     */
    private static WorkflowElement findOriginal(WorkflowElement findElement, Workflow originalWorkflow) {
        WorkflowElement inElements = findOriginal(findElement, originalWorkflow.getWorkflowElements());
        if (inElements != null) {
            return inElements;
        }

        WorkflowElement inInputs = findOriginal(findElement, originalWorkflow.getWorkflowInputs());
        if (inInputs != null) {
            return inInputs;
        }

        WorkflowElement inOutputs = findOriginal(findElement, originalWorkflow.getWorkflowOutputs());
        if (inOutputs != null) {
            return inOutputs;
        }

        throw new ControlWorkflowValidatorUnexpectedException("Validation failure for unexpected element " + findElement.getName());
    }

    /**
     * Linear scan returning the first element with an equal unique id, or null. findElement must
     * have a non-null unique id.
     */
    private static WorkflowElement findOriginal(WorkflowElement findElement, Collection<? extends WorkflowElement> lookAmong) {
        for (WorkflowElement element : lookAmong) {
            if (findElement.getUniqueId().equals(element.getUniqueId())) {
                return element;
            }
        }

        return null;
    }

    /**
     * Collects the original Iterate elements that the sub-workflow graph shows fed directly by an
     * original workflow input, ignoring all other edge kinds. The result is empty when no input
     * feeds an Iterate directly.
     */
    private static Collection<WorkflowElement> getTopLevelIterateElements(SubWorkflowGraph subWorkflowGraph) {
        Collection<SubWorkflowConnection<?, ?>> edges = subWorkflowGraph.getEdges();
        Set<WorkflowElement> topLevelIterates = new HashSet<WorkflowElement>();
        for (SubWorkflowConnection<?, ?> edge : edges) {
            ConnectionSource source = edge.getSource();
            if (!(source instanceof OriginalWorkflowInputElement)) {
                continue;
            }
            ConnectionTarget target = edge.getTarget();
            if (!(target instanceof OriginalBeginControlConnectionTarget)) {
                continue;
            }
            WorkflowElement iterateElement = ((OriginalBeginControlConnectionTarget) target).getOriginalControlElement();
            topLevelIterates.add(iterateElement);
        }

        return topLevelIterates;
    }

    /**
     * Marker type with no members, used only through the VALIDATION_SOURCE instance.
     */
    private static class ControlWorkflowValidationSource implements WorkflowValidationSource {

    }
}

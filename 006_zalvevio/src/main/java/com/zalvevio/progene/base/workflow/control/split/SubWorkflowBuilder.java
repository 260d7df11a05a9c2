/*
 * Collects, for one sub-workflow of a split, the original element nodes and internal edges that
 * belong to it. It hands out cross-sub-workflow input and output elements for connections that
 * cross its boundary, and finally turns all of this into a Workflow. Callers first set the element
 * nodes, then add internal edges and request connection sources and targets. Each request finds or
 * creates one CrossSubWorkflowOutputElement or CrossSubWorkflowInputElement per key, so repeated
 * requests for an equal key share it. build then works out which original workflow outputs are
 * replaced by cross output elements, exports the remaining elements, adds input and output beans
 * for every cross element, wires internal and boundary connections, and passes the assembled
 * WorkflowBean through the environment's post-processor.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.ExternallyGivenAlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.IterateControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.IterateFailureMode;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBackcheckBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementOriginalBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementBackcheckEndControlConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementEndControlConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementOriginalEndControlConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParameters;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.BaseWorkflowElement;
import com.zalvevio.api.clc.workflows.OutputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;
import com.zalvevio.progene.base.workflow.control.split.inject.ControlInfoInjector;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;
import com.zalvevio.progene.base.workflow.control.util.WorkflowElementQueries;
import com.zalvevio.progene.base.workflow.util.WorkflowBeanInternalCreationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Builds sub-workflows for a {@link SubWorkflowSplitter} operation
 */
class SubWorkflowBuilder extends SubWorkflowBuilderBase {

    /**
     * Used only by warn, which routes messages through the environment's WarningReceiver with this
     * logger.
     */
    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "SubWorkflowBuilder");
    /**
     * Read in buildWorkflow to decide whether an externally-set metadata holder element is added
     * to the bean.
     */
    private final SubWorkflowSplitterSettings settings;
    /**
     * Supplies input ranks: a rank for original elements kept in this sub-workflow, and a possibly
     * null rank for each new cross input element.
     */
    private final SubWorkflowBuilder.OriginalInputRankProvider originalInputRankProvider;

    /**
     * Must be set through setElementNodes before isFor, getElementNodes,
     * removeElementNodeCheckEmpty, build or toString is called, since each of them dereferences
     * it. removeElementNodeCheckEmpty replaces it with its own ArrayList copy.
     */
    private Collection<CompositeWorkflowGraph.CompositeWorkflowElementNode> elementNodes;
    private final WorkflowSerializer wfSerializer = new WorkflowSerializer();
    /**
     * Original connections whose two ends both lie in this sub-workflow. build exports each one
     * unless an end is an output replaced by a cross output element, and the output-override
     * passes scan these edges.
     */
    private final Collection<CompositeWorkflowGraph.CompositeWorkflowConnectionEdge> internalEdges = new ArrayList<CompositeWorkflowGraph.CompositeWorkflowConnectionEdge>();
    /**
     * One cross output element per ConnectionSourceKey; a request with an equal key reuses the
     * entry. Nothing here removes entries, so the index given at creation (size plus one) counts
     * 1, 2, 3 in creation order.
     */
    private final Map<ConnectionSourceKey, CrossSubWorkflowOutputElement> crossOutputElements = new HashMap<ConnectionSourceKey, CrossSubWorkflowOutputElement>();
    /**
     * Same scheme as crossOutputElements, keyed by the connection target. During build each entry
     * becomes a workflow input bean plus a connection into its target.
     */
    private final Map<InputElementConnectionTargetKey, CrossSubWorkflowInputElement> crossInputElements = new HashMap<InputElementConnectionTargetKey, CrossSubWorkflowInputElement>();
    /**
     * Filled only during build: maps an original workflow output node to the cross output elements
     * that take its place. After unidentifyWorkflowOutputsSharingCrossOutputElements, each cross
     * output element appears under at most one output node.
     */
    private final Map<CompositeWorkflowGraph.CompositeWorkflowElementNode, Collection<CrossSubWorkflowOutputElement>> originalToOverridingCrossOutputElements = new HashMap<CompositeWorkflowGraph.CompositeWorkflowElementNode, Collection<CrossSubWorkflowOutputElement>>();
    /**
     * Issues execution numbers for the new input and output beans; each build call draws one fresh
     * number per cross element.
     */
    private final ExecutionNumberProvider executionNumberProvider;
    /**
     * Copied unchanged, together with workflowVersion, onto the WorkflowBean in buildWorkflow.
     */
    private final String workflowBuildId;
    private double workflowVersion;

    /**
     * Stores the collaborators only; the element nodes are supplied afterwards through
     * setElementNodes.
     */
    public SubWorkflowBuilder(SubWorkflowKey owner, String workflowBuildId, double workflowVersion, SubWorkflowSplitterEnvironment environment,
                              SubWorkflowBuilder.OriginalInputRankProvider originalInputRankProvider, ExecutionNumberProvider executionNumberProvider,
                              SubWorkflowSplitterSettings settings) {
        super(owner, environment);
        this.workflowBuildId = workflowBuildId;
        this.workflowVersion = workflowVersion;
        this.originalInputRankProvider = originalInputRankProvider;
        this.executionNumberProvider = executionNumberProvider;
        this.settings = settings;
    }

    /**
     * Membership test on the current node collection; a node removed through
     * removeElementNodeCheckEmpty no longer counts.
     */
    public boolean isFor(CompositeWorkflowGraph.CompositeWorkflowElementNode elementNode) {
        return elementNodes.contains(elementNode);
    }

    /**
     * Returns this so calls can be chained. The collection is stored as given and is only copied
     * once a node is removed.
     */
    public SubWorkflowBuilder setElementNodes(Collection<CompositeWorkflowGraph.CompositeWorkflowElementNode> elementNodes) {
        this.elementNodes = elementNodes;
        return this;
    }

    public Collection<CompositeWorkflowGraph.CompositeWorkflowElementNode> getElementNodes() {
        return this.elementNodes;
    }

    /**
     * Chained like setElementNodes. Edges are appended in call order, and buildWorkflow exports
     * their connections in that order.
     */
    public SubWorkflowBuilder addInternalEdge(CompositeWorkflowGraph.CompositeWorkflowConnectionEdge edge) {
        this.internalEdges.add(edge);
        return this;
    }

    /**
     * Chooses the kind of source for a connection leaving this sub-workflow. A connection from an
     * ordinary element to a non-preserved end control yields an end-control source carrying the
     * target's output info. From a preserved end control, the source carries the source element's
     * info. From a preserved begin control or any other element, it is a plain
     * OutputElementConnectionSource. From a non-preserved begin control, no cross output element
     * is created here at all.
     */
    public ConnectionSource getOrCreateConnectionSource(WorkflowConnection connection) {
        ConnectionSourceKey key = new ConnectionSourceKey(connection);
        WorkflowElement originalSource = connection.getSource();
        AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
        WarningReceiver warningReceiver = environment.getWarningReceiver();
        if (isBeginControl(originalSource)) {
            if (isPreservedBeginControl(originalSource)) {
                CrossSubWorkflowOutputElement crossOutputElement = getOrCreateCrossOutputElement(key);
                crossOutputElement.markUsedForNonControl();
                String originalToChannelClassKey = SplitInternalUtils.getOriginalToChannelClassKeyIfBeginControl(connection, algoParametersAccessor, warningReceiver);
                return new OutputElementConnectionSource(crossOutputElement, originalToChannelClassKey);
            } else {
                // Non-preserved begin controls do not become cross outputs; the connection is
                // represented by the control input returned from getOrCreateControlInputAsSource.
                return getOrCreateControlInputAsSource(connection);
            }
        } else {
            // Created before the end-control checks, so every branch below works on the same cross
            // output element for this key.
            CrossSubWorkflowOutputElement crossOutputElement = getOrCreateCrossOutputElement(key);
            WorkflowElement originalTarget = connection.getTarget();
            if (isEndControl(originalTarget)) {
                // A preserved end-control target does not return here; it falls through to the
                // checks below.
                if (!isPreservedEndControl(originalTarget)) {
                    return asOutputElementEndControlConnectionSource(connection, originalTarget, crossOutputElement);
                }
            }
            // Checked after the target, so when both ends are end controls and the target is not
            // preserved, the target's control info is the one used.
            if (isPreservedEndControl(originalSource)) {
                return asOutputElementEndControlConnectionSource(connection, originalSource, crossOutputElement);
            }
            String originalToChannelClassKey = SplitInternalUtils.getOriginalToChannelClassKeyIfBeginControl(connection, algoParametersAccessor, warningReceiver);
            // Marked non-control only on this plain path; the end-control paths mark the element
            // as control inside asOutputElementEndControlConnectionSource.
            crossOutputElement.markUsedForNonControl();
            return new OutputElementConnectionSource(crossOutputElement, originalToChannelClassKey);
        }
    }

    /**
     * Target-side counterpart of getOrCreateConnectionSource. End-control targets are accepted
     * only when preserved. Connections from begin controls must go through
     * getConnectionTargetFromBeginControl instead.
     */
    public ConnectionTarget getOrCreateConnectionTarget(WorkflowConnection connection) {
        InputElementConnectionTargetKey key = new InputElementConnectionTargetKey(connection);
        WorkflowElement originalTarget = connection.getTarget();
        if (isEndControl(originalTarget)) {
            if (isPreservedEndControl(originalTarget)) {
                return getConnectionTargetForPreservedControl(connection);
            } else {
                throw new SubWorkflowBuilderException("Expected end-control-as-targets to be in empty sub-workflows");
            }
        }
        // The cross input element is registered before the begin-control check below, so a call
        // that throws still leaves its entry in crossInputElements.
        CrossSubWorkflowInputElement crossInputElement = getOrCreateCrossInputElement(key);
        WorkflowElement originalSource = connection.getSource();
        if (isBeginControl(originalSource)) {
            throw new SubWorkflowBuilderException("Did not expect this to be called when connecting from a begin-control");
        }
        crossInputElement.markUsedForNonControl();
        return new InputElementConnectionTarget(crossInputElement);
    }

    /**
     * Handles a connection whose target is a preserved control. A preserved end control gets a
     * plain input target. A preserved begin control gets a begin-control target whose injected
     * control infos are looked up by this same connection.
     */
    public ConnectionTarget getConnectionTargetForPreservedControl(WorkflowConnection controlToElement) {
        InputElementConnectionTargetKey key = new InputElementConnectionTargetKey(controlToElement);
        CrossSubWorkflowInputElement crossInputElement = getOrCreateCrossInputElement(key);
        WorkflowElement originalTarget = controlToElement.getTarget();
        if (isPreservedEndControl(originalTarget)) {
            crossInputElement.markUsedForNonControl();
            return new InputElementConnectionTarget(crossInputElement);
        } else if (isPreservedBeginControl(originalTarget)) {
            return asInputElementBeginControlConnectionTarget(originalTarget, crossInputElement, controlToElement);
        } else {
            throw new SubWorkflowBuilderException("Only expected this to be called for preserved controls");
        }
    }

    /**
     * toControl enters a begin control and controlToElement leaves it. The key and the cross input
     * come from controlToElement, the control input info from that begin control, and the injected
     * begin-control infos from toControl.
     */
    public ConnectionTarget getConnectionTargetFromBeginControl(WorkflowConnection toControl, WorkflowConnection controlToElement) {
        InputElementConnectionTargetKey key = new InputElementConnectionTargetKey(controlToElement);
        CrossSubWorkflowInputElement crossInputElement = getOrCreateCrossInputElement(key);
        WorkflowElement originalTarget = controlToElement.getTarget();
        WorkflowElement originalSource = controlToElement.getSource();
        if (isBeginControl(originalSource)) {
            // This tests the target of controlToElement, so it rejects a begin control that feeds
            // straight into a preserved begin control.
            if (isPreservedBeginControl(originalTarget)) {
                throw new SubWorkflowBuilderException("Did not expect this to be called for preserved begin-controls");
            }
            return asInputElementBeginControlConnectionTarget(originalSource, crossInputElement, toControl);
        } else {
            throw new SubWorkflowBuilderException("Did not expect this to be called for connection " + controlToElement);
        }
    }

    /**
     * Creates or reuses the cross output for a backcheck ending and marks it for backchecking. All
     * original endings must agree on their control output info, and the channel class key is the
     * constant that marks it irrelevant.
     */
    public OutputElementEndControlConnectionSource getOrCreateBackcheckConnectionSource(CompositeWorkflowGraph.BackcheckEnding ending, Collection<CompositeWorkflowGraph.ControlNodeAndConnections> originalEndings) {
        ConnectionSourceKey key = ending.getConnectionSourceKey();
        CrossSubWorkflowOutputElement crossOutputElement = getOrCreateCrossOutputElement(key);
        crossOutputElement.markUsedForBackchecking();
        ControlWorkflowOutputInfo info = getBackcheckControlOutputInfo(originalEndings);
        String originalToChannelClassKey = OutputElementConnectionSource.ORIGINAL_TO_CHANNEL_CLASS_KEY_IRRELEVANT;
        return new OutputElementBackcheckEndControlConnectionSource(crossOutputElement, originalToChannelClassKey, info);
    }

    /**
     * Backcheck counterpart on the input side. The info is taken from the original beginnings with
     * the channel mode switched to the backcheck mode.
     */
    public InputElementBeginControlConnectionTarget getOrCreateBackcheckConnectionTarget(CompositeWorkflowGraph.BackcheckBeginning beginning, Collection<CompositeWorkflowGraph.ControlNodeAndConnections> originalBeginnings) {
        InputElementConnectionTargetKey key = beginning.getConnectionTargetKey();
        CrossSubWorkflowInputElement crossInputElement = getOrCreateCrossInputElement(key);
        crossInputElement.markUsedForBackchecking();
        ControlWorkflowInputInfo info = getBackcheckControlInputInfo(originalBeginnings);
        return new InputElementBackcheckBeginControlConnectionTarget(crossInputElement, info);
    }

    /**
     * Linear scan over all cross input keys, comparing the source end of each key's connection
     * with that of the given connection. The control or non-control mark an element carries is not
     * consulted.
     */
    public boolean hasControlInputElementWithSameSourceAs(WorkflowConnection connection) {
        WorkflowConnectionSource lookForSource = new WorkflowConnectionSource(connection);
        for (InputElementConnectionTargetKey each: crossInputElements.keySet()) {
            WorkflowConnectionSource curConnectionSource = new WorkflowConnectionSource(each.getConnection());
            if (lookForSource.equals(curConnectionSource)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same kind of scan as hasControlInputElementWithSameSourceAs, but over the cross output keys
     * and comparing target ends.
     */
    public boolean hasControlOutputElementConnectedToSameTargetAs(WorkflowConnection connection) {
        WorkflowConnectionTarget lookForTarget = new WorkflowConnectionTarget(connection);
        for (ConnectionSourceKey each: crossOutputElements.keySet()) {
            WorkflowConnectionTarget targetEnd = new WorkflowConnectionTarget(each.getConnection());
            if (lookForTarget.equals(targetEnd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan over internalEdges; returns true as soon as any edge ends at the node.
     */
    public boolean hasIncomingInternalEdge(CompositeWorkflowGraph.CompositeWorkflowElementNode elementNode) {
        for (CompositeWorkflowGraph.CompositeWorkflowConnectionEdge internalEdge: internalEdges) {
            CompositeWorkflowGraph.CompositeWorkflowElementNode target = internalEdge.getTarget();
            if (target.equals(elementNode)) return true;
        }
        return false;
    }

    /** @return true if this builder is now empty */
    public boolean removeElementNodeCheckEmpty(CompositeWorkflowGraph.CompositeWorkflowElementNode elementNode) {
        // Copies before removing, so the collection passed to setElementNodes is left as it was;
        // remove drops only the first equal node.
        this.elementNodes = new ArrayList<CompositeWorkflowGraph.CompositeWorkflowElementNode>(this.elementNodes);
        this.elementNodes.remove(elementNode);
        return elementNodes.isEmpty(); 
    }

    /**
     * Order matters here: the override map must be complete before buildWorkflow decides which
     * original outputs to skip and which names the cross outputs get. A second build call runs
     * registration again against the already filled map, which takes the duplicate-warning path,
     * and it draws new execution numbers.
     */
    public SubWorkflow build() {
        identifyWorkflowOutputsOverriddenByCrossOutputElements();
        Workflow wf = buildWorkflow();
        return new SubWorkflow(owner, wf);
    }

    /**
     * Reverse lookup by value: scans crossOutputElements for the entry holding this element and
     * returns only that key's source element. No match produces a warning and an empty set rather
     * than an exception.
     */
    public Collection<WorkflowElement> getWorkflowElementsUpstreamOf(CrossSubWorkflowOutputElement outputElement) {
        for (Map.Entry<ConnectionSourceKey, CrossSubWorkflowOutputElement> entry: crossOutputElements.entrySet()) {
            if (outputElement.equals(entry.getValue())) {
                ConnectionSourceKey key = entry.getKey();
                WorkflowElement source = key.getSource();
                return Collections.singleton(source);
            }
        }
        warn("Did not find any connections to " + outputElement);
        return Collections.emptySet();
    }

    /**
     * For cross-output-elements, some may also represent real workflow outputs.
     */
    public Collection<Pair<CrossSubWorkflowOutputElement,CompositeWorkflowGraph.CompositeWorkflowElementNode>> getCrossOutputElementsAlsoMappingToOriginalOutputs() {
        // Flattens the override map into one pair per cross output element; only meaningful after
        // build, since the map is filled there. For example, an output node O replaced by elements
        // X and Y gives the pairs (X, O) and (Y, O), in HashMap order.
        Collection<Pair<CrossSubWorkflowOutputElement,CompositeWorkflowGraph.CompositeWorkflowElementNode>> result = new ArrayList<Pair<CrossSubWorkflowOutputElement,CompositeWorkflowGraph.CompositeWorkflowElementNode>>();
        Set<Map.Entry<CompositeWorkflowGraph.CompositeWorkflowElementNode, Collection<CrossSubWorkflowOutputElement>>> entrySet = originalToOverridingCrossOutputElements.entrySet();
        for (Map.Entry<CompositeWorkflowGraph.CompositeWorkflowElementNode, Collection<CrossSubWorkflowOutputElement>> entry: entrySet) {
            Collection<CrossSubWorkflowOutputElement> outputElements = entry.getValue();
            CompositeWorkflowGraph.CompositeWorkflowElementNode elementNode = entry.getKey();
            for (CrossSubWorkflowOutputElement outputElement: outputElements) {
                result.add(Pair.of(outputElement, elementNode));
            }
        }
        return result;
    }
    
    /**
     * The index is size plus one at creation time. With keys K1 then K2, the elements get 1 and 2,
     * and a later request for K1 returns the first element unchanged.
     */
    private CrossSubWorkflowOutputElement getOrCreateCrossOutputElement(ConnectionSourceKey key) {
        CrossSubWorkflowOutputElement crossOutputElement = crossOutputElements.get(key);
        if (crossOutputElement == null) {
            crossOutputElement = new CrossSubWorkflowOutputElement(owner, crossOutputElements.size() + 1);
            crossOutputElements.put(key, crossOutputElement);
        }
        return crossOutputElement;
    }

    /**
     * Same numbering as getOrCreateCrossOutputElement, counted separately for inputs.
     */
    private CrossSubWorkflowInputElement getOrCreateCrossInputElement(InputElementConnectionTargetKey key) {
        CrossSubWorkflowInputElement crossInputElement = crossInputElements.get(key);
        if (crossInputElement == null) {
            crossInputElement = new CrossSubWorkflowInputElement(owner, crossInputElements.size() + 1);
            crossInputElements.put(key, crossInputElement);
        }
        return crossInputElement;
    }

    /**
     * Returns false for elements that are not end controls at all, so callers can use it without
     * checking isEndControl first.
     */
    private boolean isPreservedEndControl(WorkflowElement element) {
        AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
        EndControlType endControlType = EndControlType.tryGetEndControlType(element, algoParametersAccessor);
        if (endControlType != null) {
            return endControlType.isPreserveInSplit();
        } else {
            return false;
        }
    }

    /**
     * Unlike the end-control check, this needs no parameter accessor; anything that is not a begin
     * control gives false.
     */
    private boolean isPreservedBeginControl(WorkflowElement element) {
        BeginControlType beginControlType = BeginControlType.tryGetBeginControlType(element);
        if (beginControlType != null) {
            return beginControlType.isPreserveInSplit();
        } else {
            return false;
        }
    }

    /**
     * Shared by both end-control branches of getOrCreateConnectionSource. endControlElement is the
     * element whose control output info is attached, and it is also kept on the returned source.
     */
    private OutputElementEndControlConnectionSource asOutputElementEndControlConnectionSource(WorkflowConnection connection, WorkflowElement endControlElement, CrossSubWorkflowOutputElement crossOutputElement) {
        AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
        WarningReceiver warningReceiver = environment.getWarningReceiver();
        String originalToChannelClassKey = SplitInternalUtils.getOriginalToChannelClassKeyIfBeginControl(connection, algoParametersAccessor, warningReceiver);
        crossOutputElement.markUsedForControl();
        ControlWorkflowOutputInfo info = getControlOutputInfo(endControlElement);
        return new OutputElementOriginalEndControlConnectionSource(crossOutputElement, originalToChannelClassKey, info, endControlElement);
    }

    /**
     * Marks the input as carrying control, and bundles the begin control's input info with the
     * control infos the injector holds for the connection entering that control.
     */
    private InputElementOriginalBeginControlConnectionTarget asInputElementBeginControlConnectionTarget(WorkflowElement beginControlElement, CrossSubWorkflowInputElement crossInputElement, WorkflowConnection toControl) {
        crossInputElement.markUsedForControl();
        ControlWorkflowInputInfo info = getControlInputInfo(beginControlElement);
        ControlInfoInjector controlInfoInjector = environment.getControlInfoInjector();
        Collection<InjectedBeginControlInfo> beginControlInfos = controlInfoInjector.getBeginControlInfos(toControl);
        return new InputElementOriginalBeginControlConnectionTarget(crossInputElement, info, beginControlInfos, beginControlElement);
    }

    /**
     * Requires at least one ending. The first ending's info is the reference, and every later one
     * must be equivalent to it. For example, endings A, B and C with equivalent infos return A's
     * info; if B's differs, the call throws naming A's and B's info.
     */
    private ControlWorkflowOutputInfo getBackcheckControlOutputInfo(Collection<CompositeWorkflowGraph.ControlNodeAndConnections> originalEndings) throws SubWorkflowBuilderException {
        if (originalEndings.isEmpty()) {
            throw new SubWorkflowBuilderException("Got no original endings for backcheck node");
        }
        ControlWorkflowOutputInfo result = null;
        for (CompositeWorkflowGraph.ControlNodeAndConnections originalEnding: originalEndings) {
            ControlWorkflowOutputInfo curInfo = getControlOutputInfo(originalEnding.getWorkflowNode().getElement());
            if (result == null) {
                result = curInfo;
            } else {
                if (!result.isEquivalentTo(curInfo)) {
                    throw new SubWorkflowBuilderException("Ambiguous endings for backcheck node: " + result + " and " + curInfo);
                }
            }
        }
        return result;
    }

    /**
     * Same rule as the output-side method: empty input throws and all infos must be equivalent to
     * the first. Each info is first rewritten by the single-element overload below, so only
     * iterate beginnings pass.
     */
    private ControlWorkflowInputInfo getBackcheckControlInputInfo(Collection<CompositeWorkflowGraph.ControlNodeAndConnections> originalBeginnings) {
        if (originalBeginnings.isEmpty()) {
            throw new SubWorkflowBuilderException("Got no original beginnings for backcheck node");
        }
        ControlWorkflowInputInfo result = null;
        for (CompositeWorkflowGraph.ControlNodeAndConnections originalBeginning: originalBeginnings) {
            ControlWorkflowInputInfo curInfo = getBackcheckControlInputInfo(originalBeginning.getWorkflowNode().getElement());
            if (result == null) {
                result = curInfo;
            } else {
                if (!result.isEquivalentTo(curInfo)) {
                    throw new SubWorkflowBuilderException("Ambiguous beginnings for backcheck node: " + result + " and " + curInfo);
                }
            }
        }
        return result;
    }

    /**
     * Only iterate input infos are supported. The result keeps the original failure mode but
     * replaces the channel mode with IterateChannelMode.getForBackcheck(). Any other info type
     * throws, naming the element's class key.
     */
    private ControlWorkflowInputInfo getBackcheckControlInputInfo(WorkflowElement originalElement) {
        ControlWorkflowInputInfo controlInputInfo = getControlInputInfo(originalElement);
        if (controlInputInfo instanceof IterateControlWorkflowInputInfo) {
            IterateChannelMode channelMode = IterateChannelMode.getForBackcheck();
            IterateControlWorkflowInputInfo iterateInfo = (IterateControlWorkflowInputInfo) controlInputInfo;
            IterateFailureMode failureMode = iterateInfo.getFailureMode();
            return new IterateControlWorkflowInputInfo(channelMode, failureMode);
        } else {
            throw new SubWorkflowBuilderException("Need to implement support for " + originalElement.getClassKey());
        }
    }

    /**
     * Three passes in a fixed order. The two identify passes add registrations, and the last one
     * removes outputs whose cross elements are shared, so it has to run after both.
     */
    private void identifyWorkflowOutputsOverriddenByCrossOutputElements() {
        identifyWorkflowOutputsAlsoMappedToCrossOutputElements();
        identifyWorkflowOutputsAlsoGoingThroughPreservedEndControls();
        unidentifyWorkflowOutputsSharingCrossOutputElements();
    }

    /**
     * For each internal edge into an original output node, looks up a cross output element under
     * an equal ConnectionSourceKey built from the same original connection. A hit registers the
     * output as replaced by that cross element.
     */
    private void identifyWorkflowOutputsAlsoMappedToCrossOutputElements() {
        ControlWorkflowAsserts.assertOnlyOneOutputPerChannel();
        for (CompositeWorkflowGraph.CompositeWorkflowConnectionEdge edge: internalEdges) {
            CompositeWorkflowGraph.CompositeWorkflowElementNode target = edge.getTarget();
            if (target.isOutput()) {
                ConnectionSourceKey key = new ConnectionSourceKey(edge.getOriginalConnection());
                CrossSubWorkflowOutputElement crossOutputElement = crossOutputElements.get(key);
                if (crossOutputElement != null) {
                    registerOriginalReplacedByCrossOutputElement(target, crossOutputElement);
                }
            }
        }
    }

    /**
     * For each internal edge into an output node, registers as replacements the cross output
     * elements reached from the same source end through a preserved end control inside this
     * sub-workflow.
     */
    private void identifyWorkflowOutputsAlsoGoingThroughPreservedEndControls() {
        for (CompositeWorkflowGraph.CompositeWorkflowConnectionEdge edge: internalEdges) {
            CompositeWorkflowGraph.CompositeWorkflowElementNode target = edge.getTarget();
            if (!target.isOutput()) continue;
            WorkflowConnectionSource connectionSource = new WorkflowConnectionSource(edge.getOriginalConnection());
            Collection<CrossSubWorkflowOutputElement> downstreamOfSame = findCrossWorkflowElementsDownstreamOfSameChannel(connectionSource);
            for (CrossSubWorkflowOutputElement crossOutputElement: downstreamOfSame) {
                registerOriginalReplacedByCrossOutputElement(target, crossOutputElement);
            }
        }
    }

    /**
     * The first pass records, per cross output element, the first output node seen, and collects
     * elements that appear under more than one output node. The second pass drops every output
     * node holding such an element, together with all its registrations. For example, if outputs A
     * and B both list X and A also lists Y, then both A and B are removed. Both are then exported
     * as ordinary outputs, and X and Y keep their own output keys.
     */
    private void unidentifyWorkflowOutputsSharingCrossOutputElements() {
        ControlWorkflowAsserts.assertMultipleForwardToOutputDuplicates();
        Map<CrossSubWorkflowOutputElement, CompositeWorkflowGraph.CompositeWorkflowElementNode> crossToRepresentative = new HashMap<CrossSubWorkflowOutputElement, CompositeWorkflowGraph.CompositeWorkflowElementNode>();
        Set<CrossSubWorkflowOutputElement> crossUsedInMultiple = new HashSet<CrossSubWorkflowOutputElement>();
        for (Map.Entry<CompositeWorkflowGraph.CompositeWorkflowElementNode, Collection<CrossSubWorkflowOutputElement>> entry: originalToOverridingCrossOutputElements.entrySet()) {
            CompositeWorkflowGraph.CompositeWorkflowElementNode outputNode = entry.getKey();
            Collection<CrossSubWorkflowOutputElement> crossElements = entry.getValue();
            for (CrossSubWorkflowOutputElement crossOutputElement: crossElements) {
                CompositeWorkflowGraph.CompositeWorkflowElementNode existing = crossToRepresentative.get(crossOutputElement);
                if (existing != null) {
                    crossUsedInMultiple.add(crossOutputElement);
                } else {
                    crossToRepresentative.put(crossOutputElement, outputNode);
                }
            }
        }
        // Nothing is shared, so the map stays as it is.
        if (crossUsedInMultiple.isEmpty()) {
            return;
        }
        // May hold the same node more than once when it lists several shared elements; removing it
        // again has no further effect.
        Collection<CompositeWorkflowGraph.CompositeWorkflowElementNode> deathrow = new ArrayList<CompositeWorkflowGraph.CompositeWorkflowElementNode>();
        for (Map.Entry<CompositeWorkflowGraph.CompositeWorkflowElementNode, Collection<CrossSubWorkflowOutputElement>> entry: originalToOverridingCrossOutputElements.entrySet()) {
            Collection<CrossSubWorkflowOutputElement> crossElements = entry.getValue();
            for (CrossSubWorkflowOutputElement crossOutputElement: crossElements) {
                if (crossUsedInMultiple.contains(crossOutputElement)) {
                    CompositeWorkflowGraph.CompositeWorkflowElementNode outputNode = entry.getKey();
                    deathrow.add(outputNode);
                }
            }
        }
        // Removal happens after the scan so the entry set is not modified while it is iterated.
        for (CompositeWorkflowGraph.CompositeWorkflowElementNode outputNode: deathrow) {
            originalToOverridingCrossOutputElements.remove(outputNode);
        }
    }

    /**
     * Maps each cross output element to the output key pattern of the original output it replaces.
     * Outputs with a blank pattern are skipped, so their cross elements keep their own key. Shared
     * elements were removed earlier, so no element is put twice.
     */
    private Map<CrossSubWorkflowOutputElement, String> getOverriddenCrossOutputNamingPatterns() {
        Map<CrossSubWorkflowOutputElement, String> result = new HashMap<CrossSubWorkflowOutputElement, String>();
        for (Map.Entry<CompositeWorkflowGraph.CompositeWorkflowElementNode, Collection<CrossSubWorkflowOutputElement>> entry: originalToOverridingCrossOutputElements.entrySet()) {
            CompositeWorkflowGraph.CompositeWorkflowElementNode outputNode = entry.getKey();
            WorkflowElement outputElement = outputNode.getOriginalNode().getElement();
            AlgoParameters algoParameters = getAlgoParameters(outputElement);
            OutputWorkflowElementInterpreter interpreter = new OutputWorkflowElementInterpreter(algoParameters);
            String originalOutputPattern  = (String) interpreter.outputKey.get();
            if (StringUtils.isBlank(originalOutputPattern)) continue;
            Collection<CrossSubWorkflowOutputElement> crossElements = entry.getValue();
            for (CrossSubWorkflowOutputElement crossElement: crossElements) {
                result.put(crossElement, originalOutputPattern);
            }
        }
        return result;
    }

    /**
     * Creates the list lazily on the first registration for an output. A repeated element for the
     * same output is warned about and ignored, which keeps each list free of duplicates.
     */
    private void registerOriginalReplacedByCrossOutputElement(CompositeWorkflowGraph.CompositeWorkflowElementNode originalOutput, CrossSubWorkflowOutputElement crossOutputElement) {
        Collection<CrossSubWorkflowOutputElement> soFar = originalToOverridingCrossOutputElements.get(originalOutput);
        if (soFar == null) {
            ControlWorkflowAsserts.assertOnlyOneConnectionPerOutput();
            soFar = new ArrayList<CrossSubWorkflowOutputElement>();
            originalToOverridingCrossOutputElements.put(originalOutput, soFar);
        }
        if (soFar.contains(crossOutputElement)) {
            warn("Did not expect to encounter the same cross output element twice for the same output - got " + crossOutputElement + " for " + originalOutput);
            return;
        }
        soFar.add(crossOutputElement);
    }

    /**
     * Considers only internal edges whose original connection starts at an equal source end and
     * whose target's original node is an end control; that control must be marked preserve, or
     * this throws. The cross output elements found under the keys of the control's outgoing
     * original connections are gathered in a LinkedHashSet, which drops duplicates and keeps
     * discovery order.
     */
    private Collection<CrossSubWorkflowOutputElement> findCrossWorkflowElementsDownstreamOfSameChannel(WorkflowConnectionSource connectionSource) {
        Set<CrossSubWorkflowOutputElement> result = new LinkedHashSet<CrossSubWorkflowOutputElement>();
        for (CompositeWorkflowGraph.CompositeWorkflowConnectionEdge edge: internalEdges) {
            WorkflowConnectionSource curConnectionSource = new WorkflowConnectionSource(edge.getOriginalConnection());
            if (!connectionSource.equals(curConnectionSource)) continue;
            CompositeWorkflowGraph.CompositeWorkflowElementNode target = edge.getTarget();
            WorkflowGraph.WorkflowNode originalNode = target.getOriginalNode();
            if (!originalNode.isEndControl()) {
                continue;
            }
            if (!originalNode.isEndControlPreserve()) {
                throw new SubWorkflowSplitterException("Did not expect non-preserved end-control to be preserved: " + originalNode);
            }
            Collection<WorkflowGraph.WorkflowEdge> outgoingEdges = originalNode.getOutgoingEdges();
            for (WorkflowGraph.WorkflowEdge outgoingEdge: outgoingEdges) {
                ConnectionSourceKey key = new ConnectionSourceKey(outgoingEdge.getConnection());
                CrossSubWorkflowOutputElement crossOutputElement = crossOutputElements.get(key);
                if (crossOutputElement != null) {
                    result.add(crossOutputElement);
                }
            }
        }
        return result;
    }

    /**
     * Builds the bean in stages. It exports the original element nodes, adds one output bean per
     * cross output element and one input bean per cross input element, and exports the internal
     * connections. It then connects the boundary beans, assembles the WorkflowBean, optionally
     * adds the metadata holder, and post-processes the result.
     */
    private Workflow buildWorkflow() {

        Collection<WorkflowConnectionBean> connectionBeans = new ArrayList<WorkflowConnectionBean>();
        Collection<WorkflowElementBean> elementBeans = new ArrayList<WorkflowElementBean>();
        List<WorkflowElementBean> inputBeans = new ArrayList<WorkflowElementBean>();
        Collection<WorkflowElementBean> outputBeans = new ArrayList<WorkflowElementBean>();

        // nodeToElementBean supplies the element beans that internal connections are exported
        // against; originalElementToElementBean lets boundary connections find their inner end by
        // original element. Skipped outputs are still recorded in both maps.
        Map<CompositeWorkflowGraph.CompositeWorkflowElementNode, WorkflowElementBean> nodeToElementBean = new HashMap<CompositeWorkflowGraph.CompositeWorkflowElementNode, WorkflowElementBean>();
        Map<WorkflowElement, WorkflowElementBean> originalElementToElementBean = new HashMap<WorkflowElement, WorkflowElementBean>();
        Set<WorkflowElement> skippedOriginalElements = new HashSet<WorkflowElement>();
        for (CompositeWorkflowGraph.CompositeWorkflowElementNode elementNode: elementNodes) {
            WorkflowGraph.WorkflowNode originalNode = elementNode.getOriginalNode();
            WorkflowElement originalElement = originalNode.getElement();
            WorkflowElementBean elementBean = wfSerializer.exportElement(originalElement);
            // Original workflow inputs carry over the rank the provider reports for them, written
            // into their exported parameters.
            if (WorkflowElementQueries.isInputElement(originalElement)) {
                WorkflowInputElementRanks.assertRankSupportedForWorkflowInputs();
                preserveRankFromOriginal(originalElement, elementBean);
                inputBeans.add(elementBean);
            } else if (WorkflowElementQueries.isOutputElement(originalElement)) {
                // An output replaced by cross output elements is left out; the cross output beans
                // created below take its place and use its output key pattern.
                if (originalToOverridingCrossOutputElements.containsKey(elementNode)) {
                    // Handled below
                    skippedOriginalElements.add(originalElement);
                } else {
                    outputBeans.add(elementBean);
                }
            } else {
                // Other elements have their rank copied only when ranks are supported for them,
                // and preserved control elements are switched to their runtime class key.
                if (WorkflowInputElementRanks.isRankSupported(originalElement)) {
                    preserveRankFromOriginal(originalElement, elementBean);
                }
                changeToRuntimeIfPreservedControlElement(elementBean);
                elementBeans.add(elementBean);
            }
            nodeToElementBean.put(elementNode, elementBean);
            originalElementToElementBean.put(elementNode.getOriginalNode().getElement(), elementBean);
        }
        Collection<CrossSubWorkflowOutputElement> allCrossWorkflowOutputElements = new ArrayList<CrossSubWorkflowOutputElement>();
        allCrossWorkflowOutputElements.addAll(crossOutputElements.values());
        Map<CrossSubWorkflowOutputElement, WorkflowElementBean> crossOutputElementToBean = new HashMap<CrossSubWorkflowOutputElement, WorkflowElementBean>();
        Map<CrossSubWorkflowOutputElement, String> overriddenCrossOutputNamingPatterns = getOverriddenCrossOutputNamingPatterns();
        // Each cross output element becomes an output bean named after the element. Its key is the
        // original output's pattern when it replaces one, and otherwise the element's own key.
        // Execution numbers are issued in HashMap iteration order, which need not match the
        // elements' creation index.
        for (CrossSubWorkflowOutputElement outputElement: allCrossWorkflowOutputElements) {
            String overridingOutputKey = overriddenCrossOutputNamingPatterns.get(outputElement);
            String outputKeyValue;
            if (overridingOutputKey != null) {
                outputKeyValue = overridingOutputKey;
            } else {
                outputKeyValue = outputElement.getOutputKey();
            }
            int executionNumber = executionNumberProvider.issueNewOutputElementExecutionNumber();
            WorkflowElementBean outputWfElementBean = WorkflowBeanInternalCreationUtils.createWorkflowOutputBean(outputElement.getName(), outputKeyValue, executionNumber);
            outputBeans.add(outputWfElementBean);
            crossOutputElementToBean.put(outputElement, outputWfElementBean);
        }
        Map<CrossSubWorkflowInputElement, WorkflowElementBean> crossInputElementToBean = new HashMap<CrossSubWorkflowInputElement, WorkflowElementBean>();
        // Each cross input becomes an input bean whose rank is the provider's rank for the
        // original input upstream of the key's target and input handler; a null rank is passed on
        // as it is. The bean's parameters are then offered to the environment's accessor through
        // ensureParametersReadFromElement.
        for (Map.Entry<InputElementConnectionTargetKey, CrossSubWorkflowInputElement> targetAndInputElement: crossInputElements.entrySet()) {
            CrossSubWorkflowInputElement inputElement = targetAndInputElement.getValue();
            String inputElementName = inputElement.getName();
            InputElementConnectionTargetKey targetKey = targetAndInputElement.getKey();
            WorkflowElement target = targetKey.getTarget();
            WorkflowHandler inputReference = targetKey.getInputReference();
            Integer originalInputRank = originalInputRankProvider.tryGetOriginalInputRankUpstreamOf(inputElement, target, inputReference);
            int executionNumber = executionNumberProvider.issueNewInputElementExecutionNumber();
            WorkflowElementBean inputWfElementBean = WorkflowBeanInternalCreationUtils.createWorkflowInputBean(inputElementName, originalInputRank, executionNumber);
            inputBeans.add(inputWfElementBean);
            crossInputElementToBean.put(inputElement, inputWfElementBean);
            WorkflowElementBeanParameterInternal parameters = (WorkflowElementBeanParameterInternal) inputWfElementBean.getParameters();
            AlgoParameters algoParameters = WorkflowBaseTool.toAlgoParameters(parameters);
            ensureParametersReadFromElement(inputWfElementBean, algoParameters);
        }

        // Export resolves connection ends against these beans, which include original inputs and
        // outputs but not the new cross beans.
        Collection<WorkflowElementBean> elementBeansIncludingInputAndOutput = nodeToElementBean.values();
        for (CompositeWorkflowGraph.CompositeWorkflowConnectionEdge internalEdge: internalEdges) {
            WorkflowConnection workflowConnection = internalEdge.getOriginalConnection();
            WorkflowElement source = workflowConnection.getSource();
            WorkflowElement target = workflowConnection.getTarget();
            // Connections touching a replaced output are dropped along with that output.
            if (skippedOriginalElements.contains(source) || skippedOriginalElements.contains(target)) continue;
            WorkflowConnectionBean connectionBean = wfSerializer.exportConnection(elementBeansIncludingInputAndOutput,
                    workflowConnection);
            // Throws if the export left either end of the connection without a bean.
            checkConnection(connectionBean);
            connectionBeans.add(connectionBean);
        }

        // Connects every cross output element from the inner element recorded in its key, on that
        // key's output handler.
        for (Map.Entry<ConnectionSourceKey, CrossSubWorkflowOutputElement> entry: crossOutputElements.entrySet()) {
            ConnectionSourceKey key = entry.getKey();
            CrossSubWorkflowOutputElement outputElement = entry.getValue();
            WorkflowElementBean outputWfElementBean = crossOutputElementToBean.get(outputElement);
            WorkflowConnectionBean connection = createConnectionToOutput(key, outputWfElementBean, originalElementToElementBean);
            connectionBeans.add(connection);
        }

        // Connects every cross input element to the inner target recorded in its key, on that
        // key's input handler.
        Set<Map.Entry<InputElementConnectionTargetKey, CrossSubWorkflowInputElement>> controlEntrySet = crossInputElements.entrySet();
        for (Map.Entry<InputElementConnectionTargetKey, CrossSubWorkflowInputElement> entry: controlEntrySet) {
            InputElementConnectionTargetKey key = entry.getKey();
            CrossSubWorkflowInputElement inputElement = entry.getValue();
            WorkflowElementBean inputWfElementBean = crossInputElementToBean.get(inputElement);
            WorkflowConnectionBean connection = createConnectionFromInput(key, inputWfElementBean, originalElementToElementBean);
            connectionBeans.add(connection);
        }

        WorkflowBean workflowBean = new WorkflowBean();
        workflowBean.setWorkflowElements(elementBeans);
        workflowBean.setWorkflowInputs(inputBeans);
        workflowBean.setWorkflowOutputs(outputBeans);
        workflowBean.setWorkflowConnections(connectionBeans);
        workflowBean.setId(owner.getName());
        workflowBean.setName(owner.getName());
        workflowBean.setVersion(workflowVersion);
        workflowBean.setBuildId(workflowBuildId);
        workflowBean.setApiVersion(ProgramInfo.getWorkflowVersion());

        // Runs only when the settings ask for it; the helper adds the holder element only if the
        // bean does not already have one.
        if (this.settings.isSupportExternallySetParameters()) {
            ExternallySetMetadataParameters.addExternallySetMetadataHolderElementIfNotExists(workflowBean);
        }

        // Wrapping and post-processing come last, after all beans and connections are in place.
        BaseWorkflow unPostProcessedWorkflow = new BaseWorkflow(workflowBean);

        SubWorkflowPostProcessor subWorkflowPostProcessor = environment.getSubWorkflowPostProcessor();
        Workflow workflow = subWorkflowPostProcessor.postProcess(unPostProcessedWorkflow);
        return workflow;
    }

    /**
     * Writes the provider's rank into a new AlgoParameters filled from the original element's
     * parameter map, rather than into the object returned by the accessor. It then sets those
     * parameters on the exported bean and offers them to an externally-given accessor.
     */
    private void preserveRankFromOriginal(WorkflowElement originalElement, WorkflowElementBean elementBean) {
        int originalInputRank = originalInputRankProvider.getOriginalInputRank(originalElement);
        AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
        AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(originalElement);
        AlgoParameters newAlgoParameters = new AlgoParameters();
        newAlgoParameters.restoreFromMap(algoParameters.asMap());
        WorkflowInputElementRanks.setRank(newAlgoParameters, originalInputRank);
        WorkflowElementBeanParameterInternal parameters = WorkflowElementBeanParameterInternal.createFrom(newAlgoParameters);
        elementBean.setParameters(parameters);
        ensureParametersReadFromElement(elementBean, newAlgoParameters);
    }

    /**
     * Has no effect for any other accessor type. For an ExternallyGivenAlgoParametersAccessor, the
     * parameters are registered through overrideOutside for a BaseWorkflowElement wrapping the
     * bean.
     */
    private void ensureParametersReadFromElement(WorkflowElementBean elementBean, AlgoParameters algoParameters) {
        AlgoParametersAccessor algoParametersAccessor =environment.getAlgoParametersAccessor();
        if (algoParametersAccessor instanceof ExternallyGivenAlgoParametersAccessor) {
            BaseWorkflowElement element = new BaseWorkflowElement(elementBean);
            ((ExternallyGivenAlgoParametersAccessor) algoParametersAccessor).overrideOutside(element, algoParameters);
        }
    }

    /**
     * The key's source element has to be among this sub-workflow's exported elements; otherwise
     * the map lookup returns null for the source bean.
     */
    private WorkflowConnectionBean createConnectionToOutput(ConnectionSourceKey sourceKey, WorkflowElementBean outputWfElementBean, Map<WorkflowElement, WorkflowElementBean> originalElementToElementBean) {
        ControlWorkflowAsserts.assertConnectionOutputChannelIsForSource();
        WorkflowElement sourceElement = sourceKey.getSource();
        WorkflowElementBean sourceElementBean = originalElementToElementBean.get(sourceElement);
        WorkflowHandler outputReference = sourceKey.getOutputReference();
        WorkflowHandlerBean outputHandler = wfSerializer.createHandlerBean(outputReference);
        WorkflowConnectionBean connection = WorkflowBeanInternalCreationUtils.createConnectionToOutput(sourceElementBean, outputWfElementBean, outputHandler);
        checkConnection(connection);
        return connection;
    }

    /**
     * Mirror of createConnectionToOutput for the input side. It also carries over the original
     * connection's priority.
     */
    private WorkflowConnectionBean createConnectionFromInput(InputElementConnectionTargetKey targetKey, WorkflowElementBean inputWfElementBean, Map<WorkflowElement, WorkflowElementBean> originalElementToElementBean) {
        WorkflowElement targetElement = targetKey.getTarget();
        WorkflowElementBean targetElementBean = originalElementToElementBean.get(targetElement);
        WorkflowHandler inputReference = targetKey.getInputReference();
        WorkflowHandlerBean inputHandler = wfSerializer.createHandlerBean(inputReference);
        WorkflowConnectionBean connection = WorkflowBeanInternalCreationUtils.createConnectionFromInput(inputWfElementBean, targetElementBean, inputHandler);

        // If set, preserve the priority of the original connection
        WorkflowConnection originalConnection = targetKey.getConnection();
        int priority = originalConnection.getPriority();
        // Integer.MAX_VALUE is treated as no priority set and leaves the new connection's default;
        // any other value, for example 2, is copied as it is.
        if (priority != Integer.MAX_VALUE) {
            connection.setPriority(priority);
        }

        checkConnection(connection);
        return connection;
    }

    /**
     * Warnings go through the environment's receiver rather than straight to the logger.
     */
    private void warn(String message) {
        environment.getWarningReceiver().warn(LOGGER, message);
    }

    /**
     * The class key and the command id are both set to the same runtime key; beans with other
     * class keys are left untouched.
     */
    private static void changeToRuntimeIfPreservedControlElement(WorkflowElementBean elementBean) {
        String classKey = elementBean.getClassKey();
        String newClassKey = getNewClassKeyIfPreservedControlElement(classKey);
        if (newClassKey != null) {
            elementBean.setClassKey(newClassKey);
            elementBean.setCommandId(newClassKey);
        }
    }

    /**
     * Package-visible lookup: the two listed class keys map to their runtime variants, and every
     * other key, including null, gives null.
     */
    static String getNewClassKeyIfPreservedControlElement(String classKey) {
        if ("workflow_control_distribute".equals(classKey)) {
            return "workflow_control_distribute_runtime";
        } else if ("bogus_workflow_control_iterate".equals(classKey)) {
            return "bogus_workflow_control_iterate_runtime";
        } else {
            return null;
        }
    }

    /**
     * Each missing end throws, with a message naming whichever end is present.
     */
    private static void checkConnection(WorkflowConnectionBean connection) {
        WorkflowElementBean source = connection.getSource();
        WorkflowElementBean target = connection.getTarget();
        if (source == null && target == null) {
            throw new SubWorkflowBuilderException("Neither source nor target on connection");
        }
        if (source == null) {
            throw new SubWorkflowBuilderException("No source on connection with target " + target.getName());
        }
        if (target == null) {
            throw new SubWorkflowBuilderException("No target on connection with source " + source.getName());
        }
    }

    @Override
    public String toString() { return this.elementNodes.toString(); }

    /**
     * Implemented by whoever creates the builder. getOriginalInputRank returns a plain int for an
     * original element, while tryGetOriginalInputRankUpstreamOf may return null, and that null is
     * passed straight into the new input bean.
     */
    public interface OriginalInputRankProvider {
        int getOriginalInputRank(WorkflowElement originalNestedElement);
        Integer tryGetOriginalInputRankUpstreamOf(CrossSubWorkflowInputElement inputElement, WorkflowElement target, WorkflowHandler inputReference);

    }
}

/*
 * Finds the iterate units of a workflow and returns them as a sorted list of definitions. When
 * some element is an iterate begin control, the workflow is split into a sub-workflow graph, and
 * each edge of that graph is visited in turn. The visits fill one shared map with a builder per
 * iterate key, where the key is a control element plus an optional tandem channel index. Each
 * builder records its workflow inputs, its recognized upstream elements, its parent and child
 * links, and the flags that disqualify it. At the end, only builders that are top-level and still
 * valid are finished, which also finishes their valid children recursively, and the results are
 * sorted by execution number.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.InputOperationType;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.IterateControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlInEmptySubWorkflowConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithToChannel;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTargetWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementOriginalBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputToSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputFromSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;
import com.zalvevio.api.clc.base.workflow.control.validate.ValidIteratableAlgoDefinition;
import com.zalvevio.api.clc.workflow.util.WorkflowElementUniqueIdUtils;
import com.zalvevio.progene.base.workflow.control.split.BeginControlType;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitter;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitterException;
import com.zalvevio.progene.base.workflow.control.util.WorkflowElementQueries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Collection of methods for finding iterate units in a Workflow.
 *
 */
public class IterateUnitsDefinitions {
    /**
     * Used only for warnings: unexpected edge kinds and tandem channel keys that cannot be
     * resolved.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, IterateUnitsDefinitions.class);

    /**
     * Returns the iterate-units of interest for the given workflow.
     * <p>
     * Only top-level (potentially nested) iterate units with no parents
     * will be returned by this method.
     *
     * @param workflow the workflow to gather iterate units for
     * @return the iterate units of interest for the given workflow
     */
    public static List<IterateUnitsDefinition> getRelevantIterateUnits(Workflow workflow) {
        // Avoids partitioning when no element is an iterate begin control; the empty list returned
        // is immutable.
        if (!hasIterates(workflow)) {
            return Collections.emptyList();
        }
        SubWorkflowSplitter splitter = new SubWorkflowSplitter();
        SubWorkflowGraph partitioned;
        try {
            // A partition failure is rethrown as an unchecked IterateUnitsException that names the
            // workflow and keeps the cause.
            partitioned = splitter.partition(workflow);
        } catch (SubWorkflowSplitterException e) {
            throw new IterateUnitsException("Failed to partition " + workflow, e);
        }

        Collection<SubWorkflowConnection<?, ?>> edges = partitioned.getEdges();
        // Every edge whose target has the same control element and the same tandem channel index
        // updates the same builder. The insertion order of this map matters only where the final
        // sort sees two definitions as equal.
        Map<IterateKey, IterateUnitsDefinitionBuilder> builders = new LinkedHashMap<>();
        for (SubWorkflowConnection<?, ?> edge : edges) {
            if (edge instanceof InputToSubWorkflowConnection) {
                visitInputToSubWorkflowConnection((InputToSubWorkflowConnection) edge, builders);
            } else if (edge instanceof CrossSubWorkflowConnection) {
                visitCrossSubWorkflowConnection(partitioned, (CrossSubWorkflowConnection) edge, builders);
            } else if (edge instanceof OutputFromSubWorkflowConnection) {
                // Edges out of a sub-workflow tell nothing about an iterate's inputs, so they are
                // skipped.
                continue;
            } else {
                LOGGER.warn("Unexpected kind of edge " + edge.getClass().getSimpleName());
            }
        }

        List<IterateUnitsDefinition> result = new ArrayList<>();
        for (IterateUnitsDefinitionBuilder builder : builders.values()) {
            // Nested builders are skipped here because they are not top-level; they can still
            // appear in the result, but only inside their parent's definition, which finish()
            // builds.
            if (!builder.isTopLevel() || !builder.isValidForIterateUnits()) {
                continue;
            }
            result.add(builder.finish());
        }
        // Collections.sort is stable, so definitions that compare equal keep the order in which
        // their builders were first created.
        Collections.sort(result, IterateUnitsDefinitionComparator.COMPARATOR);
        return result;
    }

    private static void visitInputToSubWorkflowConnection(
            InputToSubWorkflowConnection edge,
            Map<IterateKey, IterateUnitsDefinitionBuilder> builders) {
        // Records the original workflow input, with the edge's priority, on the builder of the
        // iterate this edge feeds. Repeated inputs are ignored by linkToOriginalWorkflowInput.
        OriginalWorkflowInputElement source = edge.getSource();
        ConnectionTargetWithOwner target = edge.getTarget();
        IterateKey iterateTarget = tryGetIterateAsTarget(source, target);
        IterateUnitsDefinitionBuilder builder = getOrCreateBuilder(iterateTarget, builders);
        WorkflowElement originalWorkflowInputElement = source.getOriginalElement();
        Integer priority = edge.getPriority();
        builder.linkToOriginalWorkflowInput(originalWorkflowInputElement, priority);
    }

    private static void visitCrossSubWorkflowConnection(
            SubWorkflowGraph partitioned,
            CrossSubWorkflowConnection edge,
            Map<IterateKey, IterateUnitsDefinitionBuilder> builders) {
        ConnectionSourceWithOwner source = edge.getSource();
        ConnectionTargetWithOwner target = edge.getTarget();
        IterateKey iterateTarget = tryGetIterateAsTarget(source, target);
        // Cross edges that do not end at an iterate begin control are ignored.
        if (iterateTarget == null) {
            return;
        }

        IterateUnitsDefinitionBuilder builder = getOrCreateBuilder(iterateTarget, builders);
        // The order of checks matters. If the source is itself an iterate, this builder becomes
        // its child and none of the flags below are set. Otherwise the downstream flag is set
        // before the recognized-element check, so a recognized upstream element does not save a
        // builder whose source sub-workflow is fed by another edge.
        IterateKey iterateSource = tryGetIterateAsSource(source);
        if (iterateSource != null) {
            IterateUnitsDefinitionBuilder parentBuilder = getOrCreateBuilder(iterateSource, builders);
            builder.linkToParent(parentBuilder);
            return;
        }

        if (isSourceDownstreamOfOther(partitioned, source)) {
            builder.markDownstreamIterate();
        }

        WorkflowElement upstreamElement = tryGetRecognizedElementAsSource(partitioned, source);
        if (upstreamElement != null) {
            builder.recordValidUpstreamElement(upstreamElement);
            return;
        }

        // This is reached when the source is not an output element, or when its output element
        // does not have exactly one feeding connection with a valid non-simple iteratable
        // definition.
        if (isConnectedToUpstreamSimpleIterate(partitioned, source)) {
            builder.markConnectedToUpstreamSimpleIterate();
        } else {
            // No recognized source element and no upstream simple iterate found
            builder.markConnectedToUpstreamNonIterate();
        }
    }

    /**
     * Tries to get the given connection target as an iterate target.
     * In case there is no iterate at this target, <code>null</code> is returned;
     * if there is an iterate, a key corresponding to this target is returned.
     */
    private static IterateKey tryGetIterateAsTarget(
            ConnectionSource source,
            ConnectionTargetWithOwner target) {
        // Only these two target kinds carry the control element and its input info; any other
        // target yields null.
        WorkflowElement originalControlElement;
        ControlWorkflowInputInfo controlInfo;
        if (target instanceof InputElementOriginalBeginControlConnectionTarget) {
            InputElementOriginalBeginControlConnectionTarget inputTarget
                    = (InputElementOriginalBeginControlConnectionTarget) target;
            originalControlElement = inputTarget.getOriginalControlElement();
            controlInfo = inputTarget.getInfo();
        } else if (target instanceof BeginControlInEmptySubWorkflowConnectionTarget) {
            BeginControlInEmptySubWorkflowConnectionTarget emptyTarget
                    = (BeginControlInEmptySubWorkflowConnectionTarget) target;
            originalControlElement = emptyTarget.getOriginalControlElement();
            controlInfo = emptyTarget.getInfo();
        } else {
            return null;
        }

        if (!isIterate(controlInfo)) {
            return null;
        }

        // In tandem mode, the channel that the edge reaches selects the key, so each tandem
        // channel of one control element gets its own key, builder and unit. If the class key
        // resolves to -1, the index stays null and the key stands for the whole element.
        Integer toTandemChannelIndex = null;
        if (isTandemIterate(controlInfo)) {
            if (source instanceof ConnectionSourceWithToChannel) {
                String toChannelClassKey
                        = ((ConnectionSourceWithToChannel) source).getOriginalToChannelClassKey();
                int toIndex = TandemChannels.getInputChannelIndexByClassKey(toChannelClassKey);
                if (-1 != toIndex) {
                    toTandemChannelIndex = toIndex;
                } else {
                    LOGGER.warn("Invalid tandem channel: " + toChannelClassKey);
                }
            } else {
                LOGGER.warn("Supposedly tandem-mode, but no tandem channels");
            }
        }

        return new IterateKey(originalControlElement, toTandemChannelIndex);
    }

    /**
     * Mirrors tryGetIterateAsTarget for the source side, but it resolves the from-channel through
     * the output channel table. The resulting key must equal the parent's target key for both
     * edges to meet in the same builder.
     */
    private static IterateKey tryGetIterateAsSource(ConnectionSourceWithOwner source) {
        if (source instanceof BeginControlAsConnectionSource) {
            BeginControlAsConnectionSource typedSource = (BeginControlAsConnectionSource) source;
            WorkflowElement originalControlElement = typedSource.getOriginalControlElement();
            ControlWorkflowInputInfo controlInfo = typedSource.getInfo();
            if (!isIterate(controlInfo)) {
                return null;
            }

            Integer tandemChannelIndex = null;
            if (isTandemIterate(controlInfo)) {
                String fromChannelClassKey = typedSource.getOriginalFromChannelClassKey();
                int fromIndex = TandemChannels.getOutputChannelIndexByClassKey(fromChannelClassKey);
                if (-1 != fromIndex) {
                    tandemChannelIndex = fromIndex;
                } else {
                    LOGGER.warn("Invalid tandem channel: " + fromChannelClassKey);
                }
            }

            return new IterateKey(originalControlElement, tandemChannelIndex);
        } else {
            return null;
        }
    }

    /**
     * Looks inside the owning sub-workflow for connections whose target name equals the output
     * element's name. The source element is returned only when exactly one such connection exists
     * and it has a valid iteratable definition that is not a simple iterate.
     */
    private static WorkflowElement tryGetRecognizedElementAsSource(
            SubWorkflowGraph partitioned,
            ConnectionSourceWithOwner source) {
        if (source instanceof OutputElementConnectionSource) {
            SubWorkflowKey owner = source.getOwner();
            String outputElementName = ((OutputElementConnectionSource) source).getOutputElementName();
            Collection<SubWorkflow> subWorkflows = partitioned.getNodes();
            Collection<WorkflowConnection> upstreamConnections = new ArrayList<>();
            // Any sub-workflow whose key equals the owner is scanned, and all their matching
            // connections are pooled before the count is checked.
            for (SubWorkflow subWorkflow : subWorkflows) {
                if (!owner.equals(subWorkflow.getKey())) {
                    continue;
                }

                Collection<? extends WorkflowConnection> connections
                        = subWorkflow.getWorkflow().getWorkflowConnections();
                for (WorkflowConnection connection : connections) {
                    if (!outputElementName.equals(connection.getTarget().getName())) {
                        continue;
                    }
                    upstreamConnections.add(connection);
                }
            }

            // Example: if two connections feed the output element, this returns null even if both
            // are valid; the caller then falls through to the simple-iterate check.
            if (upstreamConnections.size() != 1) {
                // Not exactly one incoming connection for the output element
                return null;
            }

            // Get the actual upstream element
            WorkflowConnection upstreamConnection = upstreamConnections.iterator().next();
            ValidIteratableAlgoDefinition def
                    = WorkflowElementQueries.getIteratableAlgoDefinitionIfValid(upstreamConnection);

            if (def == null || def.isSimpleIterate()) {
                return null;
            }

            WorkflowElement upstreamElement = upstreamConnection.getSource();
            return upstreamElement;
        }

        return null;
    }

    /**
     * Scans the same connections as tryGetRecognizedElementAsSource, but with no limit on their
     * number. It returns true as soon as any one of them has a valid simple-iterate definition.
     */
    private static boolean isConnectedToUpstreamSimpleIterate(
            SubWorkflowGraph partitioned,
            ConnectionSourceWithOwner source) {

        // For a source that is not an output element, this returns false, so the caller marks the
        // builder as connected to a non-iterate.
        if (source instanceof OutputElementConnectionSource) {
            SubWorkflowKey owner = source.getOwner();
            String outputElementName = ((OutputElementConnectionSource) source).getOutputElementName();
            Collection<SubWorkflow> subWorkflows = partitioned.getNodes();
            for (SubWorkflow subWorkflow : subWorkflows) {
                if (!owner.equals(subWorkflow.getKey())) {
                    continue;
                }

                Collection<? extends WorkflowConnection> connections
                        = subWorkflow.getWorkflow().getWorkflowConnections();
                for (WorkflowConnection connection : connections) {
                    if (!outputElementName.equals(connection.getTarget().getName())) {
                        continue;
                    }

                    ValidIteratableAlgoDefinition def
                            = WorkflowElementQueries.getIteratableAlgoDefinitionIfValid(connection);
                    if (def != null && def.isSimpleIterate()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean isIterate(ControlWorkflowInputInfo controlInfo) {
        InputOperationType type = controlInfo.getType();
        return InputOperationType.ITERATE == type;
    }

    private static boolean isTandemIterate(ControlWorkflowInputInfo controlInfo) {
        // The cast holds only for iterate input info, so this must be called only after isIterate
        // has returned true, as both callers do.
        IterateControlWorkflowInputInfo iterateControlInfo = (IterateControlWorkflowInputInfo) controlInfo;
        return IterateChannelMode.TANDEM == iterateControlInfo.getIterateChannelMode();
    }

    private static boolean isSourceDownstreamOfOther(
            SubWorkflowGraph partitioned,
            ConnectionSourceWithOwner source) {
        // Returns true when any edge in the graph, of any kind and including edges from original
        // workflow inputs, targets the sub-workflow that owns the source.
        SubWorkflowKey sourceSubWorkflow = source.getOwner();
        Collection<SubWorkflowConnection<?, ?>> edges = partitioned.getEdges();
        for (SubWorkflowConnection<?, ?> edge : edges) {
            ConnectionTarget target = edge.getTarget();
            if (!(target instanceof ConnectionTargetWithOwner)) {
                continue;
            }

            SubWorkflowKey targetSubWorkflow = ((ConnectionTargetWithOwner) target).getOwner();
            if (sourceSubWorkflow.equals(targetSubWorkflow)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The map lookup uses IterateKey equality, so keys built separately for the same control
     * element and the same channel find one shared builder.
     */
    private static IterateUnitsDefinitionBuilder getOrCreateBuilder(
            IterateKey iterateKey,
            Map<IterateKey, IterateUnitsDefinitionBuilder> builders) {
        IterateUnitsDefinitionBuilder builder = builders.get(iterateKey);
        if (builder == null) {
            builder = new IterateUnitsDefinitionBuilder(iterateKey);
            builders.put(iterateKey, builder);
        }
        return builder;
    }

    private static boolean hasIterates(Workflow workflow) {
        Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
        for (WorkflowElement element : elements) {
            // The workflow is checked for iterates only by the begin-control type of each element,
            // before any partitioning is done.
            BeginControlType beginControlType = BeginControlType.tryGetBeginControlType(element);
            if (BeginControlType.ITERATE == beginControlType) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Identifies an iterate unit by the unique id of its control element, not by object identity,
     * together with an optional tandem channel index. Two null indexes count as equal.
     */
    private static class IterateKey {
        private final WorkflowElement originalControlElement;
        private final Integer tandemChannelIndex;

        public IterateKey(WorkflowElement originalControlElement, Integer tandemChannelIndex) {
            this.originalControlElement = originalControlElement;
            this.tandemChannelIndex = tandemChannelIndex;
        }

        public WorkflowElement getOriginalControlElement() {
            return originalControlElement;
        }

        public Integer getTandemChannelIndex() {
            return tandemChannelIndex;
        }

        @Override
        public int hashCode() {
            // Hashes the same two values that equals compares, so the key works correctly in the
            // builders map.
            return Objects.hash(originalControlElement.getUniqueId(), tandemChannelIndex);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof IterateKey) {
                IterateKey that = (IterateKey) obj;
                return this.originalControlElement.getUniqueId().equals(that.originalControlElement.getUniqueId())
                        && Objects.equals(this.tandemChannelIndex, that.tandemChannelIndex);
            } else {
                return false;
            }
        }
    }

    /**
     * Gathers, across all visited edges, everything needed to build one definition. The parent and
     * child sets compare builders by identity and keep insertion order, so linking the same pair
     * twice stores it only once.
     */
    private static class IterateUnitsDefinitionBuilder {
        private final WorkflowElement originalControlElement;
        private final Integer tandemChannelIndex;
        private final Collection<ElementAndPriority> originalWorkflowInputElementsWithPriorities
                = new ArrayList<>();
        private final List<WorkflowElement> originalUpstreamElements = new ArrayList<>();
        private final Collection<IterateUnitsDefinitionBuilder> childBuilders = new LinkedHashSet<>();
        private final Collection<IterateUnitsDefinitionBuilder> parentBuilders = new LinkedHashSet<>();
        private boolean connectedToUpstreamSimpleIterate;
        private boolean connectedToUpstreamNonIterate;
        private boolean downstreamIterate;
        
        public IterateUnitsDefinitionBuilder(IterateKey iterateTarget) {
            this(iterateTarget.getOriginalControlElement(),
                    iterateTarget.getTandemChannelIndex());
        }

        public IterateUnitsDefinitionBuilder(WorkflowElement originalControlElement, Integer tandemChannelIndex) {
            this.originalControlElement = originalControlElement;
            this.tandemChannelIndex = tandemChannelIndex;
        }

        public void linkToOriginalWorkflowInput(WorkflowElement thatElement, Integer priority) {
            // Inputs count as duplicates when they share a unique id; the first priority recorded
            // for an input wins.
            for (ElementAndPriority each : originalWorkflowInputElementsWithPriorities) {
                if (each.isSameAs(thatElement)) {
                    return;
                }
            }
            originalWorkflowInputElementsWithPriorities.add(new ElementAndPriority(thatElement, priority));
        }

        public boolean isTopLevel() {
            // A builder is top-level when it received at least one original workflow input or at
            // least one recognized upstream element.
            return originalWorkflowInputElementsWithPriorities.size() > 0
                    || originalUpstreamElements.size() > 0;
        }
        
        public boolean isValidForIterateUnits() {
            // Constraint 1: Only one parent is allowed.
            if (parentBuilders.size() > 1) {
                return false;
            }

            // Constraint 2: A top-level iterate must not also have a parent.
            boolean topLevel = isTopLevel();
            boolean hasParent = parentBuilders.size() > 0;
            if (topLevel && hasParent) {
                return false;
            }

            // Constraint 3 and 4: Iterate must not be connected to simple
            // iterations and must not be connected to non-iterates.
            if (connectedToUpstreamSimpleIterate) {
                return false;
            }
            if (connectedToUpstreamNonIterate) {
                return false;
            }

            // Constraint 5: If the iterate's source is itself downstream of
            // other sub workflows, it is discarded.
            if (downstreamIterate) {
                return false;
            }

            return true;
        }

        public void markConnectedToUpstreamSimpleIterate() {
            connectedToUpstreamSimpleIterate = true;
        }

        public void markConnectedToUpstreamNonIterate() {
            connectedToUpstreamNonIterate = true;
        }

        public void markDownstreamIterate() {
            downstreamIterate = true;
        }

        /**
         * The link is stored on both sides: the parent set drives the validity checks, and the
         * child set drives finish().
         */
        public void linkToParent(IterateUnitsDefinitionBuilder parentBuilder) {
            this.parentBuilders.add(parentBuilder);
            parentBuilder.childBuilders.add(this);
        }

        public void recordValidUpstreamElement(WorkflowElement upstreamElement) {
            originalUpstreamElements.add(upstreamElement);
        }

        public IterateUnitsDefinition finish() {
            // Example: priorities 2, null and 1 come out as 1, 2, null. The sort is stable, so
            // inputs with equal or null priorities keep their recording order.
            List<ElementAndPriority> ordered
                    = new ArrayList<>(originalWorkflowInputElementsWithPriorities);
            Collections.sort(ordered, ElementAndPriorityComparator.COMPARATOR);

            List<WorkflowElement> originalWorkflowInputElements = new ArrayList<>(ordered.size());
            for (ElementAndPriority each : ordered) {
                originalWorkflowInputElements.add(each.getElement());
            }

            List<IterateUnitsDefinition> nested = new ArrayList<>();
            // Children are finished recursively, and each one only if it is valid on its own
            // terms. Because a valid child has at most one parent, no child definition is built
            // under two parents.
            for (IterateUnitsDefinitionBuilder childBuilder : childBuilders) {
                if (childBuilder.isValidForIterateUnits()) {
                    IterateUnitsDefinition child = childBuilder.finish();
                    nested.add(child);
                }
            }

            IterateUnitsDefinition newDefinition = new IterateUnitsDefinition(
                    originalControlElement,
                    tandemChannelIndex,
                    originalWorkflowInputElements,
                    originalUpstreamElements,
                    nested);

            // The parent is set only after the definition exists, because the definition needs its
            // finished children passed in when it is constructed.
            for (IterateUnitsDefinition child : nested) {
                child.setParent(newDefinition);
            }

            return newDefinition;
        }
    }

    private static class ElementAndPriority {
        private final WorkflowElement element;
        private final Integer priority;

        public ElementAndPriority(WorkflowElement element, Integer priority) {
            this.element = element;
            this.priority = priority;
        }

        public WorkflowElement getElement() {
            return element;
        }

        public Integer getPriority() {
            return priority;
        }

        public boolean isSameAs(WorkflowElement thatElement) {
            return element.getUniqueId().equals(thatElement.getUniqueId());
        }
    }

    private static class ElementAndPriorityComparator implements Comparator<ElementAndPriority> {
        /**
         * Shared stateless instance used by finish().
         */
        public static final Comparator<ElementAndPriority> COMPARATOR = new ElementAndPriorityComparator();
        
        @Override
        public int compare(ElementAndPriority o1, ElementAndPriority o2) {
            // Non-null priorities sort first in ascending order, and null priorities sort last.
            Integer p1 = o1.getPriority();
            Integer p2 = o2.getPriority();
            if (p1 != null && p2 != null) {
                return Integer.compare(p1, p2);
            } else if (p1 != null) {
                return -1;
            } else if (p2 != null) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private static class IterateUnitsDefinitionComparator implements Comparator<IterateUnitsDefinition> {
        /**
         * Shared stateless instance used to sort the top-level result.
         */
        public static final Comparator<IterateUnitsDefinition> COMPARATOR = new IterateUnitsDefinitionComparator();

        @Override
        public int compare(IterateUnitsDefinition o1, IterateUnitsDefinition o2) {
            // Rank and compare by the execution numbers taken from the unique IDs
            // of the original control elements.
            WorkflowElement ce1 = o1.getOriginalControlElement();
            WorkflowElement ce2 = o2.getOriginalControlElement();
            int rank1 = WorkflowElementUniqueIdUtils.getExecutionNumber(ce1.getUniqueId());
            int rank2 = WorkflowElementUniqueIdUtils.getExecutionNumber(ce2.getUniqueId());

            if (rank1 == rank2) {
                // Same rank; compare by the tandem channel index if both have one.
                Integer tandemIndex1 = o1.getTandemChannelIndex();
                Integer tandemIndex2 = o2.getTandemChannelIndex();
                // If either tandem index is null, the two definitions compare equal, so the stable
                // sort leaves them in builder creation order.
                if (tandemIndex1 != null && tandemIndex2 != null) {
                    return Integer.compare(tandemIndex1, tandemIndex2);
                } else {
                    return 0;
                }
            } else {
                // Compare by the ranks.
                return Integer.compare(rank1, rank2);
            }
        }
    }
}

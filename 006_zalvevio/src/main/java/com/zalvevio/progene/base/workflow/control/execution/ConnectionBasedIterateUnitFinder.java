/*
 * Walks the sub-workflow dependency graph upward from one dependency pair to find the
 * predetermined, connection-based iterate-unit definitions that the pair's downstream side lies
 * within, then expands each top-level definition into a chain of nested definitions. The recursion
 * in doGetTopDownGroupings first looks for connection-based begin-control infos on the pair's
 * downstream side. If it finds none, it follows the upstream begin control to every pair that
 * feeds that same control on the matching channel. One private gatherer is shared by the whole
 * recursion. It holds a stack of the iterate controls passed on the way up, the definitions found,
 * and flags for paths that are not connection-based or that were recorded at differing paths.
 * getTopDownGroupingsEndingAt reads the gatherer only after the traversal ends and returns null if
 * either flag is set.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.inject.ConnectionBasedIterateUnitInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementOriginalBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionImpl;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

import org.slf4j.Logger;

/**
 * From an origin node in {@link SubWorkflowDependencyGraph sub-workflow
 * dependencies} will be traversed to find all possible paths upward to find
 * pre-defined {@link ConnectionBasedIterateUnitInfo}s (possibly at different
 * nesting levels)
 */
class ConnectionBasedIterateUnitFinder {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ConnectionBasedIterateUnitFinder.class);

    /**
     * Queried for the pairs whose downstream side is a given sub-workflow, which is how the
     * traversal moves one level upward.
     */
    private final SubWorkflowDependencyGraph dependencyGraph;
    /**
     * Source of each control element's parameters, from which the iterate channel mode is read.
     */
    private final AlgoParametersAccessor algoParametersAccessor;
    /**
     * Receives this class's warnings together with its logger, through warn.
     */
    private final WarningReceiver warningReceiver;

    public ConnectionBasedIterateUnitFinder(final SubWorkflowDependencyGraph dependencyGraph, final AlgoParametersAccessor algoParametersAccessor, final WarningReceiver warningReceiver) {
        this.dependencyGraph = dependencyGraph;
        this.algoParametersAccessor = algoParametersAccessor;
        this.warningReceiver = warningReceiver;
    }
    
    /**
     * From an origin node in {@link SubWorkflowDependencyGraph sub-workflow
     * dependencies} will be traversed upward to find all possible paths to find
     * pre-defined {@link ConnectionBasedIterateUnitInfo}s (possibly at
     * different nesting levels)
     * 
     * The upward traversal is done by filtering on paths with iterate parent
     * nodes with the same output connections to downstream of those iterates.
     * 
     * @param dependencyPair            the dependencies that connects
     * downstream with the origin, or upstream with the origin
     * 
     * @return null in case of any not fully connection-based iterate-units 
     */
    public TopDownGroupingDefinitions getTopDownGroupingsEndingAt(final DependencyPair dependencyPair) {
        // A new gatherer is needed per call, because its stack, definitions and flags build up
        // over one whole traversal.
        final TopDownGroupingDefinitionsGatherer gatherer = new TopDownGroupingDefinitionsGatherer();
        doGetTopDownGroupings(dependencyPair, gatherer);
        
        if (gatherer.isNotAllConnectionBased()) {
            // got at least one top-level grouping which has dependency which is not 
            // connection based iterate-unit..
            return null;
        }
        if (gatherer.isAmbiguous()) { 
            // got several different top-level groupings from origin vertex
            return null;
        }
        
        final Collection<PredeterminedIterateUnitDefinitionImpl> topLevelDefinitions = gatherer.getTopLevelDefinitions();
        // Every branch on which the traversal ends either marks the gatherer or records a
        // definition, so this case only guards consistency.
        if (topLevelDefinitions.isEmpty()) {
            warn("Got no top-level definitions - then it should have been reported as not connection-based");
            return null;
        }
        
        // Segments are in push order: index 0 is the iterate control next to the origin and the
        // last index is the one furthest upstream, which is why the loop below walks backward.
        final List<UpstreamIteratePathSegment> bottomUpSegments = gatherer.getRecordedAtIteratePathSegments();
        
        // explode the upstream segments for each of the top-level definitions:
        final Collection<ExplodedTopDownGrouping> explodedTopDownGroupings = new ArrayList<>(topLevelDefinitions.size());
        for (final PredeterminedIterateUnitDefinitionImpl topDefinition : topLevelDefinitions) {
            final List<UpstreamGrouping> upstreamGroupings = new ArrayList<>(bottomUpSegments.size());
            PredeterminedIterateUnitDefinitionImpl curDefinition = topDefinition;
            // Example with segments [A, B]: j=1 pairs B with the top definition, j=0 pairs A with
            // its nested definition, and the leaf is the top definition's nested-of-nested, giving
            // nesting level 2.
            for (int j = bottomUpSegments.size() - 1; j >= 0; j--) {
                final UpstreamIteratePathSegment pathSegment = bottomUpSegments.get(j);
                upstreamGroupings.add(new UpstreamGrouping(pathSegment, curDefinition));
                // Each step goes one nesting level down from the current definition; a chain
                // shorter than the segment list ends the whole call with null, not just this
                // grouping.
                curDefinition = curDefinition.getForNested();
                if (curDefinition == null) {
                    // should not happen
                    LOGGER.warn("Unexpectedly did not find predefined iterate unit definitions all the way "
                            + "down from " + topDefinition + " (at level " + j + ")");
                    return null;
                }
            }
            // With no segments the loop never runs, so the leaf is the top-level definition itself
            // and the grouping's nesting level is 0.
            final PredeterminedIterateUnitDefinitionImpl leaf = curDefinition;
            explodedTopDownGroupings.add(new ExplodedTopDownGrouping(upstreamGroupings, leaf));
        }
        // Every grouping has exactly as many upstream groupings as there are segments, so all of
        // them share one nesting level.
        return new TopDownGroupingDefinitions(explodedTopDownGroupings);
    }

    private void doGetTopDownGroupings(final DependencyPair dependencyPair, final TopDownGroupingDefinitionsGatherer gatherer) {
        final DownstreamDependency downstreamDependency = dependencyPair.getDownstream();
        // doGetByThis returns true both when definitions were recorded here and when the
        // downstream side is not a start-of-control (after marking the gatherer); in either case
        // no upstream search happens.
        final boolean atTopLevel = doGetByThis(downstreamDependency, gatherer); // terminology: "This" is start-of-control
        if (atTopLevel) { 
            return;
        } 
        doGetByUpstream(dependencyPair, gatherer);
    }

    private boolean doGetByThis(final DownstreamDependency downstreamDependency, final TopDownGroupingDefinitionsGatherer gatherer) {
        
        if (!downstreamDependency.isStartOfControl()) { // only relevant for 'start-of-control' dependencies..
            gatherer.markNotAllConnectionBased();
            return true;
        }
        
        // Begin-control infos of other kinds are skipped, and each connection-based one is
        // recorded against the current upstream path.
        final Collection<InjectedBeginControlInfo> beginControlInfos = downstreamDependency.getInjectedBeginControlInfos();
        boolean hasAny = false;
        for (final InjectedBeginControlInfo beginControlInfo : beginControlInfos) {
            final ConnectionBasedIterateUnitInfo cbi;
            if (beginControlInfo instanceof ConnectionBasedIterateUnitInfo) {
                cbi = (ConnectionBasedIterateUnitInfo) beginControlInfo;
            } else {
                continue;
            }

            // The cast throws ClassCastException if the definition has a different implementation.
            final PredeterminedIterateUnitDefinitionImpl predeterminedDefinition = (PredeterminedIterateUnitDefinitionImpl) cbi.getPredeterminedDefinition();
            gatherer.recordPredeterminedDefinition(predeterminedDefinition);
            hasAny = true;
        }
        // False means a start-of-control with no connection-based infos, so the caller goes on
        // upstream.
        return hasAny;
    }

    private void warn(final String message) {
        warningReceiver.warn(LOGGER, message);
    }

    private void doGetByUpstream(final DependencyPair dependencyPair, final TopDownGroupingDefinitionsGatherer gatherer) {
        final UpstreamDependency upstreamDependency = dependencyPair.getUpstream();
        // Only an upstream side with a begin control can be followed further; anything else ends
        // this path as not connection-based.
        if (!(upstreamDependency instanceof UpstreamDependencyWithBeginControl)) {
            gatherer.markNotAllConnectionBased();
            return;
        }
        final UpstreamDependencyWithBeginControl castUpstreamDependency = (UpstreamDependencyWithBeginControl) upstreamDependency;
        
        final BeginControlAsConnectionSource beginControl = castUpstreamDependency.getBeginControl();
        final WorkflowElement upstreamControlElement = beginControl.getOriginalControlElement();
        if (upstreamControlElement == null) { // should not happen? Means sub-workflow has 2 iterate units with begin-control, and only the last one has end-control, or they are closer in one subworkflow..
            gatherer.markNotAllConnectionBased();
            return;
        } 
        final String fromChannelClassKey = beginControl.getOriginalFromChannelClassKey();
        // The channel on which the begin control passes data toward the origin; the loop follows
        // only pairs entering the upstream control on the same channel index.
        final int fromChannelIndex = getFromChannelIndex(upstreamControlElement, fromChannelClassKey);
        boolean anyUpstream = false;
        
        final SubWorkflow upstreamSubWorkflow = upstreamDependency.getSubWorkflow();
        // The pairs that feed the upstream sub-workflow, that is, whose downstream side lies in
        // it.
        final Collection<DependencyPair> upstreamDependencyPairs = dependencyGraph.getDependencyPairsByDownstream(upstreamSubWorkflow);
        for (final DependencyPair upstreamDependencyPair : upstreamDependencyPairs) {
            final UpstreamDependency upstreamOfUpstream = upstreamDependencyPair.getUpstream();
            final String upstreamToChannelClassKey = upstreamOfUpstream.getOriginalToInputChannelClassKey();
            // The index uses the upstream control's channel mode with the feeding pair's input
            // class key. Example: in TANDEM mode with fromChannelIndex 1, a pair whose key maps to
            // input index 0 is skipped; in SIMPLE mode both indices are 0, so this check skips no
            // pair.
            final int upstreamToChannelIndex = getToChannelIndex(upstreamControlElement, upstreamToChannelClassKey);
            if (fromChannelIndex != upstreamToChannelIndex) continue; // require same channel index...            
            {
                final DownstreamDependency downstreamOfUpstream = upstreamDependencyPair.getDownstream();
                // Followed only when the feeding pair targets the original begin control of this
                // very control element.
                if (downstreamOfUpstream instanceof DownstreamDependencyNonEmptyWorkflow) {
                    final DownstreamDependencyNonEmptyWorkflow castDownstreamOfUpstream = (DownstreamDependencyNonEmptyWorkflow) downstreamOfUpstream;
                    final InputElementConnectionTarget connectionTarget = castDownstreamOfUpstream.getConnectionTarget();
                    if (connectionTarget instanceof InputElementOriginalBeginControlConnectionTarget) {
                        final WorkflowElement downstreamOfUpstreamControlElement = ((InputElementOriginalBeginControlConnectionTarget) connectionTarget).getOriginalControlElement();
                        if (downstreamOfUpstreamControlElement.equals(upstreamControlElement)) {
                            // Push before recursing and pop after it, so the stack holds exactly
                            // the controls between the origin and the current pair while deeper
                            // levels record definitions.
                            gatherer.pushUpstreamPath(upstreamControlElement, upstreamToChannelIndex);
                            doGetTopDownGroupings(upstreamDependencyPair, gatherer);
                            gatherer.popUpstreamPath();
                            anyUpstream = true;
                        }
                    }
                }
            }
            {
                final DownstreamDependency downstreamOfUpstream = upstreamDependencyPair.getDownstream();
                // The same check for an empty sub-workflow, where the target is the begin control
                // itself; the two downstream types are sibling classes, so at most one of the two
                // blocks acts on a given pair.
                if (downstreamOfUpstream instanceof DownstreamDependencyEmptyWorkflow) {
                    final DownstreamDependencyEmptyWorkflow castDownstreamOfUpstream = (DownstreamDependencyEmptyWorkflow) downstreamOfUpstream;
                    final WorkflowElement downstreamOfUpstreamControlElement = castDownstreamOfUpstream.getBeginControl().getOriginalControlElement(); // TODO check that begin-control channel is relevant...
                    if (downstreamOfUpstreamControlElement.equals(upstreamControlElement)) {
                        gatherer.pushUpstreamPath(upstreamControlElement, upstreamToChannelIndex);
                        doGetTopDownGroupings(upstreamDependencyPair, gatherer);
                        gatherer.popUpstreamPath();
                        anyUpstream = true;
                    }
                }
            }
        }
        // No feeding pair matched on channel and control, so this path ends without a definition
        // and counts as not connection-based.
        if (!anyUpstream) {
            gatherer.markNotAllConnectionBased();
        }
    }

    /**
     * SIMPLE controls have a single channel, index 0; TANDEM maps the class key to its output
     * index; any other mode throws.
     */
    private int getFromChannelIndex(final WorkflowElement controlElement, final String fromChannelClassKey) {
        final IterateChannelMode channelMode = getIterateChannelMode(controlElement);
        switch (channelMode) {
        case SIMPLE:
            return 0;
        case TANDEM:
            return TandemChannels.getOutputChannelIndexByClassKey(fromChannelClassKey);
        default:
            throw new IllegalArgumentException("Unexpected channel-mode " + channelMode);
        }
    }
    
    /**
     * Mirror of getFromChannelIndex that uses the input-side lookup.
     */
    private int getToChannelIndex(final WorkflowElement controlElement, final String toChannelClassKey) {
        final IterateChannelMode channelMode = getIterateChannelMode(controlElement);
        switch (channelMode) {
        case SIMPLE:
            return 0;
        case TANDEM:
            return TandemChannels.getInputChannelIndexByClassKey(toChannelClassKey);
        default:
            throw new IllegalArgumentException("Unexpected channel-mode " + channelMode);
        }
    }

    /**
     * Read again from the element's parameters on every call; nothing is cached.
     */
    private IterateChannelMode getIterateChannelMode(final WorkflowElement controlElement) {
        final AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(controlElement);
        final IterateParameters iterateParameters = new IterateParameters(algoParameters);
        return iterateParameters.getChannelMode();
    }

    // -----------------------------------------------------------------------------
    
    /**
     * the innermost predetermined grouping definition, plus the potential 
     * "upstream-groupings ending at that definition"
     */
    public static class ExplodedTopDownGrouping {
        private final List<UpstreamGrouping> upstreamGroupings; // list of *nesting* upstream-groupings. Possibly empty (but not null).
        private final PredeterminedIterateUnitDefinitionImpl leaf;

        public ExplodedTopDownGrouping(final List<UpstreamGrouping> upstreamGroupings, final PredeterminedIterateUnitDefinitionImpl leaf) {
            this.upstreamGroupings = upstreamGroupings;
            this.leaf = leaf;
        }

        public List<UpstreamGrouping> getUpstreamGroupings() {
            return upstreamGroupings;
        }
        
        public PredeterminedIterateUnitDefinitionImpl getLeaf() {
            return leaf;
        }

        /**
         * Equals the number of path segments recorded for the traversal that built this grouping.
         */
        public int getNestingLevel() {
            return upstreamGroupings.size();
        }
        public boolean isNested() {
            return !upstreamGroupings.isEmpty();
        }
    }
    /**
     * The "definition ending at current dependency-pair", plus the most-closely 
     * related upstream-dependency and that control's channel-index on which it
     * receives its input from a pre-defined iterate unit.
     */
    public static class UpstreamGrouping {
        private final UpstreamIteratePathSegment upstreamIterateSegment;
        private final PredeterminedIterateUnitDefinitionImpl definition;

        public UpstreamGrouping(final UpstreamIteratePathSegment upstreamIterateSegment,
                final PredeterminedIterateUnitDefinitionImpl definition) {
            this.upstreamIterateSegment = upstreamIterateSegment;
            this.definition = definition;
        }
        
        public WorkflowElement getIterateControlElement() {
            return upstreamIterateSegment.getIterateControlElement();
        }
        public int getChannelIndex() {
            return upstreamIterateSegment.getChannelIndex();
        }
        public PredeterminedIterateUnitDefinitionImpl getDefinition() {
            return definition;
        }

        @Override
        public String toString() {
            return definition + " at " + upstreamIterateSegment;
        }
        
    }

    /**
     * some groupings (nesting, connection-based - or mixtures) that end at the 
     * same element
     */
    public static class TopDownGroupingDefinitions implements Iterable<ExplodedTopDownGrouping>{

        private final Collection<ExplodedTopDownGrouping> groupings;
        
        public TopDownGroupingDefinitions(final Collection<ExplodedTopDownGrouping> groupings) {
            this.groupings = groupings;
        }
        
        public Collection<ExplodedTopDownGrouping> getGroupings() {
            return groupings;
        }

        @Override
        public Iterator<ExplodedTopDownGrouping> iterator() {
            return groupings.iterator();
        }

        /**
         * One leaf per grouping, in the collection's iteration order.
         */
        public Collection<PredeterminedIterateUnitDefinitionImpl> getLeafs() {
            final Collection<PredeterminedIterateUnitDefinitionImpl> result = new ArrayList<>(groupings.size());
            for (final ExplodedTopDownGrouping grouping : groupings) {
                result.add(grouping.getLeaf());
            }
            return result;
        }

        public boolean isNested() {
            // Only the first grouping is checked, which is enough because all groupings built by
            // getTopDownGroupingsEndingAt share one nesting level; an empty collection would make
            // next() throw NoSuchElementException.
            final ExplodedTopDownGrouping any = groupings.iterator().next();
            return any.isNested();
        }
    }

    /**
     * Mutable accumulator for a single traversal; it is an inner class so that it can use the
     * finder's warn.
     */
    private class TopDownGroupingDefinitionsGatherer {
        private boolean notAllConnectionBased = false; // true if at least one bottom-up path does not lead to connection-based definition
        private final Collection<PredeterminedIterateUnitDefinitionImpl> topLevelDefinitions = new ArrayList<PredeterminedIterateUnitDefinitionImpl>();
        private final Stack<UpstreamIteratePathSegment> iteratePathSegments = new Stack<>(); // "bottom-up" path, from top level of the bottom-up path to the bottom-most until recording a predetermined definition.
        /**
         * Null until the first definition is recorded; after that, the path that every later
         * recording must match.
         */
        private List<UpstreamIteratePathSegment> recordedAtIteratePathSegments;
        private boolean topLevelAmbiguous = false;
        
        public void markNotAllConnectionBased() {
            notAllConnectionBased = true;
        }

        public void recordPredeterminedDefinition(final PredeterminedIterateUnitDefinitionImpl predeterminedDefinition) {
            // The copy is needed because the live stack keeps changing through push and pop after
            // this call.
            final List<UpstreamIteratePathSegment> snapshot = new ArrayList<>(iteratePathSegments);
            if (recordedAtIteratePathSegments != null) {
                // Example: a first recording at [A channel 0] followed by one at [A channel 0, B
                // channel 1] sets the ambiguity flag and drops the later definition, while another
                // recording at [A channel 0] is added.
                if (!recordedAtIteratePathSegments.equals(snapshot)) {
                    topLevelAmbiguous = true;
                    warn("Recorded predetermined definitions at multiple levels: " + recordedAtIteratePathSegments + " and " + snapshot);
                    return;
                }
            } else {
                recordedAtIteratePathSegments = snapshot;
            }
            // Definitions reached through different routes with equal paths all land here, and
            // each becomes its own top-level grouping.
            topLevelDefinitions.add(predeterminedDefinition);
        }

        public void pushUpstreamPath(final WorkflowElement iterateControlElement, final int channelIndex) {
            iteratePathSegments.push(new UpstreamIteratePathSegment(iterateControlElement, channelIndex));
        }
        
        public void popUpstreamPath() {
            // Calls must pair with pushUpstreamPath; a pop with no matching push throws
            // EmptyStackException.
            iteratePathSegments.pop();
        }

        public boolean isNotAllConnectionBased() {
            return notAllConnectionBased;
        }

        public boolean isAmbiguous() {
            return topLevelAmbiguous;
        }

        public List<UpstreamIteratePathSegment> getRecordedAtIteratePathSegments() {
            return recordedAtIteratePathSegments;
        }

        public Collection<PredeterminedIterateUnitDefinitionImpl> getTopLevelDefinitions() {
            return topLevelDefinitions;
        }
    }

    /**
     * One iterate control passed on the way up, with the input channel index through which the
     * path entered it.
     */
    private static class UpstreamIteratePathSegment {
        private final WorkflowElement iterateControlElement;
        private final int channelIndex;

        public UpstreamIteratePathSegment(final WorkflowElement iterateControlElement, final int channelIndex) {
            this.iterateControlElement = iterateControlElement;
            this.channelIndex = channelIndex;
        }

        public WorkflowElement getIterateControlElement() {
            return iterateControlElement;
        }

        public int getChannelIndex() {
            return channelIndex;
        }
        
        /**
         * Value equality on element and index lets recorded paths be compared with List.equals in
         * recordPredeterminedDefinition.
         */
        @Override
        public int hashCode() {
            return Objects.hash(iterateControlElement, channelIndex);
        }
        
        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof UpstreamIteratePathSegment) {
                final UpstreamIteratePathSegment that = (UpstreamIteratePathSegment)obj;
                return iterateControlElement.equals(that.iterateControlElement) &&
                        channelIndex == that.channelIndex;
            }
            return false;
        }
        
        @Override
        public String toString() {
            return  iterateControlElement.getName() + " channel " + channelIndex;
        }
    }
}

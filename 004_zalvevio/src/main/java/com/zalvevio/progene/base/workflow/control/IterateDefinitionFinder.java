/*
 * Starting from a binding between a sub-workflow output and an injection source, walks down
 * through nested sub-workflows to find the predetermined iterate-unit definitions that feed it.
 * collectDefinitions first takes connection-based infos from the injection. If there are none, it
 * follows the begin-control origin into the sub-workflow's outgoing bindings, pushing one
 * element-and-channel level for each step and recursing. A single DefinitionRecorder, shared by
 * the whole walk, collects the units, the level path where they were found, and abort and conflict
 * flags. findDefinitions then pairs each unit with its ancestors reached through getParent, one
 * per recorded level, forming chains.
 */
package com.zalvevio.progene.base.workflow.control;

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
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

import org.slf4j.Logger;

class IterateDefinitionFinder {
    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Core, IterateDefinitionFinder.class);
    private final SubWorkflowConnectionIndex subWorkflowSource;
    private final AlgoParametersAccessor parameterAccessor;
    private final LogHandler reporter;

    public IterateDefinitionFinder(SubWorkflowConnectionIndex subWorkflowSource, AlgoParametersAccessor parameterAccessor, LogHandler reporter) {
        this.subWorkflowSource = subWorkflowSource;
        this.parameterAccessor = parameterAccessor;
        this.reporter = reporter;
    }
    /**
     * Returns null on abort, on conflict, when no definitions were found, or when a unit has fewer
     * parents than there are recorded levels. For example, with levels [L0, L1] and unit U, the
     * entries are (L1, U) and (L0, U's parent), and the chain's definition is U's grandparent.
     */
    public IterateDefinitionSet findDefinitions(DefinitionBinding start) {
        DefinitionRecorder recorder = new DefinitionRecorder();
        collectDefinitions(start, recorder);
        if (recorder.isAborted() || recorder.hasConflict()) {
            return null;
        }
        Collection<PredeterminedIterateUnit> definitions = recorder.getDefinitions();
        if (definitions.isEmpty()) {
            reportWarning("Got no top-level definitions - then it should have been reported as not connection-based");
            return null;
        } else {
            List<LevelChannel> recorder_levels = recorder.getPredetermined();
            Collection<IterateChain> bindings = new ArrayList<>(definitions.size());
            for (PredeterminedIterateUnit def : definitions) {
                List<IterateLevelEntry> chainEntries = new ArrayList<>(recorder_levels.size());
                PredeterminedIterateUnit definition = def;
                // Walks from the most recently pushed level, the deepest one, back to the first.
                // At each step the current unit is paired with a level and then replaced by its
                // parent.
                for (int i = recorder_levels.size()-1; i >= 0; i--) {
                    LevelChannel channel = recorder_levels.get(i);
                    chainEntries.add(new IterateLevelEntry(channel, definition));
                    definition = definition.getParent();
                    // Every level needs a further parent, including the outermost, because the
                    // chain's own definition is the ancestor one step beyond the last level.
                    if (definition == null) {
                        LOG.warn("Unexpectedly did not find predefined iterate unit definitions all the way down from " + def + " (at level " + i + ")");
                        return null;
                    }
                }
                IterateChain iterateChain = new IterateChain(chainEntries, definition);
                bindings.add(iterateChain);
            }
            return new IterateDefinitionSet(bindings);
        }
    }
    /**
     * Connection-based injected infos take precedence; the begin-control route is followed only
     * when collectInjected returns false.
     */
    private void collectDefinitions(DefinitionBinding start, DefinitionRecorder recorder) {
        if (!collectInjected(start.getInjection(), recorder)) {
            collectFromBeginControl(start, recorder);
        }
    }
    /**
     * The return value means the binding has been handled. A non-injectable source aborts and
     * returns true, which stops any further search. Otherwise the result is true only if at least
     * one info is connection-based. The cast requires getPredeterminedDefinition to yield a
     * PredeterminedIterateUnit.
     */
    private boolean collectInjected(InjectionSource injection, DefinitionRecorder recorder) {
        if (!injection.isInjectable()) {
            recorder.markAborted();
            return true;
        } else {
            Collection<InjectedBeginControlInfo> injectedInfos = injection.getInjectedInfos();
            boolean hadConnection = false;
            for (InjectedBeginControlInfo injectedInfo : injectedInfos) {
                if (injectedInfo instanceof ConnectionBasedIterateUnitInfo) {
                    ConnectionBasedIterateUnitInfo iterateInfo = (ConnectionBasedIterateUnitInfo) injectedInfo;
                    PredeterminedIterateUnit unit = (PredeterminedIterateUnit) iterateInfo.getPredeterminedDefinition();
                    recorder.addDefinition(unit);
                    hadConnection = true;
                }
            }
            return hadConnection;
        }
    }
    private void reportWarning(String message) {
        reporter.log(LOG, message);
    }
    /**
     * Aborts when the output entry is not a begin-control entry, when it has no original control
     * element, or when no matching binding is found. A binding matches when it sits on the
     * origin's output channel and its target refers back to the same origin element.
     */
    private void collectFromBeginControl(DefinitionBinding start, DefinitionRecorder recorder) {
        SubWorkflowOutputEntry source = start.getNode();
        if (!(source instanceof BeginControlOutputEntry)) {
            recorder.markAborted();
            return;
        }
        BeginControlAsConnectionSource connectionSource = ((BeginControlOutputEntry) source).getSource();
        WorkflowElement origin = connectionSource.getOriginalControlElement();
        if (origin == null) {
            recorder.markAborted();
            return;
        }
        int originChannel = getOutputChannel(origin, connectionSource.getOriginalFromChannelClassKey());
        boolean foundNested = false;
        SubWorkflow subWorkflow = source.getSubWorkflow();

        // Several bindings can match. Each recursion adds to the same recorder, so definitions
        // found at differing level paths end up marked as a conflict.
        for (DefinitionBinding binding : subWorkflowSource.getOutgoingConnectionEntries(subWorkflow)) {
            int targetChannel = getInputChannel(origin, binding.getNode().getClassKey());
            // In SIMPLE mode both sides are 0, so every binding passes this test. In TANDEM mode
            // the indices derived from the two class keys must agree.
            if (originChannel == targetChannel) {
                if (binding.getInjection() instanceof InputTargetControlEdit) {
                    InputTargetControlEdit inputControl = (InputTargetControlEdit) binding.getInjection();
                    InputElementConnectionTarget target = inputControl.getTarget();
                    if (target instanceof InputElementOriginalBeginControlConnectionTarget) {
                        InputElementOriginalBeginControlConnectionTarget connectionTarget = (InputElementOriginalBeginControlConnectionTarget) target;
                        WorkflowElement originalControlElement = connectionTarget.getOriginalControlElement();
                        if (originalControlElement.equals(origin)) {
                            // push and pop bracket the recursion, so the path holds exactly the
                            // levels of the current descent when addDefinition takes its snapshot.
                            recorder.push(origin, targetChannel);
                            collectDefinitions(binding, recorder);
                            recorder.pop();
                            foundNested = true;
                        }
                    }
                }
                if (binding.getInjection() instanceof EmptySubWorkflowInjection) {
                    EmptySubWorkflowInjection inputControl = (EmptySubWorkflowInjection) binding.getInjection();
                    if (inputControl.getTarget().getOriginalControlElement().equals(origin)) {
                        recorder.push(origin, targetChannel);
                        collectDefinitions(binding, recorder);
                        recorder.pop();
                        foundNested = true;
                    }
                }
            }
        }
        if (!foundNested) {
            recorder.markAborted();
        }
    }

    private int getOutputChannel(WorkflowElement origin, String classKey) {
        IterateChannelMode mode = getChannelMode2(origin);
        switch (mode) {
            case SIMPLE:
                return 0;
            case TANDEM:
                return TandemChannels.getOutputChannelIndexByClassKey(classKey);
            default: throw new IllegalArgumentException("Unexpected channel-mode " + mode);
        }
    }

    private int getInputChannel(WorkflowElement origin, String classKey) {
        IterateChannelMode mode = getChannelMode2(origin);
        switch (mode) {
            case SIMPLE:
                return 0;
            case TANDEM:
                return TandemChannels.getInputChannelIndexByClassKey(classKey);
            default: throw new IllegalArgumentException("Unexpected channel-mode " + mode);
        }
    }

    /**
     * Reads the channel mode from the origin's iterate parameters on every call, so each binding
     * checked rereads them.
     */
    private IterateChannelMode getChannelMode2(WorkflowElement origin) {
        AlgoParameters parameters = parameterAccessor.getAlgoParameters(origin);
        IterateParameters iterateParameters = new IterateParameters(parameters);
        return iterateParameters.getChannelMode();
    }

    /**
     * Mutable state for one findDefinitions call.
     */
    private class DefinitionRecorder {
        private final Collection<PredeterminedIterateUnit> definitions = new ArrayList<>();
        private final Stack<LevelChannel> path = new Stack<>();
        private List<LevelChannel> predetermined;
        private boolean aborted = false;
        private boolean conflicting = false;

        public void markAborted() {
            aborted = true;
        }

        /**
         * Copies the current path. The first definition fixes the predetermined path; a later one
         * found at the same path is added, while one found at a different path sets the conflict
         * flag and is dropped. For example, [A ch0] followed by [A ch0, B ch1] is a conflict.
         */
        public void addDefinition(PredeterminedIterateUnit definition) {
            ArrayList<LevelChannel> path1 = new ArrayList<>(path);
            if (predetermined != null) {
                if (!predetermined.equals(path1)) {
                    conflicting = true;
                    reportWarning("Recorded predetermined definitions at multiple levels: " + predetermined + " and " + path1);
                    return;
                }
            } else {
                predetermined = path1;
            }
            definitions.add(definition);
        }

        public void push(WorkflowElement origin, int targetChannel) {
            path.push(new LevelChannel(origin, targetChannel));
        }

        public void pop() {
            path.pop();
        }

        public boolean isAborted() {
            return aborted;
        }

        public boolean hasConflict() {
            return conflicting;
        }

        public List<LevelChannel> getPredetermined() {
            return predetermined;
        }

        public Collection<PredeterminedIterateUnit> getDefinitions() {
            return definitions;
        }
    }

    /**
     * Equality compares both element and channel, which predetermined.equals in addDefinition
     * relies on when it compares paths.
     */
    private static class LevelChannel {
        private final WorkflowElement element;
        private final int channel;

        public LevelChannel(WorkflowElement element, int channel) {
            this.element = element;
            this.channel = channel;
        }

        public WorkflowElement getElement() {
            return element;
        }

        public int getChannel() {
            return channel;
        }

        @Override
        public int hashCode() {
            return Objects.hash(element, channel);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LevelChannel)) return false;
            LevelChannel other = (LevelChannel) obj;
            return element.equals(other.element) && channel == other.channel;
        }

        @Override
        public String toString() {
            return element.getName() + " channel " + channel;
        }
    }

    /**
     * One step of a chain: a recorded level together with the unit found at that depth.
     */
    public static class IterateLevelEntry {

        private final LevelChannel levelChannel;
        private final PredeterminedIterateUnit definition;

        public IterateLevelEntry(LevelChannel levelChannel, PredeterminedIterateUnit definition) {
            this.levelChannel = levelChannel;
            this.definition = definition;
        }
        public WorkflowElement getElement() {
            return levelChannel.getElement();
        }
        public int getChannel() {
            return levelChannel.getChannel();
        }
        public PredeterminedIterateUnit getDefinition() {
            return definition;
        }
        @Override
        public String toString() {
            return definition + " at " + levelChannel;
        }
    }

    /**
     * Iterable set of chains produced by findDefinitions, one for each definition found.
     */
    public static class IterateDefinitionSet implements Iterable<IterateChain> {
        private final Collection<IterateChain> bindings;

        public IterateDefinitionSet(Collection<IterateChain> bindings) {
            this.bindings = bindings;
        }

        public Collection<IterateChain> getBindings() {
            return bindings;
        }

        @Override
        public Iterator<IterateChain> iterator() {
            return bindings.iterator();
        }

        /**
         * Collects each chain's outermost ancestor, in chain order.
         */
        public Collection<PredeterminedIterateUnit> getDefinitions() {
            Collection<PredeterminedIterateUnit> units = new ArrayList<>(bindings.size());
            for (IterateChain binding : bindings) {
                units.add(binding.getDefinition());
            }
            return units;
        }

        /**
         * Only the first chain is examined; next() throws on an empty set. findDefinitions never
         * builds an empty set, and all its chains have the same number of levels, so the first
         * chain stands for every chain.
         */
        public boolean hasChain() {
            IterateChain first = bindings.iterator().next();
            return first.hasLevels();
        }
    }

    public static class IterateChain {
        private final List<IterateLevelEntry> levels;
        private final PredeterminedIterateUnit definition;

        public IterateChain(List<IterateLevelEntry> levels, PredeterminedIterateUnit definition) {
            this.levels = levels;
            this.definition = definition;
        }

        public List<IterateLevelEntry> getLevels() {
            return levels;
        }

        public PredeterminedIterateUnit getDefinition() {
            return definition;
        }

        /**
         * Equals the number of levels recorded during the walk.
         */
        public int getDepth() {
            return levels.size();
        }

        public boolean hasLevels() {
            return !levels.isEmpty();
        }
    }

}

/*
 * Builds and caches, for each workflow element, a table of batch channels derived from the
 * connections that feed it. getNode looks up a node or builds one. An element that the subclass
 * marks tandem, or that has exactly one incoming connection, gets a JoinBatching whose slots are
 * indexed by input channel. Any other element gets a WorkflowInputBatching of channels sorted by
 * execution order. Source channels are resolved recursively: iterate elements go through getNode,
 * listed inputs go through one shared WorkflowBatching built from the sorted inputs, and other
 * inputs go through the subclass channel factory. Three caches hold these results until reset
 * clears them together.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class ChannelBuilder {
    private final Workflow workflow;
    /**
     * Per-element tables; getNode fills this lazily and reset empties it.
     */
    private final Map<WorkflowElement, WorkflowElementTable> elementBatches = new HashMap<>();
    /**
     * Sorted workflow inputs; null means they have not been computed since construction or the
     * last reset.
     */
    private List<WorkflowElement> inputElements;
    /**
     * Shared batching over the sorted inputs; null means it has not been built yet.
     */
    private WorkflowBatching cachedBatchSet;

    public ChannelBuilder(Workflow workflow) {
        this.workflow = workflow;
    }

    /**
     * An entry is stored only after buildNode returns. Building one element can therefore first
     * build its upstream iterate elements, because channelForConnection calls back into getNode
     * for them.
     */
    public WorkflowElementTable getNode(WorkflowElement e) {
        WorkflowElementTable batches = elementBatches.get(e);
        if (batches == null) {
            batches = buildNode(e);
            elementBatches.put(e, batches);
        }
        return batches;
    }

    private WorkflowElementTable buildNode(WorkflowElement e) {
        List<WorkflowConnection> connections = connectionsTo(e, workflow.getWorkflowConnections());
        WorkflowElementTable elementChannels;
        // A non-tandem element with zero or several incoming connections takes the sorted branch.
        // For example, a non-tandem element fed by inputs A and B goes to the else branch.
        if (isTandem(e) || connections.size() == 1) {
            List<MetadataChannels.ChannelIndex> channelsList = collectChannels(e, connections);
            // collectChannels leaves null gaps at input-channel indices that no connection uses.
            // For example, connections only on channels 0 and 2 leave index 1 null, which is
            // rejected here.
            for (int i = 0; i < channelsList.size(); i++) {
                MetadataChannels.ChannelIndex p = channelsList.get(i);
                if (p == null) {
                    throw new IllegalArgumentException("Channel " + i + " had a null batch set");
                }
            }
            int nPrimaryChannels = countChannels(e, channelsList);
            List<String> sources = describeChannels(e, channelsList);
            elementChannels = new JoinBatching(channelsList, nPrimaryChannels, sources, e);
        } else {
            // This branch ignores channel positions and orders the sources by execution number
            // instead.
            List<MetadataChannels.ChannelIndex> channelsList = sortedChannels(e, connections);
            elementChannels = new WorkflowInputBatching(channelsList, e);
        }
        // bind to any dangling input actions which are not listed in getSortedInputs()
        if (hasUnlistedInputs(connections)) {
            WorkflowBatching batches = getBatchSet();
            return new BatchProduct(batches, elementChannels);
        } else {
            return elementChannels;
        }
    }

    /**
     * Returns true only when at least one source is an input action outside getSortedInputs and
     * none is inside it. Sources that are not input actions are ignored. With no listed inputs the
     * result is false. For example, sources {unlisted input X, iterate Y} give true, while {X,
     * listed input A} give false.
     */
    private boolean hasUnlistedInputs(Collection<WorkflowConnection> connections) {
        Collection<WorkflowElement> inputs = getSortedInputs();
        if (inputs.isEmpty()) {
            return false;
        }
        boolean seenInput = false, seenListedInput = false;
        for (WorkflowConnection c : connections) {
            WorkflowElement e = c.getSource();
            if (!WorkflowBaseTool.isInputAction(e)) {
                continue;
            }
            if (inputs.contains(e)) {
                seenListedInput = true;
            } else {
                seenInput = true;
            }
        }
        return seenInput && !seenListedInput;
    }

    /**
     * Matches on unique id rather than object equality and keeps the order of the given
     * connections.
     */
    private List<WorkflowConnection> connectionsTo(WorkflowElement e, Collection<? extends WorkflowConnection> connections) {
        List<WorkflowConnection> filtered = new ArrayList<>();
        for (WorkflowConnection c : connections) {
            if (c.getTarget().getUniqueId().equals(e.getUniqueId())) {
                filtered.add(c);
            }
        }
        return filtered;
    }

    /**
     * Puts each connection's channel at its input-channel index, growing the list with nulls as
     * needed. A second connection to the same index throws.
     */
    private List<MetadataChannels.ChannelIndex> collectChannels(WorkflowElement e, List<WorkflowConnection> connections) {
        List<MetadataChannels.ChannelIndex> sparse = new ArrayList<>();
        for (WorkflowConnection elementConnection : connections) {
            int inputChannel = getInputChannel(elementConnection);
            while (sparse.size() <= inputChannel) {
                sparse.add(null);
            }
            MetadataChannels.ChannelIndex existing = sparse.get(inputChannel);
            // This is resolved before the duplicate check, so the conflicting connection's source,
            // and any upstream node it needs, is still built before the exception.
            MetadataChannels.ChannelIndex batches = channelForConnection(elementConnection);
            if (existing != null) {
                throw new IllegalStateException("Did not expect multiple inputs to same channel " + inputChannel + "  for tandem, got " + existing + " and then " + batches);
            }
            sparse.set(inputChannel, batches);
        }
        return sparse;
    }

    /**
     * Input actions must use output channel 0. A listed input maps to its slot in the shared
     * batching, and an unlisted one to the subclass factory. Iterate sources are read from their
     * own node, built on demand. Any other source kind throws.
     */
    private MetadataChannels.ChannelIndex channelForConnection(WorkflowConnection elementConnection) {
        int sourceChannel = getOutputChannel(elementConnection);
        WorkflowElement sourceElement = elementConnection.getSource();
        if (WorkflowBaseTool.isInputAction(sourceElement)) {
            if (sourceChannel != 0) {
                throw new IllegalStateException("Expected source channel to be zero for inputs, got " + sourceChannel);
            }
            List<WorkflowElement> inputs = getSortedInputs();
            if (inputs.size() > 0 && inputs.contains(sourceElement)) {
                return channelForElement(sourceElement);
            }
            return getChannelFactory(sourceElement).forChannel(sourceChannel);
        } else if (WorkflowBaseTool.isIterateAction(sourceElement)) {
            WorkflowElementTable channelSet = getNode(sourceElement);
            return channelSet.forChannel(sourceChannel);
        } else {
            throw new IllegalArgumentException("Expected either input or iterate, got " + sourceElement.getClassKey());
        }
    }

    /**
     * Callers reach this only for listed inputs, so the index found here is not negative.
     */
    private MetadataChannels.ChannelIndex channelForElement(WorkflowElement source) {
        WorkflowBatching batchSet = getBatchSet();
        List<WorkflowElement> inputs = getSortedInputs();
        int index = inputs.indexOf(source);
        return batchSet.forChannel(index);
    }

    /**
     * Built once, with one channel per sorted input taken from channel 0 of that input's factory.
     * The default index is the position of getDefaultElement in the sorted list, or -1 from
     * indexOf if it is absent.
     */
    public WorkflowBatching getBatchSet() {
        if (cachedBatchSet == null) {
            List<WorkflowElement> inputs = getSortedInputs();
            List<MetadataChannels.ChannelIndex> batches = new ArrayList<>();
            for (WorkflowElement e : inputs) {
                WorkflowInputTable channelFactory = getChannelFactory(e);
                batches.add(channelFactory.forChannel(0));
            }
            WorkflowElement defaultElement = getDefaultElement();
            int defaultIndex = inputs.indexOf(defaultElement);
            List<String> sources = describeElements(inputs);
            cachedBatchSet = new WorkflowBatching(batches, defaultIndex, sources);
        }
        return cachedBatchSet;
    }

    /**
     * The assert that every connection uses input channel 0 runs only when assertions are enabled.
     * Sorting makes the result independent of the order in which the workflow lists its
     * connections.
     */
    private List<MetadataChannels.ChannelIndex> sortedChannels(WorkflowElement e, List<WorkflowConnection> connections) {
        List<MetadataChannels.ChannelIndex> elementChannels = new ArrayList<>();
        for (WorkflowConnection c : connections) {
            assert getInputChannel(c) == 0;
            elementChannels.add(channelForConnection(c));
        }
        Collections.sort(elementChannels, ChannelComparator.INSTANCE);
        return elementChannels;
    }

    /**
     * Orders channels by the execution number of the workflow element that
     * WorkflowElementReference finds behind each channel object.
     */
    private static class ChannelComparator implements Comparator<MetadataChannels.ChannelIndex> {
        public static final ChannelComparator INSTANCE = new ChannelComparator();
        @Override
        public int compare(MetadataChannels.ChannelIndex p1, MetadataChannels.ChannelIndex p2) {
            WorkflowElement e1 = elementOf(p1);
            WorkflowElement e2 = elementOf(p2);
            return ExecutionNumberComparator.INSTANCE.compare(e1, e2);
        }

        private static WorkflowElement elementOf(MetadataChannels.ChannelIndex e) {
            return WorkflowElementReference.elementOf(e.channelObject());
        }
    }

    /**
     * With no handler the channel is 0. A negative index from TandemChannels is clamped to 0, so
     * -1 becomes 0.
     */
    private int getOutputChannel(WorkflowConnection c) {
        WorkflowHandler reference = c.getOutputReference();
        if (reference == null) {
            return 0;
        }
        return Math.max(0, TandemChannels.getOutputChannelIndexByClassKey(reference.getClassKey()));
    }

    /**
     * Same rule as getOutputChannel, applied to the input handler: a missing handler or a negative
     * index gives 0.
     */
    private int getInputChannel(WorkflowConnection c) {
        WorkflowHandler reference = c.getInputReference();
        if (reference == null) {
            return 0;
        }
        return Math.max(0, TandemChannels.getInputChannelIndexByClassKey(reference.getClassKey()));
    }

    /**
     * Keeps the workflow inputs accepted by isInputElement, sorted by execution number. Slot
     * positions in the shared batching are indices into this list, so both must come from the same
     * computation.
     */
    private List<WorkflowElement> getSortedInputs() {
        if (inputElements == null) {
            inputElements = workflow.getWorkflowInputs().stream()
                    .filter(this::isInputElement)
                    .sorted(ExecutionNumberComparator.INSTANCE)
                    .collect(Collectors.toList());
        }
        return inputElements;
    }

    /**
     * Clears all three caches at once. Clearing only some would leave cached tables pointing at a
     * batching or an input order that no longer matches.
     */
    public void reset() {
        elementBatches.clear();
        inputElements = null;
        cachedBatchSet = null;
    }

    // subclass API

    protected abstract boolean isTandem(WorkflowElement e);
    /**
     * Decides which workflow inputs enter the sorted list, and so which inputs count as listed and
     * get a slot in the shared batching.
     */
    protected abstract boolean isInputElement(WorkflowElement e);
    /** @return factory for channels of this element as a source/input */
    protected abstract WorkflowInputTable getChannelFactory(WorkflowElement e);
    /** @return the channel count for the joined batching of this element */
    protected abstract int countChannels(WorkflowElement e, List<MetadataChannels.ChannelIndex> channels);
    /**
     * The position of this element among the sorted inputs becomes the batching's default index;
     * an element outside that list gives -1.
     */
    protected abstract WorkflowElement getDefaultElement();

    /** @return readable strings describing these elements */
    protected abstract List<String> describeElements(List<WorkflowElement> elements);
    /** @return readable strings describing the channels inside an element */
    protected abstract List<String> describeChannels(WorkflowElement e, List<MetadataChannels.ChannelIndex> channels);
}

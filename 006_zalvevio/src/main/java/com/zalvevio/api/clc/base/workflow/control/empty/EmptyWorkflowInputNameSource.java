/*
 * Resolves display names of input objects for a control element during empty execution. The
 * constructor reads the objects of each input channel from the context once and, from the original
 * workflow's connections, precomputes two results: a list of first-input names indexed by input
 * rank, and a map from each output element fed by the control element to a first-input name. Ranks
 * come from tryGetInputRank, which can walk upstream through iterate elements. Subclasses supply
 * only toName; all later lookups read the precomputed fields.
 */
package com.zalvevio.api.clc.base.workflow.control.empty;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSource;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.slf4j.Logger;

public abstract class EmptyWorkflowInputNameSource<T> implements WorkflowInputNameSource<T> {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, EmptyWorkflowInputNameSource.class);

    private final Workflow originalWorkflow;

    /**
     * Index is the input rank; slots for ranks no channel filled stay null.
     */
    private final List<String> allInputNames;

    /**
     * Keys are output elements connected directly from the control element; an output left out
     * here has no name.
     */
    private final Map<WorkflowElement, String> outputToObjectName;

    private final AlgoParametersAccessor algoParametersAccessor;

    public EmptyWorkflowInputNameSource(Workflow originalWorkflow, ControlSubWorkflowEmptyJobContext<T> subContext, AlgoParametersAccessor algoParametersAccessor) {
        this.originalWorkflow = originalWorkflow;
        this.algoParametersAccessor = algoParametersAccessor;

        // Snapshot of inputs per input channel class key, so the context is asked only once per
        // channel and both results see the same data.
        Map<String, List<T>> perChannelInputs = new HashMap<>();

        Collection<String> inputChannelClassKeys = subContext.getInputChannelClassKeys();
        for (String inputChannelClassKey : inputChannelClassKeys) {
            List<T> inputs = subContext.getInputs(inputChannelClassKey);
            perChannelInputs.put(inputChannelClassKey, inputs);
        }

        WorkflowElement controlElement = subContext.getControlElement();
        // Without a control element there are no connections to follow, so hasInputNameFor answers
        // false for every element.
        if (controlElement != null) {
            this.allInputNames = determineAllInputNames(perChannelInputs, controlElement);
            this.outputToObjectName = determineOutputToObjectName(perChannelInputs, controlElement);
        } else {
            this.allInputNames = Collections.emptyList();
            this.outputToObjectName = Collections.emptyMap();
        }
    }

    private List<String> determineAllInputNames(Map<String, List<T>> perChannelInputs, WorkflowElement controlElement) {
        List<String> result = new ArrayList<>();

        for (Map.Entry<String, List<T>> entry : perChannelInputs.entrySet()) {
            String inputChannelClassKey = entry.getKey();

            // The predicate accepts only this entry's own class key; a channel with no rank
            // anywhere upstream is left out of the list.
            Integer rank = tryGetInputRank(controlElement, curInputChannelClassKey -> inputChannelClassKey.equals(curInputChannelClassKey));
            if (rank == null) {
                continue;
            }

            List<T> inputs = entry.getValue();
            String firstInputName = getFirstInputName(inputs);

            // java has no "setOrAdd"...
            while (result.size() < rank + 1) {
                result.add(null);
            }
            // The padding loop grows the list before set, e.g. rank 2 into an empty list gives
            // [null, null, name]; a later rank 0 fills slot 0 and slot 1 stays null. If two
            // channels share a rank, the one visited last in HashMap order wins.
            result.set(rank, firstInputName);
        }

        return result;
    }

    private Map<WorkflowElement, String> determineOutputToObjectName(Map<String, List<T>> perChannelInputs, WorkflowElement controlElement) {
        Map<WorkflowElement, String> result = new HashMap<>();

        Collection<? extends WorkflowConnection> connections = originalWorkflow.getWorkflowConnections();
        for (WorkflowConnection connection : connections) {
            // Only connections leaving the control element are considered.
            if (!controlElement.equals(connection.getSource())) {
                continue;
            }

            WorkflowElement target = connection.getTarget();
            // Targets that are not output actions get no name.
            if (!WorkflowBaseTool.isOutputAction(target)) {
                continue;
            }

            String outputChannelClassKey = connection.getOutputReference().getClassKey();
            // Gives -1 when the output channel class key is not a tandem channel.
            int channelIndex = TandemChannels.getOutputChannelIndexByClassKey(outputChannelClassKey);

            List<T> inputs;
            // A non-tandem output cannot be tied to one input channel, so a name is taken only
            // when there is exactly one channel; otherwise the empty list turns the name into "?".
            if (channelIndex == -1) {
                // not a tandem iterate which the name-resolving mechanism was created for

                if (perChannelInputs.size() == 1) {
                    inputs = perChannelInputs.values().iterator().next();
                } else {
                    LOGGER.warn("Expected exactly one channel when the iterate is not tandem, got " + perChannelInputs.size());
                    inputs = Collections.emptyList();
                }
            } else {
                // Tandem output lane i pairs with tandem input lane i; if the control element has
                // no inputs on that lane, the output gets no entry.
                String inputChannelClassKey = TandemChannels.getInputChannelClassKey(channelIndex);
                inputs = perChannelInputs.get(inputChannelClassKey);
                if (inputs == null) {
                    continue;
                }
            }

            String firstInputName = getFirstInputName(inputs);
            // A second connection to the same output element overwrites the first name.
            result.put(target, firstInputName);
        }

        return result;
    }

    /**
     * An empty channel yields the placeholder "?" rather than null.
     */
    private String getFirstInputName(List<T> inputs) {
        if (inputs.size() > 0) {
            T firstInput = inputs.get(0);
            return toName(firstInput);
        } else {
            return "?";
        }

    }

    /**
     * Turns one input object into its display name; it is called only for the first object of a
     * non-empty list.
     */
    protected abstract String toName(T input);

    @Override
    public boolean hasInputNameFor(WorkflowElement outputElement) {
        return outputToObjectName.containsKey(outputElement);
    }

    @Override
    public String getInputNameFor(WorkflowElement outputElement) {
        // Returns null for any element that hasInputNameFor rejects.
        return outputToObjectName.get(outputElement);
    }

    @Override
    public List<String> getAllInputNames() {
        // Returns the stored list itself, which may contain null gaps between ranks.
        return allInputNames;
    }

    @Override
    public String getIntermediateFolderName() {
        // Always throws; this source cannot supply a folder name.
        throw new UnsupportedOperationException("Did not expect this to be called");
    }

    /**
     * Special search to find input rank - which is the index in the database-name template.
     *
     * Ranks are specially handled:
     * 1) Normally the rank comes directly from the input element connected to the control element.
     *
     * 2) A tandem iterate may pass its inputs up to a non-tandem iterate that uses those branches as its own inputs
     * (which means the names of that level's inputs are the same as the inputs from the tandem).
     *
     */
    private Integer tryGetInputRank(WorkflowElement controlElement, Predicate<String> inputChannelClassKeyPredicate) {
        Collection<? extends WorkflowConnection> connections = originalWorkflow.getWorkflowConnections();
        for (WorkflowConnection connection : connections) {
            // Connections are scanned in the workflow's order, and the first one whose source
            // yields a rank wins.
            if (!controlElement.equals(connection.getTarget())) {
                continue;
            }

            String curInputChannelClassKey = connection.getInputReference().getClassKey();
            if (!inputChannelClassKeyPredicate.test(curInputChannelClassKey)) {
                continue;
            }

            WorkflowElement source = connection.getSource();
            // Case 1: a rank-capable source with a defined rank answers directly; an undefined
            // rank falls through to the iterate check.
            if (WorkflowInputElementRanks.isRankSupported(source)) {
                int rank = WorkflowInputElementRanks.getRank(source, originalWorkflow, algoParametersAccessor);
                if (!WorkflowInputElementRanks.isRankUndefined(rank)) {
                    return rank;
                }
            }

            // Case 2: recurse into an upstream iterate. The output lane used here must equal the
            // iterate's input lane, e.g. output lane 1 looks for input lane 1. A non-tandem key
            // gives -1 on both sides, so it matches the iterate's non-tandem inputs.
            if (WorkflowBaseTool.isIterateAction(source)) {
                String curOutputChannelClassKey = connection.getOutputReference().getClassKey();
                int lookForUpstreamChannelIndex = TandemChannels.getOutputChannelIndexByClassKey(curOutputChannelClassKey);

                Integer rankByUpstream = tryGetInputRank(source, upstreamInputChannelClassKey -> {
                    int upstreamChannelIndex = TandemChannels.getInputChannelIndexByClassKey(upstreamInputChannelClassKey);
                    return lookForUpstreamChannelIndex == upstreamChannelIndex;
                });
                if (rankByUpstream != null) {
                    return rankByUpstream;
                }
            }
        }

        // Null when no matching connection leads to a defined rank.
        return null;
    }
}

/*
 * Expands an iterate element into every chain of directly nested iterates below it, one lane at a
 * time. getIterateChains is the entry point: it collects the workflow's connections and calls
 * getExplodedIterates. That method builds the head level for the connection's target and recurses
 * into each downstream iterate on the same lane. It checks that nested levels agree on tandem mode
 * and, for metadata-driven tandems, on lane and primary channel, then puts the head in front. A
 * level that also feeds a non-iterate element ends a chain of its own.
 */
package com.zalvevio.api.clc.base.workflow.control.explode;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.ArrayList;
import java.util.Collection;

public class IterateExploder {

    private final AlgoParametersAccessor algoParametersAccessor;

    public IterateExploder(AlgoParametersAccessor algoParametersAccessor) {
        this.algoParametersAccessor = algoParametersAccessor;
    }

    /**
     * Protected hook that creates each level; the private overload reads the parameters and then
     * delegates here.
     */
    protected IterateAtLevel createIterateAtLevel(WorkflowElement iterateElement, int inputChannelIndex, IterateParameters iterateParameters) {
        return new IterateAtLevel(iterateElement, inputChannelIndex, iterateParameters);
    }

    /**
     * Reads the element's algo parameters through the accessor each time a level is built.
     */
    private IterateAtLevel createIterateAtLevel(WorkflowElement iterateElement, int inputChannelIndex) {
        AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(iterateElement);
        IterateParameters p = new IterateParameters(algoParameters);

        return createIterateAtLevel(iterateElement, inputChannelIndex, p);
    }

    /**
     * Returns one chain per downstream path, outermost first. Example: Outer feeds Inner and an
     * output element, and Inner feeds only an output, giving [Outer -> Inner, Outer]. If all
     * outgoing connections lead to iterates on other lanes, or there are none, the result is
     * empty.
     */
    public Collection<IterateChain> getExplodedIterates(WorkflowConnection connectionToIterate, Collection<? extends WorkflowConnection> allConnections) throws IterateExploderException {
        WorkflowElement iterateElement = connectionToIterate.getTarget();

        String inputChannelClassKey = connectionToIterate.getInputReference().getClassKey();
        // Non-tandem keys give -1 and are treated as lane 0.
        int inputChannelIndex = TandemChannels.getInputChannelIndexByClassKey(inputChannelClassKey);
        if (inputChannelIndex == -1) {
            inputChannelIndex = 0;
        }

        IterateAtLevel head = createIterateAtLevel(iterateElement, inputChannelIndex);

        Collection<IterateChain> result = new ArrayList<>();
        boolean hasNonIterateDownstream = false;

        for (WorkflowConnection connection : allConnections) {
            // Only connections leaving this iterate are followed; allConnections is scanned again
            // at every level.
            if (!iterateElement.equals(connection.getSource())) {
                continue;
            }

            WorkflowElement target = connection.getTarget();
            // A non-iterate target on any lane marks that a chain ends at this level.
            if (!WorkflowBaseTool.isIterateAction(target)) {
                hasNonIterateDownstream = true;
                continue;
            }

            String outputChannelClassKey = connection.getOutputReference().getClassKey();
            int outputChannelIndex = TandemChannels.getOutputChannelIndexByClassKey(outputChannelClassKey);
            // As on the input side, a non-tandem output key counts as lane 0.
            if (outputChannelIndex == -1) {
                outputChannelIndex = 0;
            }

            // Only the lane the chain entered on continues, e.g. entering on lane 1 follows output
            // lane 1 and skips iterates wired to lanes 0 or 2.
            if (inputChannelIndex != outputChannelIndex) {
                continue;
            }

            // Recursion into the nested iterate; its exceptions propagate unchanged.
            Collection<IterateChain> allForNested = getExplodedIterates(connection, allConnections);
            for (IterateChain forNested : allForNested) {
                IterateAtLevel headOfNested = forNested.getHead();

                // For two metadata-driven tandem levels, the inner iterate must be entered on the
                // same lane as the outer one, so outer output lane 1 wired to inner input lane 0
                // fails; both must also use the same primary channel.
                if (head.isMetadataDrivenTandem() && headOfNested.isMetadataDrivenTandem()) {
                    int thisChannelIndex = head.getChannelIndex();
                    int thatChannelIndex = headOfNested.getChannelIndex();

                    ControlWorkflowAsserts.assertConnectionBasedNestedMustBeSameChannel();
                    if (thisChannelIndex != thatChannelIndex) {
                        String msg = IterateExploderErrors.NESTED_TANDEM_DIFFERENT_CONNECTED_CHANNEL_PREFIX +
                                thisChannelIndex + " on " + head.getIterateName() +
                                " vs " +
                                thatChannelIndex + " on " + headOfNested.getIterateName();
                        throw new IterateExploderException(msg);
                    }

                    int thisPrimaryChannelIndex = head.getPrimaryChannelIndex();
                    int thatPrimaryChannelIndex = headOfNested.getPrimaryChannelIndex();

                    ControlWorkflowAsserts.assertConnectionBasedNestedSwitchOfPrimaryNotAllowed();
                    if (thisPrimaryChannelIndex != thatPrimaryChannelIndex) {
                        String msg = IterateExploderErrors.NESTED_TANDEM_DIFFERENT_PRIMARY_CHANNEL_PREFIX +
                                thisPrimaryChannelIndex + " on " + head.getIterateName() +
                                " vs " +
                                thatPrimaryChannelIndex + " on " + headOfNested.getIterateName();
                        throw new IterateExploderException(msg);
                    }
                }

                // Nested iterates must either all be tandems or all be non-tandems.
                boolean headTandem = head.isTandem();
                boolean headOfNestedTandem = headOfNested.isTandem();
                // Mixed tandem and non-tandem nesting is rejected whatever the metadata mode.
                if (headTandem != headOfNestedTandem) {
                    ControlWorkflowAsserts.assertConnectionBasedNestedTandemAndNonTandemDisallowed();
                    String msg = IterateExploderErrors.NESTED_TANDEM_AND_NON_TANDEM +
                            head.getIterateName() + " vs " + headOfNested.getIterateName();
                    throw new IterateExploderException(msg);
                }

                // Produces a new chain with head in front of the nested chain's levels.
                IterateChain withHead = forNested.concat(head, forNested);
                result.add(withHead);
            }
        }

        // Added after the nested chains, so the head-only chain comes last.
        if (hasNonIterateDownstream) {
            result.add(new IterateChain(head));
        }

        return result;
    }

    /**
     * Throws when the exploder returns no chain, so callers always receive at least one.
     */
    public static Collection<IterateChain> getIterateChains(Workflow workflow, WorkflowConnection connectionToOuterIterate, AlgoParametersAccessor algoParametersAccessor) throws IterateExploderException {
        IterateExploder iterateExploder = new IterateExploder(algoParametersAccessor);

        Collection<? extends WorkflowConnection> allConnections = workflow.getWorkflowConnections();

        Collection<IterateChain> explodedIterates = iterateExploder.getExplodedIterates(connectionToOuterIterate, allConnections);

        if (explodedIterates.isEmpty()) {
            WorkflowElement iterate = connectionToOuterIterate.getTarget();
            throw new IterateExploderException("Unexpectedly got no iterate chain, but there is an iterate: " + iterate.getName());
        }

        return explodedIterates;
    }
}

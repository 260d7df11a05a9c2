/*
 * Narrows a pass-through element's downstream connections so that data on one tandem channel goes
 * only to the matching channel. selectRelevantOutgoingConnections looks up the index of the input
 * handler the data arrives on. It keeps only the outgoing connections whose output handler has the
 * same index. Non-tandem elements, and inputs whose index can't be found, get the full collection
 * back unchanged. Both index lookups log a warning and return -1 when TandemChannels knows no
 * index for the handler's class key.
 */
package com.zalvevio.api.progene.base.workflow.control;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.clc.base.workflow.traverse.WorkflowTraverseContext;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;

public class PassThroughConnectionUtils {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, PassThroughConnectionUtils.class );
    /**
     * The equality checks below assume that TandemChannels signals an unknown class key with this
     * same value.
     */
    public static final int UNEXPECTED_CHANNEL = -1;

    public static <E extends WorkflowConnection> Collection<E> selectRelevantOutgoingConnections(Collection<E> allDownstreamConnections, WorkflowElement passThroughElement,
            WorkflowHandler inputReference, WorkflowTraverseContext traverseContext){
        if (traverseContext.isTandemPassThrough(passThroughElement)) {
            int indexOfTarget = getTandemInputChannelIndex(inputReference);
            // If the arriving channel can't be placed, nothing can be paired, so every connection
            // is kept rather than none.
            if (UNEXPECTED_CHANNEL == indexOfTarget)
                return allDownstreamConnections;
            // A new list is built for tandem elements, so the caller's collection isn't modified
            // here.
            Collection<E> result = new ArrayList<>();
            for (E connection : allDownstreamConnections) {
                WorkflowHandler outputReference = connection.getOutputReference();
                int indexOfSource = getTandemOutputChannelIndex(outputReference);
                // A connection whose output channel is unknown is dropped and never matches.
                if (UNEXPECTED_CHANNEL == indexOfSource)
                    continue;
                // Example: data arriving on tandem input index 1 keeps only connections leaving
                // output index 1, and those on outputs 0 or 2 are skipped.
                if (indexOfTarget == indexOfSource) {
                    result.add(connection);
                }
            }
            return result;
        }
        return allDownstreamConnections;
    }

    public static boolean isPassThroughOfAnyType(WorkflowHandler inputReference){
        Collection<String> types = inputReference.getTypes();
        String anyType = PassThroughAlgoMarker.CHANNEL_CLASS.getName();
        return types.contains(anyType);
    }

    public static int getTandemInputChannelIndex(WorkflowHandler inputReference) {
        String targetChannelClassKey = inputReference.getClassKey();
        int indexOfTarget = TandemChannels.getInputChannelIndexByClassKey(targetChannelClassKey);
        if (UNEXPECTED_CHANNEL == indexOfTarget){
            LOGGER.warn("Unexpected target channel "+inputReference);
            return UNEXPECTED_CHANNEL;
        }
        return indexOfTarget;
    }

    public static int getTandemOutputChannelIndex(WorkflowHandler outputReference) {
        String sourceChannelClassKey = outputReference.getClassKey();
        int indexOfSource = TandemChannels.getOutputChannelIndexByClassKey(sourceChannelClassKey);
        if (UNEXPECTED_CHANNEL==indexOfSource){
            LOGGER.warn("Unexpected source channel "+outputReference);
            return UNEXPECTED_CHANNEL;
        }
        return indexOfSource;
    }

    public static boolean isPassThroughInputChannel(WorkflowHandler inputReference){
        // Any connected type other than INPUT gives false.
        return WorkflowHandler.ConnectedType.INPUT==inputReference.getConnectedType();
    }

}

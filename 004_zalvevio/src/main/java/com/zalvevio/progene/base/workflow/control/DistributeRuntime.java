/*
 * Sends all input objects of a run to one output channel picked from the distribute parameters,
 * and posts an empty set to every other output channel. calculate builds a ChannelResolver once,
 * which fixes the target name before any input is read. Each object is then looked up against the
 * current output channels by that name and grouped per channel in a multi-value map. A second pass
 * over the output channels posts each channel's group, or an empty set, so every channel in that
 * pass gets exactly one postAll call.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeChannelMapping;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeChannelMappingFormatter;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeParameters;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.MultiValueMap;

/**
 * Distributes the input objects at runtime to the output channel resolved
 * from the parameters; all other output channels receive nothing.
 */
public class DistributeRuntime extends CollectDistributeControl {

    public static final String CLASS_KEY2 = "workflow_control_distribute_runtime";

    @Override
    public String getClassKey() {
        return CLASS_KEY2;
    }

    public DistributeRuntime(ApplicationContext context) {
        super(context);
    }

    @Override
    public void calculate(OutputHandler output, CallableExecutor executor)
            throws AlgoException, InterruptedException {
        DistributeParameters parameters = createParameters(getParameters());

        // Resolved once per run, so if no channel can be chosen this throws before any input is
        // consumed, even when there are no inputs.
        ChannelResolver channels = new ChannelResolver(parameters);
        KnownEndIterator<ClcObject> iterator = getInputObjectsIterator();
        MultiValueMap<OutputChannel, ClcObject> outputMap = new MultiValueMap<OutputChannel, ClcObject>();
        while (iterator.hasNext()) {
            ClcObject clcObject = iterator.next();
            String channelName = channels.channelNameFor(clcObject);

            // Throws an AlgoWarningException naming the available channels when the resolved name
            // matches no output channel's display name.
            OutputChannel<? extends ClcObject> channel = requireOutputChannel(channelName);
            outputMap.put(channel, clcObject);
        }
        Collection<OutputChannel> outputChannels = getOutputChannels();
        for (OutputChannel outputChannel : outputChannels) {
            // MultiValueMap returns null for a channel that never received an object, which
            // selects the empty-post branch below.
            Collection<? extends ClcObject> channelObjects = outputMap.getCollection(outputChannel);
            if (channelObjects != null) {
                ControlWorkflowAsserts.assertInlineMultiChannelDistributesAtExecution();
                OutputInfo info = OutputInfo.begin().objectForwarded().finish();
                // Re-fetched by class key and typed as ClcObject, which lets the grouped objects
                // be posted together with the forwarded-object info.
                OutputChannel<ClcObject> channel = getOutputChannel(
                        outputChannel.getClassKey(),
                        ClcObject.class);
                OutputChannels.postAll(channel, channelObjects, info);
            } else {
                // Channels that received nothing still get an explicit empty post.
                OutputChannels.postAll(outputChannel, Collections.emptySet());
            }
        }
    }

    /**
     * Linear scan comparing display names with equals; returns the first match, or null when none
     * matches.
     */
    private OutputChannel<? extends ClcObject> findOutputChannel(String name) {
        Collection<OutputChannel> outputChannels = getOutputChannels();
        for (OutputChannel outputChannel : outputChannels) {
            if (outputChannel.getName().equals(name)) {
                return outputChannel;
            }
        }
        return null;
    }

    private OutputChannel<? extends ClcObject> requireOutputChannel(final String channelName)
            throws AlgoWarningException {
        OutputChannel<? extends ClcObject> channel = findOutputChannel(channelName);
        if (channel != null) {
            return channel;
        }

        // The error message lists every current channel name, e.g. No such output channel 'X', got
        // [A, B].
        Collection<OutputChannel> available = getOutputChannels();
        Collection<String> names = new ArrayList<String>(available.size());
        for (OutputChannel outputChannel : available) {
            names.add(outputChannel.getName());
        }

        throw new AlgoWarningException("No such output channel '" + channelName + "', " +
                "got " + names);
    }

    /**
     * Holds one channel name decided at construction; channelNameFor returns it for every object,
     * whatever the object is.
     */
    private class ChannelResolver {

        private final String channelName;

        public ChannelResolver(DistributeParameters parameters)
                throws AlgoException {
            channelName = resolveChannelName(parameters);
        }

        private String resolveChannelName(DistributeParameters parameters)
                throws AlgoException {
            // Simple-collect mode ignores groups and mappings and requires exactly one output
            // channel, whose name it returns; any other count throws an AlgoException.
            if (parameters.isDistributeAsSimpleCollect()) {
                List<OutputChannel> outputChannels = getOutputChannels();
                if (outputChannels.size() != 1) {
                    throw new AlgoException("Channels are not in sync with parameters; " +
                            "expected one channel, got " + outputChannels.size());
                }
                return outputChannels.iterator().next().getName();
            }
            String groupName = parameters.groupName.get();
            if (groupName == null) {
                throw new AlgoWarningException("No outer iterate groups have been provided");
            }

            // Lookup order: the explicit mapping for the trimmed group name, then a channel named
            // exactly like the untrimmed group, then the default output; the first non-null result
            // wins.
            Map<String, String> mapping = hasValidationErrors(parameters);
            String channelName = mapping.get(DistributeChannelMappingFormatter.trimGroup(groupName));
            if (channelName != null) {
                return channelName;
            }

            OutputChannel channel = findOutputChannel(groupName);
            if (channel != null) {
                return groupName;
            }

            String defaultChannel = parameters.defaultOutput.get();
            // The default output name is returned unchecked; if it matches no channel,
            // requireOutputChannel fails later in calculate.
            if (defaultChannel != null) {
                return defaultChannel;
            }

            throw new AlgoWarningException("No output channel matching " + groupName);
        }

        public String channelNameFor(ClcObject object) {
            return channelName;
        }
    }

    /**
     * Builds a group-name to output-name map from the channel mappings; when two mappings share a
     * group name, the later one overwrites the earlier.
     */
    private Map<String, String> hasValidationErrors(DistributeParameters parameters)
            throws AlgoWarningException {
        List<DistributeChannelMapping> channelMappings = parameters.getChannelMappings();
        Map<String, String> mapping = new HashMap<String, String>();
        for (DistributeChannelMapping channelMapping : channelMappings) {
            mapping.put(channelMapping.getGroupName(), channelMapping.getOutputName());
        }

        return mapping;
    }

    /**
     * Identifies this element by its class key alone.
     */
    public static boolean isDistributeRuntime(WorkflowElement element) {
        return CLASS_KEY2.equals(element.getClassKey());
    }


}

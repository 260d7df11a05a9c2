/*
 * Runtime form of the collect and distribute control, which actually routes its input. calculate
 * first resolves one output channel name from the parameters through OutputChannelNameProvider and
 * groups every input object under the matching channel. It then walks all output channels in
 * order: the chosen channel receives its objects as forwarded intermediates, and channels without
 * objects get an empty post. Channel lookups go by name, and an unresolvable name raises
 * AlgoWarningException. isDistribute recognises elements carrying this runtime class key.
 */
package com.zalvevio.progene.base.workflow.control.algo;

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

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

public class DistributeRuntimeAlgo extends DistributeAlgo {
	
	/**
	 * Differs from the design-time key, so elements of the runtime form can be told apart by class
	 * key.
	 */
	public static final String RUNTIME_CLASS_KEY = "workflow_control_distribute_runtime";
	
	@Override
	public String getClassKey() {
		return RUNTIME_CLASS_KEY;
	}
	
	public DistributeRuntimeAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
	}
	
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		
		DistributeParameters p = getInterpreter(getParameters());
		// The provider resolves the channel name once, here, so a missing group or mapping fails
		// before any input object is read.
		OutputChannelNameProvider outputChannelNameProvider = new OutputChannelNameProvider(p);
		
		KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();
		
		// Keyed by channel instance; since one name is chosen per run, at most one key ever holds
		// objects.
		MultiValuedMap<OutputChannel<? extends ClcObject>, ClcObject> map = new ArrayListValuedHashMap<>();
		while (iterator.hasNext()) {			
			ClcObject object = iterator.next();
			String outputChannelName = outputChannelNameProvider.getOutputChannelName(object);
			// Throws if the resolved name matches no output channel, which aborts the run before
			// anything is posted.
			OutputChannel<? extends ClcObject> outputChannel = findOutputChannel(outputChannelName);
			map.put(outputChannel, object);			
		}
		
		Collection<? extends OutputChannel<? extends ClcObject>> outputChannels = getOutputChannels();
		for (OutputChannel<? extends ClcObject> outputChannel: outputChannels) {
			Collection<ClcObject> forChannel = map.get(outputChannel);
			if (forChannel != null) {
				ControlWorkflowAsserts.assertInlineMultiChannelDistributesAtExecution();
				// Output info built for the channel marks the posted objects as forwarded-only
				// intermediates.
				OutputInfo outputInfo = OutputInfo.begin()
							.objectForwardedOnlyMoveIntermediate()
							.finish();
				// The channel is fetched again by class key, typed as ClcObject, so that postAll
				// accepts the collection; the wildcard-typed channel would not accept it.
				OutputChannel<ClcObject> channelOfRightType = getOutputChannel(outputChannel.getClassKey(), ClcObject.class);
				OutputChannels.postAll(channelOfRightType, forChannel, outputInfo);				
			} else {
				// Channels without objects still get an empty post.
				OutputChannels.postAll(outputChannel, Collections.emptySet());
			}
		}
	}

	/**
	 * Linear search by exact name that returns the first match, or null when no channel has that
	 * name.
	 */
	private OutputChannel<? extends ClcObject> tryFindOutputChannel(String outputChannelName) {
		Collection<? extends OutputChannel<? extends ClcObject>> outputChannels = getOutputChannels();
		for (OutputChannel<? extends ClcObject> each: outputChannels) {
			if (each.getName().equals(outputChannelName)) {
				return each;
			}							
		}
		return null;
	}

	private OutputChannel<? extends ClcObject> findOutputChannel(String outputChannelName) throws AlgoWarningException {
		OutputChannel<? extends ClcObject> channel = tryFindOutputChannel(outputChannelName);
		if (channel != null) {
			return channel;
		}
		// The error lists every current channel name, e.g. "No such output channel 'X', got [A,
		// B]".
		Collection<? extends OutputChannel<? extends ClcObject>> outputChannels = getOutputChannels();
		Collection<String> actualNames = new ArrayList<>(outputChannels.size());
		for (OutputChannel<? extends ClcObject> each: outputChannels) {
			actualNames.add(each.getName());
		}
		throw new AlgoWarningException("No such output channel '" + outputChannelName + "', got " + actualNames);
	}
	
	/**
	 * Maps each mapping's group name to its output name. If two mappings share a group name, the
	 * later one in iteration order wins.
	 */
	private Map<String, String> getValueToOutputChannel(DistributeParameters p) throws AlgoWarningException {
		Map<String, String> result = new HashMap<>();
		Collection<DistributeChannelMapping> channelMappings = p.getChannelMappings();
		for (DistributeChannelMapping channelMapping: channelMappings) {
			result.put(channelMapping.getGroupName(), channelMapping.getOutputName());
		}
		return result;
	}
	
	private class OutputChannelNameProvider {
		
		private final String outputChannelName;
		
		public OutputChannelNameProvider(DistributeParameters p) throws AlgoException {
			outputChannelName = findOutputChannelMatchingIterateGroup(p);
		}

		private String findOutputChannelMatchingIterateGroup(DistributeParameters p) throws AlgoException {
			// Simple-collect mode ignores groups and mappings and requires exactly one output
			// channel. With two channels, for example, channels and parameters are out of step and
			// an AlgoException is raised.
			if (p.isDistributeAsSimpleCollect()) {
				List<? extends OutputChannel<? extends ClcObject>> outputChannels = getOutputChannels();
				if (outputChannels.size() != 1) {
					throw new AlgoException("Channels are not in sync with parameters; expected one channel, got " + outputChannels.size());
				}
				OutputChannel<? extends ClcObject> outputChannel = outputChannels.iterator().next();
				return outputChannel.getName();
			}
			// Otherwise the name is chosen by precedence: the mapping for the trimmed group, then
			// a channel named exactly like the untrimmed group, then the default output. If none
			// applies, a warning is raised.
			String iterateUnitGroup = p.groupName.get();
			if (iterateUnitGroup == null) {
				throw new AlgoWarningException("No outer iterate groups have been provided");
			}
			Map<String, String> valueToOutputChannel = getValueToOutputChannel(p);
			// Mappings are looked up with the trimmed group, while the exact channel match below
			// uses the group as given.
			String trimmedGroup = DistributeChannelMappingFormatter.trimGroup(iterateUnitGroup);
			String byMapping = valueToOutputChannel.get(trimmedGroup);
			if (byMapping != null) {
				return byMapping;
			}
			OutputChannel<? extends ClcObject> byExactMatch = tryFindOutputChannel(iterateUnitGroup);
			if (byExactMatch != null) {
				return iterateUnitGroup;
			}
			String defaultOutput = p.defaultOutput.get();
			// The default output name is returned without checking that such a channel exists;
			// findOutputChannel reports it later if it does not.
			if (defaultOutput != null) {
				return defaultOutput;
			}
			throw new AlgoWarningException("No output channel matching " + iterateUnitGroup);
		}

		// Every object of one run goes to the same channel, chosen from the parameters.
		public String getOutputChannelName(ClcObject object) {
			return outputChannelName;
		}
	}
	
	/**
	 * Matches only the runtime class key, so an element of the design-time DistributeAlgo is not
	 * recognised.
	 */
	public static boolean isDistribute(WorkflowElement element) {
		return RUNTIME_CLASS_KEY.equals(element.getClassKey());
	}
}

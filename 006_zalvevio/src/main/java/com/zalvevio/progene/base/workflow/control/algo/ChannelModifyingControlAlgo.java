/*
 * Base for control algorithms whose channel sets change with their parameters. Subclasses turn
 * channel names into definitions with constructDefinitions and can compare definition lists with
 * areChannelIdentifiersEqual. They then replace all input or all output channels through a rebuild
 * method. Each rebuild brackets its removals and additions between an increase and a decrease of
 * the channel event count. The decrease sits in a finally block, so the count is restored even
 * when a step throws.
 */
package com.zalvevio.progene.base.workflow.control.algo;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.channel.ChannelModifyingAlgo;
import com.zalvevio.api.clc.base.workflow.control.DynamicChannels;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ChannelModifyingControlAlgo extends ChannelModifyingAlgo {
	
	
	public ChannelModifyingControlAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
	}

	protected void rebuildOutputChannels(List<ChannelDefinition> outputs) {
		Collection<? extends OutputChannel<? extends ClcObject>> existingChannels = getOutputChannels();
		// The count is raised before the first removal and lowered only after the last addition,
		// so every change of this rebuild happens while it is raised.
		increaseChannelEventCount();
		try {
			for (OutputChannel<? extends ClcObject> channel: existingChannels) {
				removeOutputChannel(channel);
			}
			for (ChannelDefinition output: outputs) {
				String name = output.getName();
				String identifier = output.getClassKey();
				// Every rebuilt channel uses the pass-through channel class, with the definition's
				// name as its name and its class key as identifier. Channels are added in the
				// order of the list.
				ChannelDescription<ClcObject> description = ChannelDescription.create(name, PassThroughAlgoMarker.CHANNEL_CLASS, identifier);
				OutputChannel<ClcObject> channel = description.createDefaultOutputChannel();
				addOutputChannel(channel);
			}
		} finally {
			decreaseChannelEventCount();
		}
	}
	
	protected void rebuildInputChannels(List<ChannelDefinition> inputs) {
		Collection<? extends InputChannel<? extends ClcObject>> existingChannels = getInputChannels();
		increaseChannelEventCount();
		try {
			for (InputChannel<? extends ClcObject> channel: existingChannels) {
				removeInputChannel(channel);
			}
			for (ChannelDefinition input: inputs) {
				String name = input.getName();
				String identifier = input.getClassKey();
				// Input channels are built the same way as outputs: pass-through class, definition
				// name and class key.
				ChannelDescription<ClcObject> description = ChannelDescription.create(name, PassThroughAlgoMarker.CHANNEL_CLASS, identifier);
				InputChannel<ClcObject> channel = description.createDefaultInputChannel();
				addInputChannel(channel);
			}
		} finally {
			decreaseChannelEventCount();
		}
	}	

	/**
	 * Each name gets its class key from DynamicChannels, and list order is kept. For example,
	 * names ["A","B"] give two definitions in that order. An empty list gives an empty result.
	 */
	protected static List<ChannelDefinition> constructDefinitions(List<String> names) {
		List<ChannelDefinition> result = new ArrayList<>(names.size());
		for (String name: names) {
			String classKey = DynamicChannels.toChannelClassKey(name);
			result.add(new ChannelDefinition(classKey, name));
		}
		return result;
	}
	
	/**
	 * Order matters, so lists holding the same definitions in a different order compare unequal.
	 * Sizes are checked first, so the index loop never runs past the shorter list.
	 */
	protected static boolean areChannelIdentifiersEqual(List<ChannelDefinition> lhs, List<ChannelDefinition> rhs) {
		if (lhs.size() != rhs.size()) {
			return false;
		}
		for (int i = 0; i < lhs.size(); ++i) {
			ChannelDefinition curLhs = lhs.get(i);
			ChannelDefinition curRhs = rhs.get(i);
			if (!curLhs.isSameAs(curRhs)) {
				return false;
			}
		}
		return true;
	}
	
	protected static class ChannelDefinition {
		
		private final String classKey;
		private final String name;
		
		public ChannelDefinition(String classKey, String name) {
			this.classKey = classKey;
			this.name = name;
		}

		public String getClassKey() {
			return classKey;
		}
		
		public String getName() {
			return name;
		}
		
		/**
		 * Both fields are compared with equals, so a null class key or name in this definition
		 * throws NullPointerException.
		 */
		public boolean isSameAs(ChannelDefinition that) {
			return this.classKey.equals(that.getClassKey()) && this.name.equals(that.getName());
		}		
	}
}

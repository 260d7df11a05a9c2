package com.zalvevio.progene.base.workflow.channel;

import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * Describes a set of modifications to the channels of a clc algo.
 */
public interface ChannelChanges {
	/**
	 * Each pair gives the full ordered channel lists before and after, not only the channels that
	 * were added or removed.
	 */
	public List<? extends InputChannel<? extends ClcObject>> getInputsBefore();
	public List<? extends InputChannel<? extends ClcObject>> getInputsAfter();
	
	public List<? extends OutputChannel<? extends ClcObject>> getOutputsBefore();
	public List<? extends OutputChannel<? extends ClcObject>> getOutputsAfter();
}

package com.zalvevio.progene.base.workflow.channel;

/**
 * Listens to changes to the set of input/output channels of a clc algo.
 */
public interface ChannelListener {
	/**
	 * ChannelModifyingAlgo calls this on the modifying thread once the outermost event ends. It
	 * logs any exception.
	 */
	public void onChannelsChanged(ChannelChanges changes);
}

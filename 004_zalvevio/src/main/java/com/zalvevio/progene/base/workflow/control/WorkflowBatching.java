/*
 * Specialises JoinBatching for workflow-level batching, with no workflow element attached.
 * Overriding createBatch makes every batch a WorkflowBatch, which is what lets getGroups narrow
 * the list type. Each batch reports the fixed LABEL as its element name and returns its channels
 * as WorkflowElementReference.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.progene.base.workflow.control.MetadataChannels.ChannelIndex;

import java.util.List;

public class WorkflowBatching extends JoinBatching {
	public static final String LABEL = "Workflow-level batching";

	public WorkflowBatching(List<ChannelIndex> channels,
			int iterateChannel,
			List<String> joinColumns) {
		super(channels, iterateChannel, joinColumns, null);
	}

	@Override
	protected WorkflowBatch createBatch(JoinBatch parent, String name,
			List<List<MetadataRow>> rowsByChannel, String[] joinValues) {
		return new WorkflowBatch(parent, name, rowsByChannel, joinValues);
	}

	@Override
	public List<WorkflowBatch> getGroups() {
		return (List<WorkflowBatch>) super.getGroups();
	}

	public class WorkflowBatch extends JoinBatch {

		public WorkflowBatch(JoinBatch parent, String name,
				List<List<MetadataRow>> rowsByChannel, String[] joinValues) {
			super(parent, name, rowsByChannel, joinValues);
		}

		@Override
		public String getElementName() {
			return LABEL;
		}

		@Override
		public WorkflowElementReference channelFor(int channel) {
			// The cast assumes every channel of a workflow batching refers to a workflow element.
			return (WorkflowElementReference) super.channelFor(channel);
		}
	}

}

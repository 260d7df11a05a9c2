/*
 * Records the objects posted to workflow output elements, grouped by execution id and output
 * element name, so they can be read back later by name or by cross sub-workflow output element.
 * Each execution gets a listener from asOutputPostingListener bound to its id. Every posting
 * appends to the list under that key, so repeated postings accumulate. All listeners of one
 * recorder write into the same map.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.Objects;

public class CrossWorkflowOutputRecorder {
	private final MapOfLists<OutputKey, ClcObject> outputToObjects = MapOfLists.createEmpty();

	public Collection<ClcObject> getCrossOutputs(String executionId, CrossSubWorkflowOutputElement crossOutputElement) {
		// Looks the element up by its name only, so it matches objects recorded from any output
		// element with that name.
		String outputElementName = crossOutputElement.getName();
		return getCrossOutputs(executionId, outputElementName);
	}

	public Collection<ClcObject> getCrossOutputs(String executionId, String crossOutputName) {
		OutputKey key = new OutputKey(executionId, crossOutputName);
		return outputToObjects.get(key);
	}

	public WorkflowOutputPostingListener asOutputPostingListener(String executionId) {
		return new CrossWorkflowOutputRecorderAsPostingListener(executionId);
	}

	private class CrossWorkflowOutputRecorderAsPostingListener implements WorkflowOutputPostingListener {
		private final String executionId;

		public CrossWorkflowOutputRecorderAsPostingListener(String executionId) {
			this.executionId = executionId;
		}

		@Override
		public void onPostedToOutput(WorkflowElement outputElement,
				Collection<? extends ClcObject> outputObjects) {
			String outputElementName = outputElement.getName();
			OutputKey key = new OutputKey(executionId, outputElementName);
			outputToObjects.addAll(key, outputObjects);
		}
	}

	/**
	 * Equality and hash use both fields, so the same element name in two executions gives separate
	 * entries; equals calls executionId.equals and outputElementName.equals, so neither may be
	 * null.
	 */
	private static class OutputKey {
		private final String executionId;
		private final String outputElementName;

		public OutputKey(String executionId, String outputElementName) {
			this.executionId = executionId;
			this.outputElementName = outputElementName;
		}

		@Override
		public int hashCode() {
			return Objects.hash(executionId, outputElementName);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof OutputKey) {
				OutputKey that = (OutputKey)obj;
				return this.executionId.equals(that.executionId) && this.outputElementName.equals(that.outputElementName);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			// Reads, for example, "Result for run1".
			return outputElementName + " for " + executionId;
		}
	}
}

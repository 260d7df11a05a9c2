/*
 * Immutable holder for four execution settings of an algorithm run, made only through begin() and
 * the Builder's setters, which return the builder so calls chain, then finish().
 * ExecutableWorkflow.populateExecutionStateBuilder lets a workflow fill a builder before it is
 * finished. create() is shorthand for a state with every Builder default.
 */
package com.zalvevio.api.free.algorithm.internal;

import com.zalvevio.api.free.actions.framework.execution.ExecutionLocalAccessor;
import com.zalvevio.api.free.algorithm.WorkflowExecutionState;

public class AlgoExecutionState {

	private final boolean useGroupedOutput;
	private final boolean useSeparateFolders;
	private final ExecutionLocalAccessor accessor;
	private final WorkflowExecutionState workflowExecutionState;

	private AlgoExecutionState(boolean useGroupedOutput, ExecutionLocalAccessor accessor, WorkflowExecutionState workflowExecutionState,  boolean useSeparateFolders) {
		this.useGroupedOutput = useGroupedOutput;
		this.accessor = accessor;
		this.workflowExecutionState = workflowExecutionState;
		this.useSeparateFolders = useSeparateFolders;
	}

	public boolean isUseGroupedOutput() {
		return useGroupedOutput;
	}

	public ExecutionLocalAccessor getAccessor() {
		return accessor;
	}

	public WorkflowExecutionState getWorkflowExecutionState() {
		return workflowExecutionState;
	}

	public boolean isUseSeparateFolders() {
		return useSeparateFolders;
	}

	/**
	 * Gives grouped output false, separate folders false, the NULL_INSTANCE accessor and a null
	 * workflow state.
	 */
	public static AlgoExecutionState create() {
		return begin().finish();
	}

	public static class Builder {

		private boolean useGroupedOutput = false;
		private ExecutionLocalAccessor accessor = ExecutionLocalAccessor.NULL_INSTANCE;
		/**
		 * Stays null unless set, so getWorkflowExecutionState on a state built without it returns
		 * null.
		 */
		private WorkflowExecutionState workflowExecutionState = null;
		/**
		 * Has no initializer, so it is false by Java's default unless set.
		 */
		private boolean useSeparateFolders;

		public Builder useGroupedOutput(boolean useGroupedOutput) {
			this.useGroupedOutput = useGroupedOutput;
			return this;
		}

		public Builder accessor(ExecutionLocalAccessor accessor) {
			this.accessor = accessor;
			return this;
		}

		public Builder workflowExecutionState(WorkflowExecutionState workflowExecutionState) {
			this.workflowExecutionState = workflowExecutionState;
			return this;
		}

		public Builder useSeparateFolders(boolean useSeparateFolders) {
			this.useSeparateFolders = useSeparateFolders;
			return this;
		}

		/**
		 * Each call makes a new state from the current values, so one builder can be changed and
		 * finished again without altering states already made.
		 */
		public AlgoExecutionState finish() {
			return new AlgoExecutionState(useGroupedOutput, accessor, workflowExecutionState, useSeparateFolders);
		}
	}

	public static Builder begin() {
		return new Builder();
	}

}

package com.zalvevio.api.clc.pipeline.internal;

import com.zalvevio.api.clc.pipeline.TaskResultChannel;

import java.util.Collection;
import java.util.List;

/**
 * Use a list as the TaskResultChannel. The collected results are handed on
 * to the executor facade once the task has finished.
 */
class ListTaskResultChannel implements TaskResultChannel {
	/**
	 * Results are held here until the task returns. TaskRunner then moves them to the result
	 * deque, so a task that throws delivers none.
	 */
	final List taskResults;

	final TaskRunner taskRunner;

	ListTaskResultChannel(TaskRunner taskRunner, List taskResults) {
		this.taskRunner = taskRunner;
		this.taskResults = taskResults;

	}

	@Override
	public synchronized void push(Object result) {
		taskResults.add(result);
	}

	@Override
	public void push(Collection results) throws Exception {
		for (Object t : results) {
			push(t);
		}
	}
}

package com.zalvevio.api.clc.pipeline.internal;

import com.zalvevio.api.clc.pipeline.DataSharing;
import com.zalvevio.api.clc.pipeline.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * The runner used by the threaded executor. Stores all data needed to generate
 * a task, run the task and handle the results obtained from the task.
 * 
 * Obtains a task executor for the task factory, adds the data to be executed,
 * and waits for the system to execute the task.
 * 
 */
class TaskRunner implements Runnable {

	final String group;

	final Object input;

	final ThreadedExecutorFacade facade;

	TaskRunner(ThreadedExecutorFacade facade, String group, Object input) {
		this.facade = facade;
		this.group = group;
		this.input = input;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		Task taskRunner = null;
		TaskProgressMeasurer childActivity = null;

		try {
			try {
				childActivity = facade.taskWrapperMeasurer.createTaskProgressMeasurer();
				try {
					// Blocks until a pooled task instance is free, which bounds the number of
					// tasks running at once.
					taskRunner = facade.taskExecutorQueue.take();
				} catch (InterruptedException e) {
					NewThreadedPipeline.LOGGER.info("Task was not executed, as thread was interrupted", e);
					return;
				}

				// Once any task has failed, the remaining runners skip their work but still count
				// as done and return their instance.
				if (!facade.errors.isEmpty()) {
					return;
				}

				if (this.facade.cancelled) {
					return;
				}

				// While suspended, checks every 500 ms; cancellation ends the wait without running
				// the task.
				while (facade.suspended) {
					Thread.sleep(500);
					if (facade.cancelled) {
						return;
					}
				}

				if (taskRunner instanceof DataSharing<?>) {
					((DataSharing) taskRunner).setData(facade.getOrComputeSharedData(group));
				}

				List list = new ArrayList();
				ListTaskResultChannel resultChannel = new ListTaskResultChannel(TaskRunner.this, list);
				taskRunner.run(
						group,
						facade.groupParameters.get(group),
						input,
						resultChannel,
						this.facade.assignedResources,
						this.facade.context,
						childActivity);

				// *********************************
				// Got results. Directly write the results to the channel
				// for execution.
				// *********************************
				for (Object result : list) {
					// Results reach the join only after run returns normally.
					facade.resultDeque.offerLast(result);
				}
			} catch (InterruptedException e) {
				// An interrupt during suspension is only logged and is not recorded as a failure.
				NewThreadedPipeline.LOGGER.error(e.getMessage(), e);
			} catch (Exception e) {
				NewThreadedPipeline.LOGGER.error("Got exception during execution: {}", e.getMessage());
				// Recording the exception makes the error check above stop every later runner.
				facade.addThrowable(e);
			} catch (Error e) {
				NewThreadedPipeline.LOGGER.error(e.getMessage(), e);
				facade.addThrowable(e);
				// Errors are recorded so the pipeline sees the failure, then rethrown to end this
				// thread.
				throw e;
			}
		} finally {
			// Runs on every path, including the early returns, so the done count can reach the
			// total.
			facade.tasksDone++;
			NewThreadedPipeline.LOGGER.trace("{} of {} done", this.facade.tasksDone, this.facade.tasksTotal);
			if (taskRunner != null) {
				/*
				 * Return task runner
				 */
				boolean ok = facade.taskExecutorQueue.offer(taskRunner);
				if (!ok) {
					NewThreadedPipeline.LOGGER.warn("Was unable to return task executor");
				}
			}

			if (childActivity != null) {
				facade.taskWrapperMeasurer.endActivity(childActivity);
			}
		}
	}
}

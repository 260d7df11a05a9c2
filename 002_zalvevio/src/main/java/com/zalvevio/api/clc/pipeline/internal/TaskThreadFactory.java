/*
 * Names threads after the task factory, numbering them per factory instance; for example, the
 * first thread is "<name> task thread 1".
 */
package com.zalvevio.api.clc.pipeline.internal;

import java.util.concurrent.ThreadFactory;

class TaskThreadFactory implements ThreadFactory {

	private int counter;

	final String taskFactoryName;
	final ThreadedExecutorFacade facade;

	TaskThreadFactory(ThreadedExecutorFacade facade, String taskFactoryName) {
		this.facade = facade;
		this.taskFactoryName = taskFactoryName;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread t = new Thread(runnable);
		t.setName(taskFactoryName + " task thread " + (++counter));
		return t;
	}

}

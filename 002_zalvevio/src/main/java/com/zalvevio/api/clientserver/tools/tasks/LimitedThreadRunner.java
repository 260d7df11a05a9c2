/*
 * Base for task runners that cap concurrent tasks per category, throwing TaskCategoryLimitExceeded
 * when a category's cap would be passed.
 */
package com.zalvevio.api.clientserver.tools.tasks;

public abstract class LimitedThreadRunner {
	protected Integer categoryThreadLimit;

	public LimitedThreadRunner(Integer categoryThreadLimit) {
		this.categoryThreadLimit = categoryThreadLimit;
	}

	public abstract void runTask(Runnable task, String taskCategory) throws TaskCategoryLimitExceeded;

}

/*
 * Checked exception that LimitedThreadRunnerImpl raises when starting a task would exceed its
 * category's cap; the constructors mirror Exception's.
 */
package com.zalvevio.api.clientserver.tools.tasks;

public class TaskCategoryLimitExceeded extends Exception {

	private static final long serialVersionUID = -4899135086088900857L;

	public TaskCategoryLimitExceeded() {
	}

	public TaskCategoryLimitExceeded(String message, Throwable cause) {
		super(message, cause);
	}

	public TaskCategoryLimitExceeded(String message) {
		super(message);
	}

	public TaskCategoryLimitExceeded(Throwable cause) {
		super(cause);
	}

}

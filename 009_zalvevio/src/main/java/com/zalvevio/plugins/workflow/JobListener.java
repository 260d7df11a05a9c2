/*
 * Callbacks for a job's start, finish, cancellation and reported errors.
 */
package com.zalvevio.plugins.workflow;

import java.util.List;

public interface JobListener {

	void onStart();

	void onFinish(JobEvent event);

	void onCancel(JobEvent event);
	
	void onErrors(List<Throwable> errors);
}

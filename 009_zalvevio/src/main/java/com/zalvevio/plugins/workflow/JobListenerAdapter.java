/*
 * Implements every JobListener callback as a no-op, so subclasses override only the events they
 * need.
 */
package com.zalvevio.plugins.workflow;

import java.util.List;

abstract class JobListenerAdapter implements JobListener {

	@Override
	public void onStart() {
	}

	@Override
	public void onFinish(JobEvent event) {
	}

	@Override
	public void onCancel(JobEvent event) {
	}

	@Override
	public void onErrors(List<Throwable> errors) {
	}

}

/*
 * Starts a job; implementations decide how and on which thread it runs.
 */
package com.zalvevio.plugins.workflow;

public interface JobLauncher<T extends Job> {

	void launch(T job);
}

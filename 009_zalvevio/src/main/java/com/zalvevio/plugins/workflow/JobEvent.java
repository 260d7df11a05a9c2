/*
 * Pairs a job with its error list for listener callbacks; the list is exposed only through a
 * read-only view, and the one-argument constructor uses an empty list.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.util.CreateList;

import java.util.Collections;
import java.util.List;

public final class JobEvent {
	private final Job job;
	private final List<Throwable> errors;

	JobEvent(Job job) {
		this(job, CreateList.<Throwable>of());
	}

	JobEvent(Job job, List<Throwable> errors) {
		this.job = job;
		this.errors = Collections.unmodifiableList(errors);
	}

	public List<Throwable> getErrors() {
		return errors;
	}

	public Job getJob() {
		return job;
	}
}

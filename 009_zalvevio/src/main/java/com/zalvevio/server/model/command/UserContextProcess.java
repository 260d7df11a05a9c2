package com.zalvevio.server.model.command;

import com.zalvevio.server.model.CLCServerApplicationSession;

public interface UserContextProcess {
	/**
	 * Stop the process if it is stoppable.
	 */
	void doStop(CLCServerApplicationSession appSession);

	/**
	 * Suspends a process if it is suspendable
	 */
	void doSuspend(CLCServerApplicationSession appSession);

	/**
	 * Resumes a process that has been suspended
	 */
	void doResume(CLCServerApplicationSession appSession);
}

/*
 * Pairs a process holder with the pending process queued for it; both references are fixed at
 * construction and have no setters.
 */
package com.zalvevio.server.model;

import com.zalvevio.server.model.command.PendingClcProcess;

public class QueuedProcess {

	private CLCServerProcessHolder clcServerProcessHolder;
	private PendingClcProcess pendingClcProcess;

	public QueuedProcess(CLCServerProcessHolder _holder, PendingClcProcess _plp) {
		clcServerProcessHolder = _holder;
		pendingClcProcess = _plp;
	}

	public CLCServerProcessHolder getClcServerProcessHolder() {
		return clcServerProcessHolder;
	}

	public PendingClcProcess getPendingClcProcess() {
		return pendingClcProcess;
	}
	
}

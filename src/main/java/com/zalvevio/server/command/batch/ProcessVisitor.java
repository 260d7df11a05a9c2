package com.zalvevio.server.command.batch;

import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

/**
 * Visits the child processes of a batch, one at a time.
 */
public interface ProcessVisitor
{
	/**
	 * @return true to go on with the next process, false to stop the visit.
	 */
	boolean visit(ClcProcessReflection process);
}// interface ProcessVisitor

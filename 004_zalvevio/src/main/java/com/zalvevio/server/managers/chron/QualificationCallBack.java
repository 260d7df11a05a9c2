/*
 * Notified, on a qualifier worker thread, of each request that met its threshold.
 */
package com.zalvevio.server.managers.chron;

import com.zalvevio.server.model.command.execution.ScheduledCommandExecutionRequest;

public interface QualificationCallBack
{
	public void qualifiesForExection(ScheduledCommandExecutionRequest request);
}

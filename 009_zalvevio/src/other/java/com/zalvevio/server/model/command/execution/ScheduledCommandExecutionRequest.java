/*
 * Extends a command execution request with a list of intervals for scheduling, and keeps the
 * inherited process id and the other inherited fields.
 */
package com.zalvevio.server.model.command.execution;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.schedule.Interval;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.List;

public class ScheduledCommandExecutionRequest extends CommandExecutionRequest
{
	private List<Interval> intervals;

	public ScheduledCommandExecutionRequest()
	{
	}

	public ScheduledCommandExecutionRequest( String httpSessionId, String httpRemoteAddress, CLCServerApplicationSession session, javax.servlet.ServletContext servletContext, ServerCommandReference commandReference, List<Interval> intervals )
	{
		// Passes null attachments, so getAttachments returns null for requests built here, while
		// the process id is still drawn by the parent constructor.
		super( httpSessionId, httpRemoteAddress, session, servletContext, commandReference, null );
		this.intervals = intervals;
	}

	public List<Interval> getIntervals()
	{
		return intervals;
	}

	public void setIntervals( List<Interval> intervals )
	{
		this.intervals = intervals;
	}

}

/*
 * Runs qualification checks for scheduled command requests, one new thread per request, and
 * reports passing requests through a callback. A request stays tracked by process ID until its
 * thread finishes, so another request for that process is ignored meanwhile. Each thread gets a
 * report from the command manager, compares it to a threshold and then untracks the request.
 */
package com.zalvevio.server.managers.chron;

import com.zalvevio.client.thin.model.qualification.QualificationClassification;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.schedule.JobScheduleType;
import com.zalvevio.client.thin.model.schedule.JobScheduleTypeParameterQualification;
import com.zalvevio.server.managers.ServerCommandManagerImpl;
import com.zalvevio.server.model.command.execution.ScheduledCommandExecutionRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class QualificationQueue
{

	/**
	 * Keyed by process ID; synchronized because worker threads remove entries while callers add
	 * them.
	 */
	private Map<String, ScheduledCommandExecutionRequest> pendingRequests;

	public QualificationQueue()
	{
		pendingRequests = Collections.synchronizedMap(new HashMap<String, ScheduledCommandExecutionRequest>());
	}

	/**
	 * @param request The command to be qualified
	 * @param callBack Queue will return the qualification result to the caller via the provided call back method
	 */
	public void qualifyForExecution(ScheduledCommandExecutionRequest request, QualificationCallBack callBack)
	{
		if (!pendingRequests.containsKey(request.getProcessId()))
		{
			pendingRequests.put(request.getProcessId(), request);
			Qualifier qualifier = new Qualifier(request, callBack);
			qualifier.start();
		}
	}
	
	private void removeRequest(ScheduledCommandExecutionRequest ref)
	{
		pendingRequests.remove(ref.getProcessId());
	}

	private class Qualifier extends Thread
	{
		private ScheduledCommandExecutionRequest request;
		private QualificationCallBack callBack;

		public Qualifier(ScheduledCommandExecutionRequest request, QualificationCallBack callback)
		{
			super();
			this.request = request;
			callBack = callback;
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run()
		{
			super.run();
			
			try
			{
				QualificationReport report = ServerCommandManagerImpl.getInstance().qualify(request.getSession(), request.getCommandReference());
				JobScheduleType type = request.getJobManifest().getJobScheduleType();
				QualificationClassification threshold = null; 
				
				if (type instanceof JobScheduleTypeParameterQualification)
				{
					// Parameterised qualification schedules carry their own threshold; every other
					// schedule type uses LEVEL_06_QUALIFIES_EXECUTION.
					threshold = ((JobScheduleTypeParameterQualification)type).getExecutionThreshold();
				}
				else
				{
					threshold = QualificationClassification.LEVEL_06_QUALIFIES_EXECUTION;
				}
				
				// Compares enum declaration order, so a classification declared at or after the
				// threshold qualifies; reordering the enum changes which reports pass.
				if (report.getExecutionQualification().ordinal() >= threshold.ordinal())
				{
					callBack.qualifiesForExection(request);
				}
			}
			finally
			{
				// Runs even if qualify or the callback throws, so a failed check does not stop
				// that process ID from being queued again.
				removeRequest(request);
			}			
		}

	}
}

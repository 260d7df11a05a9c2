/*
 * Hands each scheduled request that qualifies to ChronManagerImpl.executeCommand and catches any
 * exception it throws. The failure is logged with the command's name and ID, so the caller never
 * sees it.
 */
package com.zalvevio.server.managers.chron;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.model.command.execution.ScheduledCommandExecutionRequest;

/**
 * Executes the interval-Commands
 * that qualify for execution.
 */
class ScheduledJobQualificationCallBack  implements QualificationCallBack{

	final ChronManagerImpl chronManager;
	
	ScheduledJobQualificationCallBack(ChronManagerImpl chronManager){
		this.chronManager = chronManager;
	}
	
	@Override
	public void qualifiesForExection(ScheduledCommandExecutionRequest request) {
		try{
			chronManager.executeCommand(request);
		}
		catch(Exception e){
			// something went wrong in executeCommand. Log the error
			ServerCommandReference commandReference = request.getCommandReference();
			// Only the name and ID are logged, not the caught exception.
			ServerLoggers.chronManagerLogger.info("Unable to execute interval-Job for the Command " + commandReference.getName() + " with ID " + commandReference.getId());
		}
	}
}

/*
 * Contract for keeping scheduled commands: add one from a scheduled execution request, update one,
 * delete one by id, list those held, and set a stop flag.
 */
package com.zalvevio.server.model.command.chron;

import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.schedule.ScheduledCommand;
import com.zalvevio.server.model.command.execution.ScheduledCommandExecutionRequest;

import java.util.List;

public interface ChronManager
{

	void addScheduledCommand( ScheduledCommandExecutionRequest request ) throws ServiceException;

	void updateScheduledCommand( ScheduledCommand sc ) throws ServiceException;

	/**
	 * Removal is keyed by the scheduled command's id alone.
	 */
	void deleteScheduledCommand( String scheduledCommandId ) throws ServiceException;

	List<ScheduledCommand> getScheduledCommands();
	
	void setDoStop( boolean doStop );

}

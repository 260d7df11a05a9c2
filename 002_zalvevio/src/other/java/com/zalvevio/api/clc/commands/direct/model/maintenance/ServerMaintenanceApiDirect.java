package com.zalvevio.api.clc.commands.direct.model.maintenance;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.admin.maintenance.CrashedThreads;
import com.zalvevio.client.thin.model.admin.maintenance.MaintenanceValue;
import com.zalvevio.client.thin.model.admin.maintenance.ServerMaintenanceApi;
import com.zalvevio.client.thin.model.admin.maintenance.SessionInvalidationValue;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * Adds DirectServerCommand to the operations of ServerMaintenanceApi. Every method declared here
 * reports failure as ServiceException.
 */
public interface ServerMaintenanceApiDirect extends ServerMaintenanceApi, DirectServerCommand {
	/**
	 * Together with the set and remove calls below, this reads the pending session invalidation
	 * held as a SessionInvalidationValue.
	 */
	public SessionInvalidationValue getInvalidateUserHttpSessionsFuture()
			throws ServiceException;

	/**
	 * Returns a SessionInvalidationValue in addition to taking one.
	 */
	public SessionInvalidationValue setInvalidateUserHttpSessionsFuture(
			SessionInvalidationValue v) throws ServiceException;

	public SessionInvalidationValue removeInvalidateUserHttpSessionsFuture()
			throws ServiceException;

	/**
	 * Identifies the user by a key string, not by a typed identity object.
	 */
	public void invalidateUserHttpSessions(String userIdentityKeyString) throws ServiceException;

	/**
	 * Sets the maintenance mode.
	 * @throws ServiceException
	 */
	public void setMaintenanceModeEnabled(MaintenanceValue mv)
			throws ServiceException;

	/**
	 * Checks the status of maintenance mode.
	 * @throws ServiceException
	 */
	public MaintenanceValue isMaintenanceModeEnabled() throws ServiceException;

	/**
	 * Shuts down all the nodes.
	 * @throws ServiceException
	 */
	public void serverShutDownAllNodes() throws ServiceException;

	/**
	 * Restarts all the nodes.
	 * @throws ServiceException
	 */
	public void serverRestartAllNodes() throws ServiceException;
	
	/**
	 * Returns a list of crashed threads 
	 * @throws ServiceException
	 */
	public CrashedThreads maintenanceRequestListOfCrashedThreads() throws ServiceException;
}

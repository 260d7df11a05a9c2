package com.zalvevio.api.clc.commands.direct.modelapi;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;

/**
 * Server command with a single operation. Callers must handle InterruptedException as well as
 * ServiceException and PersistenceException.
 */
public interface CopyServerPersistence extends DirectServerCommand {
	/**
	 * Defines a copy object
	 * @param copyRequest copy metadata
	 * @param sourceObj Used to get access to a persistence command
	 * @return TransportPersistenceStructure of the copy
	 * @throws ServiceException
	 * @throws PersistenceException
	 * @throws InterruptedException
	 */
 TransportPersistenceStructure insertCopyBefore(
            CopyRequest copyRequest, DirectControllable sourceObj) throws ServiceException, PersistenceException, InterruptedException;
}

/*
 * Declares the server command that inserts a copy described by a CopyRequest. The call runs within
 * a DirectControllable context and returns the stored result as a TransportPersistenceStructure.
 */
package com.zalvevio.api.clc.commands.direct.modelapi;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;

public interface CopyServerPersistence extends DirectServerCommand {

	/**
	 * Failures surface as either ServiceException or PersistenceException.
	 */
	public TransportPersistenceStructure insertCopyBefore(CopyRequest copyRequest, DirectControllable context) throws ServiceException, PersistenceException;
}

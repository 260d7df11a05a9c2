/*
 * Declares one server command that pushes a set of DevOpsPushOperations, tagged with a
 * DirectControllable. It returns nothing, so failure is reported only by throwing
 * ServiceException.
 */
package com.zalvevio.api.clc.commands.direct.model.devops;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * Interface for interaction with CLC server using DevOps parameters.
 * 
 */
public interface DevOpsApi extends DirectServerCommand
{

	void devOpsPushConfigurations(DevOpsPushOperations pushOperations, DirectControllable devOpsPushId) throws ServiceException;

}

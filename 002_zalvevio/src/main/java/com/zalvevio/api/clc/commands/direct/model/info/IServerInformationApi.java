/*
 * Declares a direct server command contract that returns a ServerInformation for the given email
 * and password, failing with ServiceException.
 */
package com.zalvevio.api.clc.commands.direct.model.info;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface IServerInformationApi extends DirectServerCommand {

    public ServerInformation getRemoteServerInformation(java.lang.String email,  java.lang.String pass) throws ServiceException;


}

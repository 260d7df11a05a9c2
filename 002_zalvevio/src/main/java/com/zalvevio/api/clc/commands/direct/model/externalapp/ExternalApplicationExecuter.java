/*
 * Declares one direct server command that runs an external application, given as a
 * ServerCommandClExeReference, in non-distributed mode with a destination file. It returns master
 * output and log postings in an ExternalApplicationResult, or fails with ServiceException or
 * AlgoException.
 */
package com.zalvevio.api.clc.commands.direct.model.externalapp;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.clexe.ServerCommandClExeReference;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface ExternalApplicationExecuter extends DirectServerCommand
{

    public ExternalApplicationResult executeExternalApplicationNonDistributed(
        ServerCommandClExeReference app,
        ClcUrlParameter destinationfile,
        DirectControllable controllable) throws ServiceException, AlgoException;

}

/*
 * Resolves an algorithm by command name on the server. It creates a command instance for the
 * stored application context through the server command manager singleton and returns that
 * command's algorithm.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.execution.AlgoLookup;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.command.algo.ServerAlgoCommand;
import com.zalvevio.server.managers.ServerCommandManagerImpl;

/**
 * Server implementation of algo lookup.
 */
public class ServerAlgoLookup implements AlgoLookup {
    private final ApplicationContext applicationContext;

    /**
     * Create server algo lookup for the given context.
     */
    public ServerAlgoLookup(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Algo getAlgo(String algoCommandName) throws ServiceException {
        // The cast requires the named command to be a ServerAlgoCommand; any other command type
        // raises a ClassCastException, while a ServiceException from command creation propagates
        // to the caller.
        ServerAlgoCommand algoCommand = (ServerAlgoCommand)
                ServerCommandManagerImpl.getInstance().createCommandInstance(algoCommandName, applicationContext);
        return algoCommand.getAlgorithm();
    }
}

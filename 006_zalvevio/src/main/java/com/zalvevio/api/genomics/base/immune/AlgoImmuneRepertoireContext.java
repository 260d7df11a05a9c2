/*
 * Adapts an Algo run to the context that an immune repertoire computation is given. Everything is
 * fixed at construction: the application context is read from the algo once, and the output
 * handler is wrapped together with the algo into one message handler that every getMessageHandler
 * call returns. The temporary object manager and activity are stored as passed.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MessageHandler;

public class AlgoImmuneRepertoireContext implements ImmuneRepertoireContext {

    private final ApplicationContext applicationContext;
    private final MessageHandler messageHandler;
    private final TemporaryObjectManager temporaryObjectManager;
    private final Activity activity;

    public AlgoImmuneRepertoireContext(
            Algo algo,
            OutputHandler outputHandler,
            TemporaryObjectManager temporaryObjectManager,
            Activity activity) {
        this.applicationContext = algo.getApplicationContext();
        // Only one wrapper is built here, so every message reported through this context goes
        // through the same OutputHandlerAsMessageHandler instance.
        this.messageHandler = new OutputHandlerAsMessageHandler(outputHandler, algo);
        this.temporaryObjectManager = temporaryObjectManager;
        this.activity = activity;
    }

    @Override
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    @Override
    public TemporaryObjectManager getTemporaryObjectManager() {
        return temporaryObjectManager;
    }
}

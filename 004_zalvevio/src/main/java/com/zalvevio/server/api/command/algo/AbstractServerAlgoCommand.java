/*
 * Base for server commands backed by one Algo: the class key and version come from getAlgorithm,
 * and new instances are created reflectively.
 */
package com.zalvevio.server.api.command.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.algo.ServerAlgoCommand;

public abstract class AbstractServerAlgoCommand extends ServerAlgoCommand {

    @Override
    public ServerCommand createInstance() {
        // Needs an accessible no-argument constructor on the concrete subclass; on any reflective
        // failure the stack trace is printed and null is returned.
        try {
            return this.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public abstract Algo getAlgorithm();

    @Override
    public String getClassKey() {
        return getAlgorithm().getClassKey();
    }

    @Override
    public double getVersion() {
        return getAlgorithm().getVersion();
    }

    @Override
    protected final ApplicationContext getApplicationContext() {
        return super.getApplicationContext();
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public void init(ApplicationContext context) {
        super.init(context);
    }
}

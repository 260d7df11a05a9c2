package com.zalvevio.api.clc.session;

import com.zalvevio.api.base.session.ApplicationContext;

/**
 * An {@link ApplicationContext} that can install the base plugin manager.
 *
 * @see ApplicationContext
 */
public abstract class ApplicationContextBasePluginManager extends ApplicationContext {
    /**
     * Installs base plugin manager
     */
    public abstract void installBasePluginManager();
}

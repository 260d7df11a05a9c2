package com.zalvevio.api.server.command.direct;

import com.zalvevio.api.base.command.direct.DirectControllable;

/**
 * Callback for an asynchronous direct server call. It receives either the returned value or the
 * exception thrown on the server.
 */
public abstract class DirectControllableFuture<T> extends DirectControllable
{

    /**
     * Invoked when this method has been successfully invoked on the server, without exception.
     */
    public abstract void onSuccess(T returnedValue);

    /**
     * Invoked when this method has been invoked on the server, and an exception was thrown.
     */
    public abstract void onFailure(Throwable caught);
}

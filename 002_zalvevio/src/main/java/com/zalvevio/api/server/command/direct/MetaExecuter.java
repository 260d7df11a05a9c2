/*
 * Contract for invoking a reflected method asynchronously, given a future for its outcome.
 */
package com.zalvevio.api.server.command.direct;

import java.lang.reflect.Method;

public interface MetaExecuter<T>
{

    public void metaExecuterInvokeAsync(DirectControllableFuture<T> controllable, Method method, Object... arguments);
}

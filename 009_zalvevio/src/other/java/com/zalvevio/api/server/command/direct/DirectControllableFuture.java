package com.zalvevio.api.server.command.direct;

import com.zalvevio.api.base.command.direct.DirectControllable;

/**
 * Subclass of {@link DirectControllable} for server calls that run asynchronously.
 *
 * Besides the status and progress notifications and the stop request of {@link DirectControllable},
 * the implementation is notified once about the success or the failure of the call.
 *
 * @param <T> the type of the result
 */
public abstract class DirectControllableFuture<T> extends DirectControllable{

	public static boolean testMode = false;
	public abstract void onSuccess(T t);
	public abstract void onFailure(Throwable t);
}

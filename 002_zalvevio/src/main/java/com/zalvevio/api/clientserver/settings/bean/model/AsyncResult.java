/*
 * Callback receiving either an asynchronous call's result or the failure that ended it.
 */
package com.zalvevio.api.clientserver.settings.bean.model;

public interface AsyncResult<T> {

	void onSuccess(T result);

	void onFailure(Throwable caught);
}

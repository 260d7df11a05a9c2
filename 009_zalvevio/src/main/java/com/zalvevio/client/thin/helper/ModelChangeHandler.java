package com.zalvevio.client.thin.helper;

/**
 * Callback that receives a model of type V after it has changed.
 */
public interface ModelChangeHandler<V> {

	public void modelChanged(V updateModel);

}

/*
 * Two-step contract for making an instance: create it, then initialize it after it has been
 * stored.
 */
package com.zalvevio;

public interface Factory<T> {

	public abstract T createInstance();

	public abstract void initialize(T f);

}

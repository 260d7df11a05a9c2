/*
 * Base factory that leaves creation to subclasses and makes the initialization step optional.
 */
package com.zalvevio;

public abstract class AbstractFactory<T> implements Factory<T> {
	public abstract T createInstance();

	public void initialize(T f) {
	};
}

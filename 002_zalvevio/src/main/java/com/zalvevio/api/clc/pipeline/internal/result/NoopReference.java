/*
 * A Reference that keeps the value in a field and returns it unchanged, ignoring the strategy it
 * is given.
 */
package com.zalvevio.api.clc.pipeline.internal.result;

import com.zalvevio.api.clc.pipeline.serialization.SerializationStrategy;

public class NoopReference implements Reference {
	private static final long serialVersionUID = -4716644557884896932L;
	/**
	 * This field is written along with the reference by Java serialization, so the value must be
	 * serializable there.
	 */
	private Object value;

	public NoopReference(Object value) {
		this.value = value;
	}
	@Override
	public Object getValue(SerializationStrategy s) {
		return value;
	}
	@Override
	public void free() {
		value = null;
	}
}

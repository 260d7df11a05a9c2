/*
 * DynamicKeyCallableException subtype with a fixed message, used when getting values is cancelled.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke;

public class DynamicKeyCallableCancelledException extends DynamicKeyCallableException {
	private static final long serialVersionUID = 1L;

	public DynamicKeyCallableCancelledException() {
		super("Getting values was cancelled");
	}
	
}

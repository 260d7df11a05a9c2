/*
 * Checked exception that carries only a message, with no cause or extra state.
 */
package com.zalvevio.api.clc.pipeline.internal;

public class AllGridTaskExecutorsHasDied extends Exception {
	private static final long serialVersionUID = 3017843875714481055L;

	public AllGridTaskExecutorsHasDied(String message) {
        super(message);
    }
}

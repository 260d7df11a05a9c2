/*
 * Receives one call's outcome: a value on success, or the raised exception.
 */
package com.zalvevio.api.clientserver.tools.bulkinvocation;

public interface Callback<R> {
	void value(R value);

	void exception(Throwable t);

}

/*
 * Per-run naming state: a counter that starts at 1 and is advanced by next(), and a timestamp
 * fixed when the context is created.
 */
package com.zalvevio.main.base.algo.rename;

import java.util.Date;

class GenerateNameContext {
	private long currentEnumeration = 1;
	private final Date now = new Date();

	public GenerateNameContext() {}

	public long getEnumeration() {
		return currentEnumeration;
	}

	public Date getNow() {
		return now;
	}

	public void next() {
		currentEnumeration++;
	}
}

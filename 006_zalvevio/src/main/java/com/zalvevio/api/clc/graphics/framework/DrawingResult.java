/*
 * Outcome of a drawing pass. combine returns the first result that is not NORMAL, so
 * combine(INVALIDATED, REVALIDATED) gives INVALIDATED.
 */
package com.zalvevio.api.clc.graphics.framework;

public enum DrawingResult {
	NORMAL,
	INVALIDATED,
	REVALIDATED;

	static DrawingResult combine(final DrawingResult r1, final DrawingResult r2) {
		if (r1 == NORMAL) {
			return r2;
		} else {
			return r1;
		}
	}
}

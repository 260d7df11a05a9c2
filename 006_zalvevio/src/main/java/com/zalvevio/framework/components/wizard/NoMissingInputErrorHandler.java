/*
 * Collects wizard input errors like its parent but drops every missing-input error before storing
 * it.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.free.algorithm.wizard.InputError;

class NoMissingInputErrorHandler extends CollectingErrorHandler {

	@Override
	public void put(final InputError e) {
		if (e.type != InputError.Type.MISSING_INPUT) {
			super.put(e);
		}
	}
}

/*
 * Sorts reported wizard input errors into two lists, warnings and everything else, and exposes
 * each list and its size.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.free.algorithm.wizard.InputError;

import java.util.List;

public class CollectingErrorHandler implements WizardErrorHandler {

	protected final ListTarget<InputError> errors;

	protected final ListTarget<InputError> warnings;

	public CollectingErrorHandler() {
		this.errors = Targets.listTarget();
		this.warnings = Targets.listTarget();
	}

	@Override
	public void put(final InputError e) {

		// Any type other than WARNING counts as an error, so every non-warning type lands in
		// errors.
		if (e.type != InputError.Type.WARNING) {
			errors.put(e);
		}
		else {
			warnings.put(e);
		}

	}

	public List<InputError> getErrors() {
		return errors.getList();
	}

	public List<InputError> getWarnings() {
		return warnings.getList();
	}

	public int getErrorCount() {
		return errors.size();
	}

	public int getWarningCount() {
		return warnings.size();
	}

}

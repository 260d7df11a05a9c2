/*
 * Edits an integer key through a spinner that steps by one and starts at the key's default. It is
 * bounded by the key's min and max, or by the full int range where a bound is absent.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;

import javax.swing.SpinnerNumberModel;

final class IntegerSpinnerWizardWidget extends AbstractSpinnerWizardWidget<Integer, IntegerKey> {
	IntegerSpinnerWizardWidget(WizardState state, IntegerKey key) {
		super(state, key);
	}

	@Override
	SpinnerNumberModel getSpinnerModel() {
		int min = key.getMin() == null ? Integer.MIN_VALUE : key.getMin().intValue();
		int max = key.getMax() == null ? Integer.MAX_VALUE : key.getMax().intValue();
		int defValue = key.getDefault();
		return new SpinnerNumberModel(defValue, min, max, 1);
	}

	@Override
	public void updateParameters(WizardErrorHandler errorHandler) {
		// The spinner model bounds the value, so it is stored without further checks.
		key.put((Integer) getSpinner().getValue());
	}
}

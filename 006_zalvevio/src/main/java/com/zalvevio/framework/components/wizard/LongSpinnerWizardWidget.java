/*
 * Edits a LongKey with a spinner whose model the spinner base class takes from getSpinnerModel.
 * updateParameters stores the spinner's current value back into the key without reporting errors.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.LongKey;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;

import javax.swing.SpinnerNumberModel;

final class LongSpinnerWizardWidget extends AbstractSpinnerWizardWidget<Long, LongKey> {

	LongSpinnerWizardWidget(final WizardState state, final LongKey key) {
		super(state, key);
	}
	
	@Override
	public void updateParameters(WizardErrorHandler errorHandler) {
		key.put(((Number) getSpinner().getValue()).longValue());
	}

	@Override
	SpinnerNumberModel getSpinnerModel() {
		// A missing bound falls back to the full long range, so a key with only a max of 10 still
		// allows values down to Long.MIN_VALUE.
		Long min = key.getMin() == null ? Long.MIN_VALUE : key.getMin().longValue();
		Long max = key.getMax() == null ? Long.MAX_VALUE : key.getMax().longValue();
		Long defValue = key.getDefault();

		return new SpinnerNumberModel(defValue, min, max, Long.valueOf(1L));
	}
}

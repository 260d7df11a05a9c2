/*
 * Spinner widget for an integer key. Its model starts at the key's default, steps by 1, and uses
 * the key's bounds, with an open bound replaced by the matching Integer extreme. updateParameters
 * stores the spinner value into the key and never reports an error.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;

import javax.swing.SpinnerNumberModel;

final class IntegerWidget extends SpinnerWidget<Integer, IntegerKey> {

    IntegerWidget(final WizardState state, IntegerKey key) {
        super(state, key);
    }

    SpinnerNumberModel createModel() {
        int min = key.getMin() == null ? Integer.MIN_VALUE : key.getMin().intValue();
        int max = key.getMax() == null ? Integer.MAX_VALUE : key.getMax().intValue();
        // intValue() is called on the default, so the key must have a non-null default here.
        int defaultValue = key.getDefault().intValue();
        return new SpinnerNumberModel(defaultValue, min, max, 1);
    }

    public void updateParameters(WizardErrorHandler errors) {
        key.put((Integer) getSpinner().getValue());
    }

}

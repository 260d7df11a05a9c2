/*
 * Spinner widget for a long key. Its model uses the key's bounds, with an open bound replaced by
 * the matching Long extreme, and steps by 1. updateParameters converts any numeric spinner value
 * with longValue before storing it.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.LongKey;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;

import javax.swing.SpinnerNumberModel;

final class LongWidget extends SpinnerWidget<Long, LongKey> {

    LongWidget(final WizardState state, LongKey k) {
        super(state, k);
    }

    public void updateParameters(WizardErrorHandler errors) {
        key.put(((Number) getSpinner().getValue()).longValue());
    }

    SpinnerNumberModel createModel() {
        Long min = key.getMin() == null ? Long.MIN_VALUE : key.getMin().longValue();
        Long max = key.getMax() == null ? Long.MAX_VALUE : key.getMax().longValue();
        Long defaultValue = key.getDefault();
        // The casts pick the Number/Comparable constructor, so the model keeps Long values. The
        // constructor rejects a null default.
        return new SpinnerNumberModel(defaultValue, (Comparable) min, (Comparable) max, (Number) Long.valueOf(1));
    }

}

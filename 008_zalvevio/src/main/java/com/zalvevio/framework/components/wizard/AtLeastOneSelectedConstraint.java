/*
 * Reports an inconsistent-input error when the wizard state is enabled and none of a fixed set of
 * boolean keys reads true. It also exposes the unique keys it depends on.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.clc.gui.wizard.WizardConstraint;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.free.algorithm.wizard.InputError;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

class AtLeastOneSelectedConstraint implements WizardConstraint {

    private final BooleanKey[] keys;
    private final WizardState state;
    private static final String message = WizardWidgetFactory.decode("", new int[] {84, 69, 27, 63, 30});

    AtLeastOneSelectedConstraint(WizardWidgetFactory factory, BooleanKey[] keys_, WizardState state_) {
        state = state_;
        // The array is cloned, so later writes to the caller's array do not change which keys are
        // checked.
        keys = keys_.clone();
    }

    public void checkValidity(WizardErrorHandler handler) {
        if (state.isEnabled()) {
            for (BooleanKey key: keys) {
                // The first true key ends the check with no error. With an empty key array the
                // loop never runs, so an enabled state always gets the error.
                if (key.get()) {
                    return;
                }
            }
            handler.put(InputError.createInconsistentInputError(message, new Component[0]));
        }
    }

    public Set<String> getParameterKeys() {
        // The set is sized to the key count. Keys sharing a unique key collapse into one entry.
        Set<String> compilation = new HashSet<String>(keys.length);
        for (BooleanKey key: keys) {
            compilation.add(key.getUniqueKey());
        }
        return compilation;
    }

}

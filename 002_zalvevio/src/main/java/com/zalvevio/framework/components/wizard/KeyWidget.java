/*
 * Base for widgets bound to a single parameter key. It holds the wizard state and key, and reports
 * the key's unique key as the widget's only parameter key. Its validation helper runs the key's
 * own validate against a handler that keeps one message. The multiplicity helper compares the
 * key's current value count with its allowed range and picks a matching message.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.free.algorithm.wizard.InputError;

import java.awt.Component;
import java.util.Set;

/**
 * Abstract super class of a widget driven by a parameter key
 *
 * {@link #validationMessage(Object)} checks for input value validity.
 * {@link #checkMultiplicity(WizardErrorHandler, Component...)} passes messages about a wrong number of values
 * to the error handler, using the components passed as argument.
 */
public abstract class KeyWidget<T, K extends Key<T>> implements WizardWidget {

    protected final WizardState state;
    protected final K key;

    public KeyWidget(WizardState state, K key) {
        this.state = state;
        this.key = key;
    }

    /** returns the validation message for the given value or null if the value is valid */
    protected final String validationMessage(T value) {
        // A fresh capture per call keeps messages from earlier calls out. The result stays null
        // unless the key posts an invalid or missing event.
        MessageCapture capture = new MessageCapture();
        key.validate(value, capture, null);
        return capture.message;
    }

    public final Set<String> getParameterKeys() {
        return CreateSet.of(key.getUniqueKey());
    }

    protected final void checkMultiplicity(WizardErrorHandler handler, final Component... nodes) {
        // A disabled state never produces multiplicity errors.
        if (!state.isEnabled()) {
            return;
        }
        int count = key.getAll().size();
        DoubleInt multiplicity = key.getMultiplicity();

        // Both ends of the range are inclusive: n1 ≤ count ≤ n2.
        boolean ok = (multiplicity.n1 <= count) && (count <= multiplicity.n2);

        if (ok) {
            return;
        }

        String msg;
        // Examples: range 1..n with count 0 gives "must be specified"; range 0..1 with count 3
        // gives "allows only a single value"; range 2..2 with count 1 gives "requires exactly 2
        // values"; range 2..4 with count 5 gives "allows only 4 values".
        if (count < 1 && multiplicity.n1 == 1) {
            msg = "must be specified";
        } else if (multiplicity.n2 == 1 && 1 < count) {
            msg = "allows only a single value";
        } else if (multiplicity.n1 == multiplicity.n2) {
            msg = "requires exactly " + StringTools.getNumberAsString(multiplicity.n1) + " values";
        } else {
            msg = count < multiplicity.n1 ? "requires " + StringTools.getNumberAsString(multiplicity.n1) + " values" : "allows only "
                    + StringTools.getNumberAsString(multiplicity.n2) + " values";
        }

        // Too few values are posted as missing input, and too many as illegal input.
        if (count < multiplicity.n1) {
            handler.put(InputError.createMissingInputError(key.getShortDescription() + " " + msg, nodes));
        } else {
            handler.put(InputError.createIllegalInputError(key.getShortDescription() + " " + msg, nodes));
        }
    }

    private static final class MessageCapture implements ParameterValidationHandler {

        /**
         * When validate posts several invalid or missing events, the last one wins.
         */
        private String message;

        public void postInvalidParameter(final String str, final Key<?> key) {
            message = str;
        }

        public void postMissingParameter(final Key<?> key) {
            message = "is missing required value";
        }

        /**
         * Inconsistency and warning events are ignored, so they never make a value count as
         * invalid.
         */
        public void postInconsistentParameters(final String str, final Key<?>... keys) {}

        public void postWarning(final String str, final Key<?>... keys) {}

    }

}

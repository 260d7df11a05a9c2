/*
 * Edits a Double key in a validated number field. A number is accepted only if it parses and
 * validationMessage returns null for it, and the illegal-input reason starts with the key's name.
 * updateWidget shows the key's value, or empty text for null. updateParameters stores the parsed
 * value or, while the state is enabled, reports an input error to the handler.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcDoubleInputField;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A wizard widget for Double values.
 */
final class DoubleFieldWidget extends KeyWidget<Double, Key<Double>> {


    private final ClcDoubleInputField input;

    public DoubleFieldWidget(final WizardState state, final Key<Double> key) {

        super(state, key);

        input = new ClcDoubleInputField() {

            private static final long serialVersionUID = 1L;

            @Override
            protected Number getValidatedNumber() {
                final Number baseValidatedNumber = super.getValidatedNumber();
                if (baseValidatedNumber == null)
                    return null;
                final Double value = baseValidatedNumber.doubleValue();
                final String message = validationMessage(value);
                return message == null ? baseValidatedNumber : null;
            }

            @Override
            public String getIllegalReason() {
                // Short description of key as prefix
                final Number number = super.getValidatedNumber();
                String reason;
                if (number == null)
                    reason = "must be a number";
                else
                    reason = validationMessage(number.doubleValue());
                return key.getShortDescription() + " " + reason;
            }
        };

        input.setColumns(5);
        input.getTextFieldComponent().setName(key.getUniqueKey());
        input.getTextFieldComponent().setToolTipText(StringTools.getTooltipText(key.getLongDescription()));

        // Every insertion, removal or attribute change of the text notifies the wizard state,
        // including each keystroke.
        input.getTextFieldComponent().getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                notifyWidgetChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                notifyWidgetChanged();
            }

            public void changedUpdate(DocumentEvent e) {
                notifyWidgetChanged();
            }

            private void notifyWidgetChanged() {
                state.widgetChanged(DoubleFieldWidget.this);
            }
        });

    }

    public void addTo(WizardWidgetContainer container) {
        container.addLabeled(key.getShortDescription(), input, WizardWidgetContainer.Modifier.NORMAL);
    }

    public void updateWidget() {

        final Double value = key.get();
        if (value == null) {
            // A null key value becomes empty text instead of being passed to setValue.
            input.getTextFieldComponent().setText("");
        }
        else {
            input.setValue(value);
        }
        input.setEnabled(state.isEnabled());
    }

    public void updateParameters(WizardErrorHandler handler) {
        if (input.canValidate())
            key.put(input.getValue());
        else if (state.isEnabled()) {
            handler.put(InputError.createIllegalInputError(input.getIllegalReason(), input.getTextFieldComponent()));
        }
    }
}

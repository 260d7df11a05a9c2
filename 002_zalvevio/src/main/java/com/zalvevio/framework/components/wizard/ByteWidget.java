/*
 * Edits a byte-valued parameter key through a non-negative integer text field. The field accepts a
 * number only when the key's own validation also accepts that number's byte value. Every text edit
 * notifies the wizard state. updateWidget copies the key into the field, and updateParameters
 * copies the field back into the key, or reports an error when the step is enabled.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcIntegerInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcNonNegativeIntegerInputField;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class ByteWidget extends KeyWidget<Byte, Key<Byte>> {

    private final ClcIntegerInputField input;

    ByteWidget(WizardState state, Key<Byte> key) {
        super(state, key);
        input = new ClcNonNegativeIntegerInputField() {

            private static final long serialVersionUID = 1L;

            @Override
            protected Number getValidatedNumber() {
                Number number = super.getValidatedNumber();
                if (number == null) {
                    return null;
                }
                // The key validates the number after narrowing to a byte. A null message keeps the
                // parsed number; any message makes the field report no valid number.
                return validationMessage(number.byteValue()) == null ? number : null;
            }

            @Override
            public String getIllegalReason() {
                // Calls the parent parse directly rather than the overridden method, so a null
                // here means only that the text is not a non-negative integer. In that case the
                // fixed text is used instead of the key's message.
                Number number = super.getValidatedNumber();
                String message;
                if (number == null) {
                    message = "must be a non-negative integer";
                } else {
                    message = validationMessage(number.byteValue());
                }
                // The reason is always prefixed with the key's short description, e.g. the
                // description followed by "must be a non-negative integer".
                return key.getShortDescription() + " " + message;
            }
        };
        input.setColumns(5);
        // The text component is named after the key's unique key.
        input.getTextFieldComponent().setName(key.getUniqueKey());
        input.getTextFieldComponent().setToolTipText(StringTools.getTooltipText(key.getLongDescription()));
        // Insert, remove and attribute changes all report the same widget to the state, so any
        // edit triggers revalidation.
        input.getTextFieldComponent().getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent event) {
                notifyChanged();
            }

            public void removeUpdate(DocumentEvent event) {
                notifyChanged();
            }

            public void changedUpdate(DocumentEvent event) {
                notifyChanged();
            }

            private void notifyChanged() {
                state.widgetChanged(ByteWidget.this);
            }
        });
    }

    public void addTo(WizardWidgetContainer container) {
        container.addLabeled(key.getShortDescription(), input, WizardWidgetContainer.Modifier.NORMAL);
    }

    public void updateWidget() {
        Byte v = key.get();
        if (v == null) {
            input.getTextFieldComponent().setText("");
        } else {
            // Masking with 0xFF shows the stored signed byte as 0..255. For example, a stored byte
            // of -1 appears as 255.
            input.setValue(v.byteValue() & 0xFF);
        }
        input.setEnabled(state.isEnabled());
    }

    public void updateParameters(WizardErrorHandler errors) {
        if (input.canValidate()) {
            // The byte cast keeps the low 8 bits, so an entered 255 is stored as -1, which
            // updateWidget shows as 255 again.
            key.put((byte) input.getValue());
        } else if (state.isEnabled()) {
            errors.put(InputError.createIllegalInputError(input.getIllegalReason(), input.getTextFieldComponent()));
        }
    }

}

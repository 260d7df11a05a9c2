/*
 * Wizard text field for a long-valued key. The field subclass adds the key's own validation on top
 * of long parsing: a number that parses but fails validation is treated as invalid.
 * getIllegalReason explains either failure, prefixed with the key's short description. Every
 * document edit notifies the wizard state. updateWidget copies the key's value into the field.
 * updateParameters either stores the parsed value or, while the wizard is enabled, reports an
 * illegal-input error that points at the text field.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.LongKey;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcLongInputField;

import java.awt.Component;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class LongWidget2 extends KeyWidget<Long, LongKey> {
    private final ClcLongInputField input;

    public LongWidget2(final WizardState state, final LongKey key) {
        super(state, key);
        this.input = new ClcLongInputField() {
            private static final long serialVersionUID = 1L;

            @Override
            protected Number getValidatedNumber() {
                // A parsed number is only accepted if it also passes the key's validation.
                final Number number = super.getValidatedNumber();
                if(number == null) return null;
                // validationMessage returns null for an acceptable value; any message means the
                // key rejects the number, so it is withheld.
                if(validationMessage(number.longValue()) == null) return number; else return null;
            }

            @Override
            public String getIllegalReason() {
                // Calls the parent's parse rather than the override, so a number that parses but
                // is rejected yields the key's message instead of "must be a long".
                Number number = super.getValidatedNumber();
                final String msg;
                if(number == null) msg = "must be a long";
                else msg = validationMessage(number.longValue());
                // Example: for a key described as Count and the text abc, the reason is "Count
                // must be a long".
                return key.getShortDescription() + " " + msg;
            }
        };
        this.input.setColumns(5);
        this.input.getTextFieldComponent().setName(key.getUniqueKey());
        this.input.getTextFieldComponent().setToolTipText(StringTools.getTooltipText(key.getLongDescription()));
        this.input.getTextFieldComponent().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onChange();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onChange();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onChange();
            }

            private void onChange() {
                state.widgetChanged(LongWidget2.this);
            }
        });
    }

    public void addTo(final WizardWidgetContainer container) {
        container.addLabeled(key.getShortDescription(), input, WizardWidgetContainer.Modifier.NORMAL);
    }

    public void updateWidget() {
        final Long i = key.get();
        // A null key value shows an empty field instead of being passed to setValue.
        if(i==null) this.input.getTextFieldComponent().setText(""); else this.input.setValue(i);
        this.input.setEnabled(state.isEnabled());
    }

    public void updateParameters(final WizardErrorHandler handler) {
        if(this.input.canValidate()) {
            key.put(this.input.getValue());
        } else {
            // While the wizard is disabled, invalid text is neither stored nor reported.
            if(state.isEnabled()) {
                handler.put(InputError.createIllegalInputError(this.input.getIllegalReason(), new Component[]{this.input.getTextFieldComponent()}));
            }
        }
    }
}

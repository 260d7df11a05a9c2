/*
 * Wizard widget that edits a password key in a masked field. Each document edit notifies the
 * wizard state. updateWidget fills the field from the key and sets its enabled flag.
 * updateParameters writes the field's characters back as a string, with no validation or error
 * reporting.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.PasswordKey;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class PasswordWidget extends KeyWidget<String, PasswordKey> {
    private final JPasswordField passwordField;

    PasswordWidget(WizardState state, PasswordKey key) {
        super(state, key);
        this.passwordField = new JPasswordField();
        this.passwordField.setColumns(10);
        this.passwordField.setName(key.getUniqueKey());
        this.passwordField.setToolTipText(StringTools.getTooltipText(key.getLongDescription()));
        this.passwordField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                onChange();
            }

            public void removeUpdate(DocumentEvent e) {
                onChange();
            }

            public void changedUpdate(DocumentEvent e) {
                onChange();
            }

            private void onChange() {
                state.widgetChanged(PasswordWidget.this);
            }
        });
    }

    public void addTo(WizardWidgetContainer container) {
        container.addLabeled(key.getShortDescription(), passwordField, WizardWidgetContainer.Modifier.HORZ_EXPAND);
    }

    public void updateWidget() {
        // Passing a null key value to setText clears the field.
        this.passwordField.setText(key.get());
        this.passwordField.setEnabled(state.isEnabled());
    }

    public void updateParameters(WizardErrorHandler handler) {
        // getPassword returns a char array, which String.valueOf turns into the stored value; an
        // empty field stores an empty string.
        key.put(String.valueOf(this.passwordField.getPassword()));
    }
}

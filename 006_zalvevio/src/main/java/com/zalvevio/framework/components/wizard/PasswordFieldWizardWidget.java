/*
 * Edits a PasswordKey through a password field. Each text change reports the widget as changed to
 * the wizard state. updateWidget copies the key's string and the enabled state into the field, and
 * updateParameters stores the field's characters back into the key without reporting errors.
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

final class PasswordFieldWizardWidget extends AbstractKeyWizardWidget<String, PasswordKey> {
	private final JPasswordField field = new JPasswordField();
	
	PasswordFieldWizardWidget(final WizardState state, final PasswordKey key) {
		super(state, key);
		field.setColumns(10);
		field.setName(key.getUniqueKey());
		field.setToolTipText(StringTools.getTooltipText(getTextForTooltip(key)));
		
		// Insert, removal and attribute changes all report this widget as changed to the state.
		field.getDocument().addDocumentListener(new DocumentListener() {
			
			public void insertUpdate(DocumentEvent e) {
				update();
			}
			
			public void removeUpdate(DocumentEvent e) {
				update();
			}
			
			public void changedUpdate(DocumentEvent e) {
				update();
			}
			
			private void update() {
				state.widgetChanged(PasswordFieldWizardWidget.this);
			}
		});
	}

	public void addTo(final WizardWidgetContainer wwc) {
		wwc.addLabeled(key.getShortDescription(), field, WizardWidgetContainer.Modifier.HORZ_EXPAND);
	}

	public void updateWidget() {
		field.setText(key.get());
		field.setEnabled(state.isEnabled());
	}

	public void updateParameters(final WizardErrorHandler errorHandler) {
		// getPassword returns a char array, and String.valueOf of a char array builds a string of
		// exactly those characters, so an empty field stores an empty string.
		key.put(String.valueOf(field.getPassword()));
	}
}

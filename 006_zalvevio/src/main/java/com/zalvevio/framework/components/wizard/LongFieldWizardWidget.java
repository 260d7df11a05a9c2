/*
 * Edits a LongKey parameter through a validating long input field in a wizard step. The field's
 * own number check is narrowed by the widget's getValidationError, so a number that parses but
 * fails that check counts as invalid. Each edit to the text reports the widget as changed to the
 * wizard state. updateWidget copies the key into the field, and updateParameters copies a valid
 * value back or reports an illegal-input error while the state is enabled.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.LongKey;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcLongInputField;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class LongFieldWizardWidget extends AbstractKeyWizardWidget<Long, LongKey> {
	private final ClcLongInputField field;
	
	public LongFieldWizardWidget(final WizardState state, final LongKey key) {
		super(state, key);
		
		field = new ClcLongInputField() {
			private static final long serialVersionUID = 1L;

			@Override
			protected Number getValidatedNumber() {
				// A parsed number is kept only when getValidationError returns null for it, so a
				// failing value makes the field unable to validate.
				Number n = super.getValidatedNumber();
				if (n == null) return null;
				String error = LongFieldWizardWidget.this.getValidationError(n.longValue());
				return error == null ? n : null;
			}
			
			@Override
			public String getIllegalReason() {
				// Calls the base check rather than the overridden one, so a number that parses but
				// fails the key's check yields that check's message instead of "must be a long".
				Number n = super.getValidatedNumber();
				String reason;
				if (n == null) {
					reason = "must be a long";
				} else {
					reason = LongFieldWizardWidget.this.getValidationError(n.longValue());
				}
				// The message is the key's short description followed by the reason, for example
				// "<description> must be a long".
				return key.getShortDescription() + " " + reason;
			}
		};
		field.setColumns(8);
		field.getTextFieldComponent().setName(key.getUniqueKey());
		field.getTextFieldComponent().setToolTipText(StringTools.getTooltipText(getTextForTooltip(key)));
		
		// Insert, removal and attribute changes all report this widget as changed to the state.
		field.getTextFieldComponent().getDocument().addDocumentListener(new DocumentListener() {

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
				state.widgetChanged(LongFieldWizardWidget.this);
			}
		});
	}
	
	public void addTo(WizardWidgetContainer wwc) {
		wwc.addLabeled(key.getShortDescription(), field, WizardWidgetContainer.Modifier.NORMAL);
	}

	public void updateWidget() {
		Long value = key.get();
		// A null key value shows as an empty field instead of being passed to setValue.
		if (value == null) {
			field.getTextFieldComponent().setText("");
		} else {
			field.setValue(value);
		}
		field.setEnabled(state.isEnabled());
	}

	public void updateParameters(WizardErrorHandler errorHandler) {
		if (field.canValidate()) {
			key.put(field.getValue());
		} else if (state.isEnabled()) {
			errorHandler.put(InputError.createIllegalInputError(field.getIllegalReason(), field.getTextFieldComponent()));
		}
	}

	ClcLongInputField getField() {
		return field;
	}
	
	JTextField getTextField() {
		return field.getTextFieldComponent();
	}
}

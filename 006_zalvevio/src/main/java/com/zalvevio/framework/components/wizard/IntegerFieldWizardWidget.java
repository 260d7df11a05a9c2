/*
 * Edits an integer key through a grouping-aware input field. The field counts as valid only when
 * its text parses as an integer and the widget's validation accepts it. Each edit notifies the
 * wizard state. updateWidget writes the key's value with grouping separators, and updateParameters
 * either stores the field's value or reports why the text is illegal.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcIntegerInputField;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class IntegerFieldWizardWidget extends AbstractKeyWizardWidget<Integer, IntegerKey> {
	private final ClcIntegerInputField field;

	public IntegerFieldWizardWidget(final WizardState state, final IntegerKey key) {
		super(state, key);
		field = new ClcIntegerInputField() {
			private static final long serialVersionUID = 1L;
			@Override
			protected Number getValidatedNumber() {
				// A number that parses but fails the widget's validation counts as invalid, so
				// validity follows the same rule as the reported reason.
				Number n = getValidatedGroupingNumber();
				if (n == null) {
					return null;
				}

				String error = IntegerFieldWizardWidget.this.getValidationError(n.intValue());
				return error == null ? n : null;
			}

			private Number getValidatedGroupingNumber() {
				NumberFormat nf = NumberFormat.getInstance();
				nf.setGroupingUsed(true);
				ParsePosition pos = new ParsePosition(0);
				Number n = nf.parse(getText().toUpperCase(), pos);
				// Accepts only when the whole text was consumed and the value is integral and
				// within int range. For example, "1,234" with comma grouping gives 1234, "12.5"
				// fails because 12.5 differs from 12, and "12x" fails because parsing stops at
				// index 2 of 3.
				if ((n != null) && (n.doubleValue() == n.intValue()) && getText().length() == pos.getIndex()) {
					return n;
				}
				return null;
			}
			@Override
			public String getIllegalReason() {
				String reason;
				Number n = getValidatedGroupingNumber();
				// Unparseable text gets the fixed integer message; otherwise the reason is the
				// widget's validation error, and both are prefixed with the key's short
				// description.
				if (n == null) {
					reason = "must be an integer";
				} else {
					reason = IntegerFieldWizardWidget.this.getValidationError(n.intValue());
				}
				return key.getShortDescription() + ' ' + reason;
			}
		};
		field.setColumns(8);
		field.getTextFieldComponent().setName(key.getUniqueKey());
		field.getTextFieldComponent().setToolTipText(StringTools.getTooltipText(getTextForTooltip((Key) key)));
		field.getTextFieldComponent().getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}
			private void update() {
				state.widgetChanged(IntegerFieldWizardWidget.this);
			}
		});
	}

	@Override
	public void addTo(WizardWidgetContainer wwc) {
		wwc.addLabeled(key.getShortDescription(), field, WizardWidgetContainer.Modifier.NORMAL);
	}

	@Override
	public void updateWidget() {
		Integer value = key.get();
		if (value == null) {
			field.getTextFieldComponent().setText("");
		} else {
			// Written with grouping separators in the default format locale, which is the form the
			// grouping parser above reads back.
			field.getTextFieldComponent().setText(String.format("%,d", value));
		}
		field.setEnabled(state.isEnabled());
	}

	@Override
	public void updateParameters(WizardErrorHandler errorHandler) {
		// For invalid text the key keeps its earlier value, and the error is posted only while the
		// wizard state is enabled.
		if (field.canValidate()) {
			key.put(field.getValue());
		} else {
			if (state.isEnabled()) {
				errorHandler.put(InputError.createIllegalInputError(field.getIllegalReason(), new Component[] {field.getTextFieldComponent()}));
			}
		}
	}

	ClcIntegerInputField getField() {
		return field;
	}

	JTextField getTextField() {
		return field.getTextFieldComponent();
	}
}

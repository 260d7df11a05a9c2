/*
 * Wizard widget that edits a Double-valued key through a validating numeric text field. A number
 * counts as valid only if it parses and the widget's getValidationError returns null for it. Every
 * text edit notifies the wizard state. updateWidget copies the key's value into the field, and
 * updateParameters writes the field's value back to the key or reports an input error.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcDoubleInputField;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class DoubleFieldWizardWidget extends AbstractKeyWizardWidget<Double, Key<Double>> {

  private final ClcDoubleInputField field;

  public DoubleFieldWizardWidget(final WizardState state, final Key<Double> key) {
    super(state, key);

    this.field = new ClcDoubleInputField() {

      private static final long serialVersionUID = 1L;

      @Override
      protected Number getValidatedNumber() {
        final Number n = super.getValidatedNumber();
        if (n == null) {
          return null;
        }

        final String error = DoubleFieldWizardWidget.this.getValidationError(n.doubleValue());
        return (error == null) ? n : null;
      }

      @Override
      public String getIllegalReason() {
        final String reason;

        final Number n = super.getValidatedNumber();
        if (n == null) {
          reason = "must be a number";
        } else {
          reason = DoubleFieldWizardWidget.this.getValidationError(n.doubleValue());
        }

        return key.getShortDescription() + " " + reason;
      }

    };
    this.field.setColumns(5);
    this.field.getTextFieldComponent().setName(key.getUniqueKey());
    this.field.getTextFieldComponent().setToolTipText(StringTools.getTooltipText(getTextForTooltip(key)));

    // Any change to the text, deletions included, reports this widget as changed to the wizard
    // state.
    this.field.getTextFieldComponent().getDocument().addDocumentListener(new DocumentListener() {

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
        state.widgetChanged(DoubleFieldWizardWidget.this);
      }
    });

  }

  @Override
  public void addTo(WizardWidgetContainer wwc) {
    wwc.addLabeled(key.getShortDescription(), field, WizardWidgetContainer.Modifier.NORMAL);
  }

  @Override
  public void updateWidget() {
    final Double value = key.get();

    // A null key value clears the text instead of showing a number.
    if (value == null) {
      field.getTextFieldComponent().setText("");
    } else {
      field.setValue(value);
    }
    field.setEnabled(state.isEnabled());
  }

  @Override
  public void updateParameters(final WizardErrorHandler errorHandler) {
    if (field.canValidate()) {
      key.put(field.getValue());
    } else if (state.isEnabled()) {
      errorHandler.put(InputError.createIllegalInputError(field.getIllegalReason(), new Component[] { field.getTextFieldComponent() }));
    }
  }

  ClcDoubleInputField getField() {
    return field;
  }

  JTextField getTextField() {
    return field.getTextFieldComponent();
  }

}

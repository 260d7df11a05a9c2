/*
 * Edits an IntegerKey in an integer input field, accepting only whole numbers that fit an int and
 * pass the key's own validation. Text is parsed with the default locale's number format, with
 * grouping separators allowed, and updateWidget shows the key's value with grouping so it parses
 * back. Each edit notifies the wizard state. updateParameters stores the field's value when it
 * validates, and otherwise reports the illegal reason, but only while the wizard is enabled.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcIntegerInputField;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Wizard widget for {@link com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey IntegerKey} parameters using
 * a {@link ClcIntegerInputField ClcIntegerInputField} as its input component.
 * Requires the input to be on integer format.
 */
final class IntegerWidget2 extends KeyWidget<Integer, IntegerKey>
{
    // === Fields ==================================================================================

    private final ClcIntegerInputField integerField;

    // === Constructors ============================================================================

    /**
     * Creates a widget for the specified key in the specified state.
     * @param state The wizard state to create the widget for.
     * @param key The key to create a widget for.
     */
    public IntegerWidget2(WizardState state, IntegerKey key)
    {
        super(state, key);

        this.integerField = new ClcIntegerInputField()
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected Number getValidatedNumber()
            {
                // A number is returned only if the text parses as an integer and the key's
                // validationMessage is null; otherwise null marks the input invalid.
                Number number = parseTypedNumber();
                if (number == null)
                {
                    return null;
                }

                if (validationMessage(number.intValue()) == null)
                {
                    return number;
                }

                return null;
            }

            private Number parseTypedNumber()
            {
                // Grouping is allowed so text shown by updateWidget, for example 1,234 in a locale
                // using comma grouping, parses back.
                NumberFormat format = NumberFormat.getInstance();
                format.setGroupingUsed(true);
                // ParsePosition records how much of the text was consumed, so trailing characters
                // can be detected.
                ParsePosition pos = new ParsePosition(0);
                Number number = format.parse(getText().toUpperCase(), pos);
                if (number == null)
                {
                    return null;
                }
                // Rejects fractions, values outside int range and trailing text: 12.5 gives 12.5
                // against an int value of 12, 3000000000 does not equal its int value, and 12abc
                // stops at index 2 of 5.
                if ((number.doubleValue() != number.intValue()) || (getText().length() != pos.getIndex()))
                {
                    return null;
                }

                return number;
            }

            @Override
            public String getIllegalReason()
            {
                String reason;
                Number number = parseTypedNumber();
                if (number == null)
                {
                    // Unparsable text gets a fixed reason; otherwise the key's own message is
                    // used, and both are prefixed by the short description.
                    reason = "must be an integer";
                }
                else
                {
                    reason = validationMessage(number.intValue());
                }

                return key.getShortDescription() + " " + reason;
            }
        };

        this.integerField.setColumns(8);
        this.integerField.getTextFieldComponent().setName(key.getUniqueKey());
        this.integerField.getTextFieldComponent().setToolTipText(StringTools.getTooltipText(key.getLongDescription()));
        this.integerField.getTextFieldComponent().getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                notifyChanged();
            }

            public void removeUpdate(DocumentEvent e)
            {
                notifyChanged();
            }

            public void changedUpdate(DocumentEvent e)
            {
                notifyChanged();
            }

            private void notifyChanged()
            {
                state.widgetChanged(IntegerWidget2.this);
            }
        });
    }

    // === super methods ===========================================================================

    @Override
    public void addTo(WizardWidgetContainer container)
    {
        container.addLabeled(this.key.getShortDescription(), this.integerField, WizardWidgetContainer.Modifier.NORMAL);
    }

    @Override
    public void updateWidget()
    {
        Integer value = this.key.get();

        if (value == null)
        {
            this.integerField.getTextFieldComponent().setText("");
        }
        else
        {
            // Shown with grouping separators in the default locale, for example 1234567 as
            // 1,234,567, which parseTypedNumber accepts back.
            this.integerField.getTextFieldComponent().setText(String.format("%,d", value));
        }
        this.integerField.setEnabled(this.state.isEnabled());
    }

    @Override
    public void updateParameters(WizardErrorHandler handler)
    {
        if (this.integerField.canValidate())
        {
            // The key changes only when the field validates.
            key.put(this.integerField.getValue());
        }
        else
        {
            // Invalid input is reported only while enabled; when disabled the key is left as it
            // was.
            if (this.state.isEnabled())
            {
                handler.put(InputError.createIllegalInputError(this.integerField.getIllegalReason(),
                        new Component[]{this.integerField.getTextFieldComponent()}));
            }
        }
    }
}

/*
 * Text field editor for text, hyperlink and decimal attributes that checks the entered text with
 * the attribute's own validate before returning it.
 */
package com.zalvevio.api.clc.util.tabular.custattr;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.clc.base.custattr.CustomAttributeEditingTools;
import com.zalvevio.api.clc.util.tabular.EditDataAction;

import javax.swing.JTextField;

public class EditValidationTextField extends JTextField implements EditDataAction.ValueComponent
{
    private static final long serialVersionUID = 6565837013828640799L;

    private CustomAttribute att;

    /**
     * Twenty columns sets the preferred width; a hyperlink field starts out filled with the
     * default preamble from CustomAttributeEditingTools.
     */
    public EditValidationTextField(CustomAttribute att)
    {
        super();
        this.att = att;
        setColumns(20);
        if (att.getAttributeType().equals("Hyper Link"))
        {
            setText(CustomAttributeEditingTools.getDefaultHyperlinkPreamble());
        }
    }

    /**
     * Decimal text is parsed as a float and re-encoded, so "2.5" becomes
     * getCustomAttributeValueFromDecimal(2.5f); other types return the text unchanged. Text that
     * fails validation raises ValidationException with the message from
     * CustomAttributeEditingTools.
     */
    @Override
    public String getValueToSet() throws EditDataAction.ValidationException
    {
        String text = getText();
        if (att.validate(text))
        {
            if (att.getAttributeType().equals("Bounded decimal number")
                    || att.getAttributeType().equals("Decimal number"))
            {
                float f = Float.parseFloat(text);
                return CustomAttributeEditingTools.getCustomAttributeValueFromDecimal(f);
            }
            else
            {
                return text;
            }
        }
        else
        {
            String msg = CustomAttributeEditingTools.getValidationFailureMessage(att, text);
            throw new EditDataAction.ValidationException(msg);
        }
    }

    /**
     * Replaces the whole text, including any hyperlink preamble set at construction.
     */
    @Override
    public void setCurrentValue(String value)
    {
        setText(value);
    }
}

/*
 * Spinner editor for whole-number attributes, bounded by the attribute's minimum and maximum and
 * stepping by one.
 */
package com.zalvevio.api.clc.util.tabular.custattr;

import com.zalvevio.api.base.attribute_custom.CustomNumberAttribute;
import com.zalvevio.api.clc.base.custattr.CustomAttributeEditingTools;
import com.zalvevio.api.clc.util.tabular.EditDataAction;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

public class EditIntegerField extends JSpinner implements EditDataAction.ValueComponent
{
    private static final long serialVersionUID = -7807280028575686087L;

    public EditIntegerField(CustomNumberAttribute att)
    {
        super();
        int minimumValue = att.getMinimumValue().intValue();
        int maximumValue = att.getMaximumValue().intValue();
        // Starts at the midpoint of the range using integer division, so minimum 1 and maximum 10
        // gives 5, until setCurrentValue replaces it.
        int value = (maximumValue + minimumValue) / 2;

        SpinnerModel model = new SpinnerNumberModel(value, minimumValue, maximumValue, 1);
        setModel(model);
    }

    @Override
    public String getValueToSet()
    {
        // super.getValue reads the spinner model's current value, which SpinnerNumberModel holds
        // as a Number.
        Number spinnerValue = (Number) super.getValue();
        return CustomAttributeEditingTools.getCustomAttributeValueFromInteger(spinnerValue.intValue());
    }

    /**
     * Leaves the spinner at its previous value when the conversion returns null.
     */
    @Override
    public void setCurrentValue(String value)
    {
        Integer integer = CustomAttributeEditingTools.tryGetIntegerFromCustomAttributeValue(value);
        if (integer != null)
        {
            setValue(integer);
        }
    }


}

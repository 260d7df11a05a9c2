/*
 * Check box editor for Checkbox attributes. It converts between its selected state and the custom
 * attribute string form in both directions through CustomAttributeEditingTools.
 */
package com.zalvevio.api.clc.util.tabular.custattr;

import com.zalvevio.api.clc.base.custattr.CustomAttributeEditingTools;
import com.zalvevio.api.clc.util.tabular.EditDataAction;

import javax.swing.JCheckBox;

public class EditBooleanField extends JCheckBox implements EditDataAction.ValueComponent
{
    private static final long serialVersionUID = 8726832157250550414L;

    @Override
    public String getValueToSet()
    {
        return CustomAttributeEditingTools.getCustomAttributeValueFromBoolean(isSelected());
    }

    @Override
    public void setCurrentValue(String value)
    {
        setSelected(CustomAttributeEditingTools.getBooleanFromCustomAttributeValue(value));
    }

}

/*
 * Combo box editor for List attributes whose choices are the enum attribute's valid values, in the
 * order the attribute returns them.
 */
package com.zalvevio.api.clc.util.tabular.custattr;

import com.zalvevio.api.base.attribute_custom.CustomEnumAttribute;
import com.zalvevio.api.clc.util.tabular.EditDataAction;

import java.io.Serializable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class EditEnumField extends JComboBox<Serializable> implements EditDataAction.ValueComponent
{
    private static final long serialVersionUID = -3333668289408107255L;

    public EditEnumField(CustomEnumAttribute att)
    {
        super();
        DefaultComboBoxModel<Serializable> model = new DefaultComboBoxModel<>();
        String[] vals = att.getValidValues();
        for (int i = 0; i < vals.length; i++)
        {
            model.addElement(vals[i]);
        }

        setModel(model);
    }

    /**
     * The cast holds because only the attribute's String values are added. DefaultComboBoxModel
     * selects the first value added, so this returns null only when there are no valid values.
     */
    @Override
    public String getValueToSet()
    {
        return (String) getSelectedItem();
    }

    /**
     * A value that is not among the choices is ignored by the non-editable combo box, which keeps
     * its previous selection.
     */
    @Override
    public void setCurrentValue(String value)
    {
        setSelectedItem(value);
    }

}

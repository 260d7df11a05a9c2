package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.attribute_custom.CustomEnumAttribute;

import java.io.Serializable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * 
 * A combobox to get the valueObject of a CustomEnumAttribute. Notice that the object should be
 * <code>Serializable</code>.
 * 
 * 
 */
public class EditEnumField extends JComboBox<Serializable> implements EditDataAction.ValueComponent {

	private static final long serialVersionUID = -3333668289408107255L;

	/**
	 * Initialize with an enum attribute
	 * 
	 * @param attr
	 *            CustomEnumAttribute to edit
	 */
	public EditEnumField(CustomEnumAttribute attr) {
		// Offers exactly the attribute's valid values, in their order. The first one added becomes
		// selected, so getValue returns null only for an empty list.
		DefaultComboBoxModel<Serializable> model = new DefaultComboBoxModel<Serializable>();

		Serializable[] validValues = attr.getValidValues();
		for (int i = 0; i < validValues.length; i++) {
			model.addElement(validValues[i]);
		}
		setModel(model);
	}

	@Override
	public Object getValue() {
		return getSelectedItem();
	}
}

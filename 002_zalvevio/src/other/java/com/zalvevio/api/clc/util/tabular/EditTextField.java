package com.zalvevio.api.clc.util.tabular;

import javax.swing.JTextField;

/**
 * 
 * A text field to get the valueObject of a CustomTextAttribute, CustomHyperlinkAttribute, CustomIntegerAttribute and
 * CustomFloatAttribute.
 * 
 * 
 */
public class EditTextField extends JTextField implements EditDataAction.ValueComponent {

	private static final long serialVersionUID = 6664203106590197550L;

	/**
	 * Initialize
	 */
	public EditTextField() {
		super();

		setColumns(20);
	}

	@Override
	public Object getValue() throws EditDataAction.ValidationException {

		// Returns the raw text unchecked, so it never actually throws ValidationException.
		return getText();

	}
}

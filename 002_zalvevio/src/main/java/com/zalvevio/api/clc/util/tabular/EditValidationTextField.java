/*
 * Text field whose value is its text, but only after the wrapped attribute's validate accepts it;
 * the two decimal attribute types get the text parsed to a Float, other types get the String, and
 * rejected text raises ValidationException. Hyperlink attributes start prefilled with a scheme
 * prefix.
 */
package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;

import javax.swing.JTextField;

/**
 * 
 * A text field to get the valueObject of a CustomTextAttribute, CustomHyperlinkAttribute, CustomIntegerAttribute and
 * CustomFloatAttribute.
 * 
 * 
 */
public class EditValidationTextField extends JTextField implements EditDataAction.ValueComponent {

	private static final long serialVersionUID = 6565837013828640799L;
	private CustomAttribute att;

	/**
	 * Initialize
	 */
	public EditValidationTextField(CustomAttribute att) {
		super();
		this.att = att;

		setColumns(20);
		if (att.getAttributeType().equals("Hyper Link")) {
			setText("http://");
		}
	}

	@Override
	public Object getValue() throws EditDataAction.ValidationException {

		String stringValue = getText();
		if (att.validate(stringValue)) {
			if (att.getAttributeType().equals("Bounded decimal number") || att.getAttributeType().equals("Decimal number")) {
				return Float.parseFloat(stringValue);
			}
			return stringValue;
		}

		// Rejected text is left in the field, and the message quotes it exactly as typed.
		throw new EditDataAction.ValidationException("Value " + stringValue + " does not validate");

	}
}

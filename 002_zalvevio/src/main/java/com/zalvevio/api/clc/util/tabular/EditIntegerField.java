package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.attribute_custom.CustomNumberAttribute;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * 
 * A field to get the valueObject of a CustomIntegerAttribute.
 * 
 * 
 */
public class EditIntegerField extends JSpinner implements EditDataAction.ValueComponent {

	private static final long serialVersionUID = -7807280028575686087L;

	/**
	 * Initialize with a bounded integer attribute
	 * 
	 * @param attr
	 *            CustomNumberAttribute to edit
	 */
	public EditIntegerField(CustomNumberAttribute attr) {
		// For a range of 1 to 10 the spinner starts at 1 + 9/2 = 5. Bounds are truncated to int
		// and the step is 1.
		super();
		// start at the middle of the allowed range
		setModel(new SpinnerNumberModel(attr.getMinimumValue().intValue()
				+ (attr.getMaximumValue().intValue() - attr.getMinimumValue().intValue()) / 2,
				attr.getMinimumValue().intValue(), attr.getMaximumValue().intValue(), 1));
	}

	@Override
	public Object getValue() {
		return super.getValue();
	}
}

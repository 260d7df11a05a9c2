package com.zalvevio.framework.components.filter;

import java.util.List;

import javax.swing.JComponent;

/**
 * Editor for a list of string values, shown through getComponent.
 */
public interface AttributeFieldComponent {

	String getValue();

	List<String> getValues();

	void setValues(List<String> values);

	void setValue(String string);

	/**
	 * @return a JComponent visual representation of the component, so it can be added to for example a
	 * JDialog.
	 */
	JComponent getComponent();

}

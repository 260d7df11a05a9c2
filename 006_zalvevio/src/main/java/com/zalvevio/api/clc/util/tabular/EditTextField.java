/*
 * Plain text field, 20 columns wide, used as an edit component; it returns its text unchanged and
 * never raises a validation error.
 */
package com.zalvevio.api.clc.util.tabular;

import javax.swing.JTextField;

public class EditTextField extends JTextField implements EditDataAction.ValueComponent {

    private static final long serialVersionUID = 6664203106590197550L;

    public EditTextField() {
        setColumns(20);
    }

    @Override
    public String getValueToSet() throws EditDataAction.ValidationException {
        String text = getText();
        return text;
    }

    @Override
    public void setCurrentValue(String value) {

        setText(value);

    }

}

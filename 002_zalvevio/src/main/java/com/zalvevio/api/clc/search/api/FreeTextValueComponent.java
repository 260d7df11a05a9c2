/*
 * Default criterion editor: a plain text field whose text is passed through unchanged as the
 * criterion value in both directions.
 */
package com.zalvevio.api.clc.search.api;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Default component for criterion values.
 */
public final class FreeTextValueComponent implements ValueComponent {

    private JTextField jTextField;

    public FreeTextValueComponent() {
        // 20 is the preferred width in columns; it does not limit the text length.
        jTextField = new JTextField(20);
    }

    @Override
    public JComponent getComponent() {
        return jTextField;
    }

    @Override
    public String getValue() {
        return jTextField.getText();
    }

    @Override
    public void setValue(String text) {
        jTextField.setText(text);
    }
}

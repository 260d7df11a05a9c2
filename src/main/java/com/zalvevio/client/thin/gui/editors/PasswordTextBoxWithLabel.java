package com.zalvevio.client.thin.gui.editors;

import com.google.gwt.user.client.ui.PasswordTextBox;

/**
 * A password box that shows its label as a placeholder and as its tooltip.
 */
public class PasswordTextBoxWithLabel extends PasswordTextBox {

    public PasswordTextBoxWithLabel(String label) {
        super();
        getElement().setAttribute("placeholder", label);
        setTitle(label);
    }
}

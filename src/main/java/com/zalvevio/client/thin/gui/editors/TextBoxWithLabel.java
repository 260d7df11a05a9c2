package com.zalvevio.client.thin.gui.editors;

import com.google.gwt.user.client.ui.TextBox;

/**
 * A text box that shows its label as a placeholder and as its tooltip.
 */
public class TextBoxWithLabel extends TextBox {

    public TextBoxWithLabel(String label) {
        super();
        getElement().setAttribute("placeholder", label);
        setTitle(label);
    }
}

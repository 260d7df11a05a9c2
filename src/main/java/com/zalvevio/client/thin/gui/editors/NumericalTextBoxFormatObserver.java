package com.zalvevio.client.thin.gui.editors;

/**
 * Told when the text of a {@link NumericalTextBox} is no number of its value type.
 */
public interface NumericalTextBoxFormatObserver {

    void update(NumericalTextBox.FORMAT_PROBLEM format_problem, String message);
}

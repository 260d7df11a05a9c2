package com.zalvevio.api.clc.gui.components;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Components based on {@link JLabel}, but with edit properties and features of
 * text components of various kinds.
 */
public class CopyableLabels {

    /**
     * Creates centered, single-line label component, based on JTextField.
     */
    public static JComponent createCopyableCenteredLabel(String contents) {
        // A read-only, borderless, transparent text field looks like a label, but its text can
        // still be selected and copied.
        JTextField textField = new JTextField(contents);
        textField.setEditable(false);
        textField.setOpaque(false); // transparent
        textField.setBorder(BorderFactory.createEmptyBorder());
        textField.setHorizontalAlignment(SwingConstants.CENTER);
        return textField;
    }

    /**
     * Creates common copyable multi-line label, based on JTextArea.
     * <p>
     * A multi-line label (although it can be single line).
     */
    public static JComponent createCopyableLabel(String contents) {
        JTextArea textArea = new JTextArea(contents);
        textArea.setEditable(false);
        textArea.setOpaque(false); // transparent
        // JTextArea's default font differs from a label's, so the font is taken from a fresh
        // JLabel to match real labels.
        textArea.setFont((new JLabel()).getFont());
        // Only newlines already in the text start a new line; long lines are never wrapped.
        textArea.setLineWrap(false);
        return textArea;
    }
}

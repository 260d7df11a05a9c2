package com.zalvevio.api.clc.gui.components;

import com.zalvevio.api.free.gui.components.HyperLinkTextArea;

import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class MultiLineLabels {


    /**
     * Creates a label component which wraps and matches the look of Swing
     * labels.
     * <p>
     * Supports multi-line text with word wrapping.
     */
    public static JTextArea create(String s) {
        JTextArea textArea = new JTextArea(s);
        textArea.setEditable(false);
        // Not focusable, so tab traversal skips it as it would a label.
        textArea.setFocusable(false);
        textArea.setLineWrap(true);
        // The label background and panel font make the read-only area blend in with the
        // surrounding labels.
        textArea.setBackground(UIManager.getColor("Label.background"));
        textArea.setFont(UIManager.getFont("Panel.font"));
        // Wraps at word boundaries rather than in the middle of a word.
        textArea.setWrapStyleWord(true);
        return textArea;
    }

    /**
     * Creates a text-area with html as content.
     */
    public static HyperLinkTextArea createHtmlText(String text) {
        HyperLinkTextArea htmlText = new HyperLinkTextArea();
        // Makes the HTML render with the component's own font and colours instead of the HTML
        // defaults.
        htmlText.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        htmlText.setOpaque(false);
        htmlText.setText(text);
        return htmlText;
    }

}

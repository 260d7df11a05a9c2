/*
 * A text field that shows a hint as its real content while empty and unfocused. A shared
 * HintFocusListener tracks whether the hint is showing. It clears the hint on focus gain and puts
 * it back on focus loss when the field is empty. getText reports an empty string while the hint
 * shows. setText updates the flag, and blank text is ignored while the hint is displayed.
 */
package com.zalvevio.api.free.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

public class JTextFieldHints extends JTextField {

    private static final long serialVersionUID = 1L;

    private HintFocusListener hintFocusListener;
    private String hint;

    public static final String SEARCH_HINT = "<enter search term>";

    public JTextFieldHints(String hint) {
        super(hint);
        this.hint = hint;
        this.hintFocusListener = new HintFocusListener(this,  hint);
        // Registered through super so the field owns this one listener from construction on.
        super.addFocusListener(hintFocusListener);
    }

    /**
     * Writes text without the setText override, so the hint flag is left to the caller.
     */
    private void directSetText(String text) {
        super.setText(text);
    }

    public static JTextFieldHints searchField() {
        return new JTextFieldHints(SEARCH_HINT);
    }

    public void setText(String text) {
        // The listener is null while the JTextField constructor runs and sets the initial text, so
        // that call goes straight through.
        if (this.hintFocusListener != null) {
            // Text must not be null. Any non-blank text other than the hint turns the hint off;
            // setting the hint string itself leaves the flag unchanged.
            if (!text.equals(this.hint) && !text.isBlank()) {
                this.hintFocusListener.showingHint = false;
            }
            // Blank text while the hint shows is dropped, so setText("") keeps the hint visible
            // instead of emptying the field.
            if (this.hintFocusListener.isShowingHint() && text.isBlank()) {
                return;
            }
        }
        super.setText(text);
    }

    public String getText() {
        return this.hintFocusListener.isShowingHint() ? "" : super.getText();
    }

    public static class HintFocusListener implements FocusListener {

        private final JTextFieldHints instance;
        private boolean showingHint;
        private final String hint;

        public HintFocusListener(JTextFieldHints instance, String hint) {
            this.hint = hint;
            this.instance = instance;
            this.showingHint = true;
        }

        public boolean isShowingHint() {
            return this.showingHint;
        };

        @Override
        public void focusGained(FocusEvent e) {
            // getText returns "" while the hint shows, so this clears the displayed hint on focus
            // gain.
            if (this.instance.getText().isEmpty()) {
                this.instance.directSetText("");
                this.showingHint = false;
            }
        }
        @Override
        public void focusLost(FocusEvent e) {
            // On leaving an empty field, the hint text is written back and flagged.
            if (this.instance.getText().isEmpty()) {
            	this.instance.directSetText(hint);
                this.showingHint = true;
            }
        };

    }

}

package com.zalvevio.api.clc.gui.components;

import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class WarningLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    public static final Icon WARNING_ICON = new DefaultClcIcon("messages/alert_or_warning_1");
    public static final Icon INFO_ICON = new DefaultClcIcon("messages/info");
    public static final Icon EMPTY_ICON = EmptyIcon.getInstance();

    private static final String NO_WARNING_CONTENTS = "<html></html>";

    private final boolean hideIfCleared;
    private final boolean messageInTooltip;

    private WarningLabel(boolean hideIfCleared, boolean messageInTooltip) {
        // Starts in the cleared state with the empty icon, the same state clear() produces.
        super(NO_WARNING_CONTENTS, EMPTY_ICON, SwingConstants.LEADING);
        this.hideIfCleared = hideIfCleared;
        this.messageInTooltip = messageInTooltip;
        if (hideIfCleared) {
            setVisible(false);
        }
    }

    /**
     * Clears the message, either hiding the label or showing an empty icon and text.
     */
    public WarningLabel clear() {
        if (hideIfCleared) {
            setVisible(false);
        } else {
        	// Stays visible with empty text and icon, so the label keeps its place in the layout.
        	setMessageAndIcon(NO_WARNING_CONTENTS, EMPTY_ICON);
        }
        return this;
    }

    public WarningLabel setMessage(String msg) {
        setMessageAndIcon(msg, WARNING_ICON);
        if (hideIfCleared) {
        	// Only setMessage and setInfoMessage show a hidden label; only clear() hides it.
        	setVisible(true);
        }
        return this;
    }

    /**
     * Sets the message, providing an info message icon, instead of a warning icon.
     */
    public WarningLabel setInfoMessage(String msg) {
        setMessageAndIcon(msg, INFO_ICON);
        if (hideIfCleared) {
        	setVisible(true);
        }
        return this;
    }

    private void setMessageAndIcon(String msg, Icon icon) {
        if (messageInTooltip) {
            // In tooltip mode the label text stays empty HTML, so only the icon is visible.
            setToolTipText(msg);
        } else {
            setText(msg);
        }
        setIcon(icon);
    }

    /**
     * Sets the message to the {@link WarningLabel} if the msg is not null, else clears
     * the {@link WarningLabel} field.
     *
     * @param msg Msg to be set.
     */
    public void setOrClearMessage(String msg) {
        // A null message clears the label instead of being set as text.
        if (msg != null) {
            setMessage(msg);
        } else {
            clear();
        }
    }

    public static Builder begin() { return new Builder(); }

    public static WarningLabel create() { return begin().finish(); }

    public static class Builder {
        private boolean hideIfCleared = false;
        private boolean messageInTooltip = false;
        
        /** Setting this makes the label initially invisible, and change between visible and invisible with 
         * use of {@link WarningLabel#clear()} and  {@link WarningLabel#setMessage(String)}.  */
        public Builder hideIfCleared() {
        	hideIfCleared = true;
        	return this;
        }

        /** Setting this shows the message in the tooltip instead of in the label text */
        public Builder messageInTooltip() {
            messageInTooltip = true;
            return this;
        }

        public WarningLabel finish() {
            return new WarningLabel(hideIfCleared, messageInTooltip);
        }
    }

}

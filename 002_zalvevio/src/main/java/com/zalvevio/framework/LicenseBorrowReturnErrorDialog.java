/*
 * Tells the user that returning a borrowed license failed and offers only an OK button. The
 * constructor maps the LMX error code to a plain-text title and message before init, and localInit
 * shows them as a bold label above a wrapped text area. showDialog makes the dialog visible, and
 * the "ok" command disposes it.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.xformation.lmx.LmxException;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.slf4j.Logger;

public class LicenseBorrowReturnErrorDialog extends AbstractTwoToneDialog {

    private static final long serialVersionUID = 4342990985692700886L;
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LicenseBorrowReturnErrorDialog");

    /**
     * Stay empty when the exception is not an LmxException, since buildMessages then sets nothing.
     */
    private String title = "";
    private String message = "";

    public LicenseBorrowReturnErrorDialog(Dialog parent, Exception e) {
        super(parent);
        this.buildMessages(e);
        init();
    }


    /**
     * Two codes get fixed wording; any other code gets a generic message that includes the code's
     * text.
     */
    private void buildMessages(Exception e) {
        if (e instanceof LmxException) {
            LmxException lx = (LmxException) e;
            // Logs the code at info level, whereas the borrow dialog logs at warn.
            logger.info(lx.getErrorCode().toString());

            switch (lx.getErrorCode()) {
            case LMX_BORROW_RETURN_ERROR:
                title = "Unable to return borrowed license";
                message = "Please make sure your computer is connected to the appropriate network and try again.";
                break;
            case LMX_NOT_BORROWED:
                title = "License not borrowed";
                message = "An attempt was made to return a license which was not borrowed.";
                break;
            default:
                title = "Unable to return borrowed license";
                // Concatenation uses the enum constant's string form, so the message names the
                // code.
                message = "An error occurred while attempting to return a license. Error code: " + lx.getErrorCode();
                break;
            }
        }
    }

    @Override
	protected String getTitleString() {
        return "Failed to return license";
    }

    @Override
	protected void localInit() {
        setTopPanelEnabled(true);
        setBottomPanelEnabled(true);
        this.setSize(375, 200);

        addRightButton("OK", "ok");

        Font font = new JLabel().getFont();

        JPanel mainPanel = getMainPanel();
        mainPanel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 30, 10, 30), 0, 0);

        JLabel messageLabel = new JLabel(title);
        messageLabel.setOpaque(false);
        messageLabel.setFont(CLCStyles.FONT_STRONG);
        mainPanel.add(messageLabel, gbc);

        // Moves the description to row 1 below the heading; weighty stays 0.0, so neither row
        // takes spare height.
        gbc.gridy++;
        gbc.insets = new Insets(0, 30, 5, 30);
        gbc.fill = GridBagConstraints.BOTH;
        // A non-editable, transparent JTextArea with word wrap shows plain text, so this message
        // needs no HTML and has no links.
        JTextArea descPane = new JTextArea();
        descPane.setOpaque(false);
        descPane.setFont(font);
        descPane.setAlignmentX(0);
        descPane.setLineWrap(true);
        descPane.setWrapStyleWord(true);
        descPane.setEditable(false);
        descPane.setText(message);
        mainPanel.add(descPane, gbc);
    }

    public void showDialog() {
        this.setVisible(true);
    }

    /**
     * Only "ok" is handled; any other command leaves the dialog open.
     */
    @Override
	public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("ok")) {
            dispose();
        }
    }
}

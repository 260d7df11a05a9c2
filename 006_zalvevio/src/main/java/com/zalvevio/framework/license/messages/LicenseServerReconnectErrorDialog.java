/*
 * Shows a small dialog after a failed reconnect to the license manager, with a headline, a message
 * and an OK button. The constructor converts the exception into headline and message text before
 * init builds the layout. Four LmxException error codes get their own wording, and any other code
 * gets generic wording that includes the code. For an exception that is not an LmxException, both
 * texts stay empty. OK disposes the dialog.
 */
package com.zalvevio.framework.license.messages;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.xformation.lmx.LmxException;

import java.awt.Component;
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

/**
 * A dialog that is displayed when the workbench fails to reconnect to the license manager
 * 
 */
public class LicenseServerReconnectErrorDialog extends AbstractTwoToneDialog {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LicenseServerReconnectErrorDialog");
    private static final long serialVersionUID = 4342990985692700886L;
    /**
     * Empty defaults that remain when the exception is not an LmxException, including a null
     * exception, for which instanceof is false.
     */
    private String headline = "";
    private String message = "";

    public LicenseServerReconnectErrorDialog(Dialog owner, Exception e) {
    	super(owner);
        // The text must be ready before init() so that the labels created during setup show it.
        setupMessage(e);
        init();
    }

    private void setupMessage(Exception e) {
        if (e instanceof LmxException) {
            LmxException lmxE = (LmxException) e;
            // Every LmxException's error code is logged at warn level before it is mapped to text.
            LOGGER.warn(lmxE.getErrorCode().toString());

            switch (lmxE.getErrorCode()) {
            case LMX_NO_NETWORK_HOST:
                headline = "Unable to reconnect to the license manager";
                message = "The server could not be contacted. Please make sure your computer is connected to the appropriate network and try again.";
                break;
            case LMX_NOT_ENOUGH_LICENSES:
                headline = "No more licenses available on the server";
                message = "Please wait for a license to become available and try again.";
                break;
            case LMX_NETWORK_DENY:
                headline = "License request rejected";
                message = "The license manager rejected your request for a license.";
                break;
            case LMX_FEATURE_NOT_FOUND:
                headline = "No suitable license found";
                message = "The license manager no longer has a license for this product.";
                break;

            // Codes without their own case reuse the connection headline, and the message ends
            // with the code, so an unexpected failure can still be identified.
            default:
                headline = "Unable to reconnect to the license manager";
                message = "An error occurred while attempting to restablish the connection to the license manager. Error code: " + lmxE.getErrorCode();
                break;

            }
        }

    }

    @Override
    protected String getTitleString() {
        return "Connection Error";
    }

    @Override
    protected void localInit() {
        setTopPanelEnabled(true);
        setBottomPanelEnabled(true);
        setSize(375, 200);

        addRightButton("OK", "ok");

        Font defaultFont = (new JLabel()).getFont();

        JPanel mainPanel = getMainPanel();

        mainPanel.setLayout(new GridBagLayout());

        // The headline row takes the full width, is anchored top left and has a 30-pixel margin on
        // each side.
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 30, 10, 30), 0, 0);

        JLabel headlineLabel = new JLabel(headline);
        headlineLabel.setOpaque(false);
        headlineLabel.setFont(CLCStyles.FONT_STRONG);
        mainPanel.add(headlineLabel, c);

        c.gridy++;

        // The description row below fills both directions, so the wrapped message uses the space
        // left in the panel.
        c.insets = new Insets(0, 30, 5, 30);
        c.fill = GridBagConstraints.BOTH;
        JTextArea errorDesc = new JTextArea();
        errorDesc.setOpaque(false);
        errorDesc.setFont(defaultFont);
        errorDesc.setAlignmentX(Component.LEFT_ALIGNMENT);
        errorDesc.setLineWrap(true);
        errorDesc.setWrapStyleWord(true);
        errorDesc.setEditable(false);
        errorDesc.setText(message);

        mainPanel.add(errorDesc, c);

    }

    /**
     * Unlike the core count dialog, this one returns no result; the only choice is to close it.
     */
    public void showDialog() {
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the "ok" command closes the dialog; other commands are ignored.
        if (e.getActionCommand().equals("ok")) {
            dispose();
        }

    }

}

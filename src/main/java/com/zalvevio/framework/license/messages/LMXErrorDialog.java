/*
 * Shows a modal message about a failed license checkout and reports which of three buttons the
 * user pressed. The constructor logs the exception's error code and turns it into a headline and a
 * message, naming either the plugin's license feature or the program. localInit lays these texts
 * out above the Enter New License, Retry and Cancel buttons. Because the dialog is modal,
 * showDialog waits in setVisible until actionPerformed stores the choice and disposes the window.
 */
package com.zalvevio.framework.license.messages;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.xformation.lmx.LmxException;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.slf4j.Logger;

/**
 * A dialog that tells why a license could not be checked out, and lets the user choose what to do
 * next. showDialog returns NEW_LICENSE (0) to enter a new license, RETRY (1) to try the checkout
 * again, or CANCEL (2) to give up.
 */
public class LMXErrorDialog extends AbstractTwoToneDialog {

    public static final int NEW_LICENSE = 0;
    public static final int RETRY = 1;
    public static final int CANCEL = 2;

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LMXErrorDialog");
    private static final long serialVersionUID = 1L;

    /**
     * Filled by setupMessage during construction and copied into the labels by localInit.
     */
    private String headline = "";
    private String message = "";
    /**
     * The default, CANCEL, is what showDialog returns if no button handler has run.
     */
    private int result = CANCEL;

    public LMXErrorDialog(Window owner, LmxCenter lmxCenter, LmxException e) {
        // Without a plugin, the messages speak of "the program" rather than a license feature.
        this(owner, lmxCenter, e, null);
    }

    public LMXErrorDialog(Window owner, LmxCenter lmxCenter, LmxException e, LicensablePlugin plugin) {
        super(owner);
        setModal(true);
        // Fills headline and message before init() is called, because localInit reads them into
        // its labels.
        setupMessage(lmxCenter, e, plugin);
        init();
    }

    private void setupMessage(LmxCenter lmxCenter, LmxException e, LicensablePlugin plugin) {
        // Every failure is logged with its code and text, whichever branch below is taken.
        LOGGER.warn(e.getErrorCode() + ": " + e.getErrorStr());
        // A plugin gives its license feature name; a null plugin gives "the program".
        String subject = plugin == null ? "the program" : plugin.getLicenseFeatureName();
        switch (e.getErrorCode()) {
        case LMX_FEATURE_NOT_FOUND:
            headline = "No suitable license found";
            message = "No license for " + subject + " was found.";
            break;
        case LMX_TOO_LATE_DATE:
            headline = "The license has expired";
            message = "The license for " + subject + " has expired.";
            break;
        case LMX_BAD_VERSION:
            headline = "The license does not cover this version";
            message = "The license for " + subject + " is for another version.";
            break;
        case LMX_BAD_HOSTID:
            headline = "The license is for another computer";
            message = "The license for " + subject + " does not match the host ID of this computer ("
                    + (lmxCenter == null ? "unknown" : lmxCenter.getHostId()) + ").";
            break;
        // The clock, capacity and network cases below do not name the subject.
        case LMX_BAD_SYSTEMCLOCK:
            headline = "The system clock is not valid";
            message = "The license could not be checked because the system clock has been set back.";
            break;
        case LMX_NOT_ENOUGH_LICENSES:
            headline = "No more licenses available on the server";
            message = "Please wait for a license to become available and try again.";
            break;
        case LMX_NO_NETWORK_HOST:
            headline = "Unable to contact the license manager";
            message = "The server could not be contacted. Please make sure your computer is connected to the appropriate network and try again.";
            break;
        case LMX_NETWORK_DENY:
            headline = "License request rejected";
            message = "The license manager rejected your request for a license.";
            break;
        // Any code not listed gets a generic text that includes the code itself, so such errors
        // can still be told apart.
        default:
            headline = "No license could be obtained";
            message = "An error occurred while checking the license for " + subject + ". Error code: " + e.getErrorCode();
            break;
        }
    }

    @Override
    protected String getTitleString() {
        return "License Error";
    }

    @Override
    protected void localInit() {
        setTopPanelEnabled(true);
        setBottomPanelEnabled(true);
        setSize(450, 220);

        // The action commands "new", "retry" and "cancel" given here are the ones matched in
        // actionPerformed.
        addLeftButton("Enter New License...", "new");
        addRightButton("Retry", "retry");
        addRightButton("Cancel", "cancel");

        JPanel mainPanel = getMainPanel();
        mainPanel.setLayout(new GridBagLayout());
        // Headline row: column 0, full width, with 30-pixel side margins shared with the message
        // row below.
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 30, 10, 30), 0, 0);

        JLabel headlineLabel = new JLabel(headline);
        headlineLabel.setOpaque(false);
        headlineLabel.setFont(CLCStyles.FONT_STRONG);
        mainPanel.add(headlineLabel, c);

        c.gridy++;
        c.insets = new Insets(0, 30, 5, 30);
        // Unlike the headline row, the message area fills its cell in both directions.
        c.fill = GridBagConstraints.BOTH;
        JTextArea errorDesc = createJTextArea();
        errorDesc.setAlignmentX(Component.LEFT_ALIGNMENT);
        errorDesc.setText(message);
        mainPanel.add(errorDesc, c);
    }

    /**
     * Shows the dialog and waits for the user's choice.
     *
     * @return NEW_LICENSE, RETRY or CANCEL; closing the window counts as CANCEL
     */
    public int showDialog() {
        // Modal, so this waits until actionPerformed disposes the dialog or the window is closed,
        // then returns the stored choice.
        setVisible(true);
        return result;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if ("new".equals(command)) {
            result = NEW_LICENSE;
        } else if ("retry".equals(command)) {
            result = RETRY;
        } else {
            result = CANCEL;
        }
        // Disposing ends the modal wait in showDialog.
        dispose();
    }
}

/*
 * Shows a dialog when the connection to the license manager is lost, with Reconnect and Quit
 * buttons. Reconnect asks the LmxCenter given to the constructor for its lost features and
 * rechecks out each one. The dialog is hidden after all of them succeed, while an LmxException
 * brings up a reconnect error dialog. Quit disposes the dialog and exits the workbench through
 * WorkbenchManager.
 */
package com.zalvevio.framework.license;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.license.LicenseFeature;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.framework.license.messages.LicenseServerReconnectErrorDialog;
import com.xformation.lmx.LmxException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.slf4j.Logger;

/**
 * Dialog that is shown to users whenever connection to the license manager is lost.
 */


public class NewLicenseConnectionLostDialog extends AbstractTwoToneDialog {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "NewLicenseConnectionLostDialog");
    private static final long serialVersionUID = 4739761192603549223L;

    /**
     * Supplied by the caller; used for getLostFeatures and recheckoutFeature in actionPerformed.
     */
    private final LmxCenter center;
    private JLabel status;
    private JButton reconnectButton;


    public NewLicenseConnectionLostDialog(final Frame owner, final LmxCenter center) {
        super(owner);
        this.center = center;
        init();
    }


    @Override
    protected String getTitleString() {
        return "License Manager Problem";
    } // dialog title


    @Override
    protected void localInit() {
        setTopPanelEnabled(true);
        setBottomPanelEnabled(true);
        setSize(510, 350);

        // The button is created here rather than through addRightButton so it can be stored in a
        // field; its "reconnect" command is handled in actionPerformed.
        reconnectButton = new JButton("Reconnect");
        reconnectButton.setActionCommand("reconnect");
        reconnectButton.addActionListener(this);
        addRightComponent(reconnectButton);

        addRightButton("Quit", "quit");

        final JLabel pic = new JLabel(IconLoader.loadIcon("licenseserver_top.png"));
        getTopPanel().add(pic, BorderLayout.WEST);

        final Font defaultFont = new JLabel().getFont();

        final JPanel mainPanel = getMainPanel();
        mainPanel.setLayout(new GridBagLayout());


        // Row 0; each later component raises gridy by one, so the rows are 0 to 3.
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 30, 2, 30), 0, 0);
        final JTextArea errorText = new JTextArea("The connection to the license manager has been lost.");
        errorText.setOpaque(false);
        errorText.setFont(defaultFont.deriveFont(Font.BOLD));
        errorText.setAlignmentX(Component.LEFT_ALIGNMENT);
        errorText.setLineWrap(true);
        errorText.setWrapStyleWord(true);
        errorText.setEditable(false);
        mainPanel.add(errorText, c);

        c.insets = new Insets(10, 30, 5, 30);
        c.gridy += 1;
        final JTextArea errorDesc = new JTextArea("Clicking the Reconnect button below will attempt to reestablish a connection. If a connection cannot be established please click Quit to exit the workbench. You will of course be allowed to save your data.");
        errorDesc.setOpaque(false);
        errorDesc.setAlignmentX(Component.LEFT_ALIGNMENT);
        errorDesc.setLineWrap(true);
        errorDesc.setWrapStyleWord(true);
        errorDesc.setEditable(false);
        errorDesc.setFont(defaultFont);
        mainPanel.add(errorDesc, c);

        c.insets = new Insets(10, 30, 5, 30);
        c.gridy += 1;
        final JTextArea errorDesc2 = new JTextArea("If the problems persists, please contact your local license manager administrator.");
        errorDesc2.setOpaque(false);
        errorDesc2.setAlignmentX(Component.LEFT_ALIGNMENT);
        errorDesc2.setLineWrap(true);
        errorDesc2.setWrapStyleWord(true);
        errorDesc2.setEditable(false);
        errorDesc2.setFont(defaultFont);
        mainPanel.add(errorDesc2, c);

        c.insets = new Insets(10, 30, 5, 30);
        c.gridy += 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        // Empty, centred red label in row 3.
        status = new JLabel("", SwingConstants.CENTER);
        status.setOpaque(false);
        status.setForeground(Color.red);
        status.setFont(defaultFont);
        mainPanel.add(status, c);

    }

    /**
     * Shows dialog
     */
    public void showDialog() {
        LOGGER.info("Showing dialog");
        // Calls setVisible(true) only when the dialog is not already showing, so repeated calls
        // while it is open do not show it again.
        if (!isVisible()) {
            setVisible(true);

        }
        LOGGER.info("...done");
    }


    @Override
    public void actionPerformed(final ActionEvent e) {
        if (e.getActionCommand().equals("quit")) {
            // Disposed before exit, the reverse of the order in LicenseProblemDialog.
            dispose();
            exit();
        } else if (e.getActionCommand().equals("reconnect")) {
            try {
                // Any failing recheckout throws out of the loop, so the remaining lost features
                // are not tried on that click and the dialog stays visible.
                final Iterator<LicenseFeature> lostFeatures = center.getLostFeatures().iterator();
                while (lostFeatures.hasNext()) {
                    final LicenseFeature f = lostFeatures.next();
                    /*
                     *   DO NOT CHECK AGAIN HERE! Only recheckout.
                     */

                    center.recheckoutFeature(f);
                }
                // The dialog is hidden, not disposed, so the same instance can be shown again
                // through showDialog.
                this.setVisible(false);

            } catch (final LmxException ex) {
                // Only the error code is logged; the exception is then passed to the error dialog.
                LOGGER.error("Reconnect error: " + ex.getErrorCode());

                final LicenseServerReconnectErrorDialog dialog = new LicenseServerReconnectErrorDialog(this, ex);
                dialog.showDialog();
            } catch (final Exception ex) {
                // Other exceptions are only logged; the dialog stays open and the user is shown no
                // message.
                LOGGER.error("", ex);
            }

        }

    }

    /**
     * Exits whole application. NOTE: THIS IS ACTUALLY MORE EXIT THAN QUIT, SINCE THE USER MAY HAVE UNSAVED DATA AT THIS POINT!!!
     */
    private void exit() {
        // Same as LicenseProblemDialog.exit without restart: a launching workbench is shut down
        // directly, otherwise "exit_action" is fired with event id 1.
        final WorkbenchManager manager = WorkbenchManager.getSharedInstance();

        if (manager.isLaunching()) {
            WorkbenchManager.getSharedInstance().exitWorkbench(false);
        } else {
            manager.getActionManager().getAction("exit_action").actionPerformed(new ActionEvent(this, 1, ""));
        }
    }

}

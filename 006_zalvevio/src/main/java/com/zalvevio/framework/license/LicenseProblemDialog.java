/*
 * Shows a dialog telling the user that one or more license features have expired, offering a
 * recheckout button and a quit button. The constructor stores the feature set and fetches the
 * shared LmxCenter before calling init(), and localInit builds the header text from that set.
 * actionPerformed reacts to the "quit" and "fix" commands. "fix" works through each feature in
 * turn, retrying its recheckout for as long as the LMX error dialog or the license wizard asks for
 * another attempt. "quit" leaves through WorkbenchManager.
 */
package com.zalvevio.framework.license;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.license.LicenseFeature;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.framework.license.dialogs.LicenseStatusDialog;
import com.zalvevio.framework.license.messages.LMXErrorDialog;
import com.zalvevio.framework.license.wizard.LicenseWizardDialog;
import com.zalvevio.framework.license.wizard.LicenseWizardFactory;
import com.xformation.lmx.LmxException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.slf4j.Logger;

/**
 * Dialog that is shown to users whenever a licence has expired.
 */
public class LicenseProblemDialog extends AbstractTwoToneDialog {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LicenseProblemDialog");
    private static final long serialVersionUID = 2270707895850997168L;
    /**
     * Stays null if LmxCenter.getInstance() throws in the constructor; that failure is only
     * logged.
     */
    private LmxCenter lmxCenter;
    private final boolean retry = false;
    /**
     * Features to report and recheck out; localInit rejects an empty set with
     * IllegalArgumentException.
     */
    private final Set<LicenseFeature> problemLicenses;


    public LicenseProblemDialog(final Frame owner, final Set<LicenseFeature> problemLicenses) {
        super(owner);
        // Assigned before init() so the set is in place when the dialog is built.
        this.problemLicenses = problemLicenses;
        try {
            this.lmxCenter = LmxCenter.getInstance();
        } catch (final Exception e) {
            LOGGER.error("", e);
        }
        init();
    }


    @Override
    protected String getTitleString() {
        return "Expired licenses";
    }


    @Override
    protected void localInit() {
        setTopPanelEnabled(true);
        setBottomPanelEnabled(true);
        setSize(510, 340);

        // The command "quit" matches the first branch of actionPerformed.
        addRightButton("Quit Workbench", "quit");


        final JLabel pic = new JLabel(IconLoader.loadIcon("licenseserver_top.png"));
        getTopPanel().add(pic, BorderLayout.WEST);

        final Font defaultFont = new JLabel().getFont();

        final JPanel mainPanel = getMainPanel();
        mainPanel.setLayout(new GridBagLayout());

        // Column 0, row 0, x weight 0.5, horizontal fill and 30 px side insets; the same object is
        // changed and reused for rows 1 and 2.
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 30, 2, 30), 0, 0);
        final String headerText;
        // One feature named A gives "License for A has expired..."; features A and B give "...: A,
        // B" in the set's iteration order; zero features throw.
        if (problemLicenses.size() == 1) {
            final String licenseName = problemLicenses.iterator().next().getFeatureName();
            headerText = "License for " + licenseName + " has expired...";
        } else if (problemLicenses.size() > 1) {
            final String names = problemLicenses.stream().map(lic -> lic.getFeatureName()).collect(Collectors.joining(", "));
            headerText = "The following licenses has expired: " + names;
        } else {
            throw new IllegalArgumentException("Cannot show license expired dialog with no expired licenses.");
        }
        // A non-opaque, non-editable JTextArea with word wrap acts as a label that wraps long
        // lists of names.
        final JTextArea errorText = new JTextArea(headerText);

        errorText.setOpaque(false);
        errorText.setFont(defaultFont.deriveFont(Font.BOLD));
        errorText.setAlignmentX(Component.LEFT_ALIGNMENT);
        errorText.setLineWrap(true);
        errorText.setWrapStyleWord(true);
        errorText.setEditable(false);
        mainPanel.add(errorText, c);


        c.insets = new Insets(15, 30, 5, 30);
        c.gridy = 1;
        final JTextArea errorDesc = new JTextArea("By clicking the button below you can attempt to recheckout the licenses and fix the problem.\n\n" +
                "If the licenses are successfully checked out again you can continue using the application. If not, you will have to close the application and start it again. You will of course be allowed to save your work.");
        errorDesc.setOpaque(false);
        errorDesc.setAlignmentX(Component.LEFT_ALIGNMENT);
        errorDesc.setLineWrap(true);
        errorDesc.setWrapStyleWord(true);
        errorDesc.setEditable(false);
        errorDesc.setFont(defaultFont);
        mainPanel.add(errorDesc, c);

        // Wider 70 px side insets make the button narrower than the text rows; its "fix" command
        // is handled in actionPerformed.
        c.insets = new Insets(10, 70, 5, 70);
        c.gridy = 2;
        final JButton fixButton = new JButton("Attempt to recheckout licenses");
        fixButton.setActionCommand("fix");
        fixButton.setOpaque(false);
        fixButton.addActionListener(this);
        mainPanel.add(fixButton, c);

    }

    /**
     * Shows dialog
     *
     * @return always false
     */
    public boolean showDialog() {
        setVisible(true);

        return false;
    }


    @Override
    public void actionPerformed(final ActionEvent e) {
        // Exits the workbench without restart, then disposes this dialog.
        if (e.getActionCommand().equals("quit")) {
            exit(false);
            dispose();
        } else if (e.getActionCommand().equals("fix")) {
            // Features are handled one after another; each gets its own retry loop.
            final Iterator<LicenseFeature> it = problemLicenses.iterator();
            while (it.hasNext()) {

                boolean check = true;
                final LicenseFeature f = it.next();
                // check is cleared at the start of each pass and set again only when the error
                // dialog returns 1 or the wizard returns 1.
                while (check) {
                    check = false;
                    final LicenseStatusDialog dialog = new LicenseStatusDialog(this, "Contacting license manager", "Attempting to recheckout licenses.");
                    dialog.setVisible(true);
                    // The status dialog is painted before recheckoutFeature runs, so it shows
                    // while that call is in progress.
                    dialog.forcePaint();
                    try {

                        LOGGER.info("Attempting to fix: " + f.getFeatureName());

                        lmxCenter.recheckoutFeature(f);
                        /*
                         *    no exception means we succesfully checked out
                         */
                        dialog.dispose();
                        // This dialog is disposed on the first success, yet the outer loop still
                        // goes on to the remaining features.
                        this.dispose();
                    } catch (final LmxException lmxE) {
                        dialog.dispose();

                        final LMXErrorDialog d = new LMXErrorDialog(this, lmxCenter, lmxE);
                        // Any result other than 1 or 0 leaves check false, so this feature is
                        // dropped and the next one is tried.
                        final int res = d.showDialog();
                        // 1 = retry, 0 = enter a new license
                        if (res == 1) {
                            check = true; // embed in loop again
                        } else if (res == 0) {
                            // Opens a cancellable wizard for the same feature name and version; a
                            // result of 1 repeats the recheckout.
                            final LicenseWizardDialog w = LicenseWizardFactory.INSTANCE.createLicenseDialog(this, f.getFeatureName(), f.getMajorVersion(), f.getMinorVersion(), true);
                            if (w.showWizard() == 1) {
                                check = true; // Go again
                            }
                        }

                    } catch (final Exception e2) {
                        // Exceptions other than LmxException skip the error dialog and go straight
                        // to the wizard.
                        LOGGER.error("", e2);

                        final LicenseWizardDialog w = LicenseWizardFactory.INSTANCE.createLicenseDialog(this, f.getFeatureName(), f.getMajorVersion(), f.getMinorVersion(), true);
                        if (w.showWizard() == 1) {
                            check = true; // Go again
                        }
                    }
                }
            }
        }


    }

    /**
     * While the workbench is still launching it is shut down directly; otherwise the "exit_action"
     * action is fired with event id 3 when restart is true and 1 when it is false.
     */
    private void exit(final boolean restart) {
        final WorkbenchManager manager = WorkbenchManager.getSharedInstance();
        if (manager.isLaunching()) {
            WorkbenchManager.getSharedInstance().exitWorkbench(restart);
        } else if (restart) {
            manager.getActionManager().getAction("exit_action").actionPerformed(new ActionEvent(this, 3, ""));
        } else {
            manager.getActionManager().getAction("exit_action").actionPerformed(new ActionEvent(this, 1, ""));
        }
    }

}

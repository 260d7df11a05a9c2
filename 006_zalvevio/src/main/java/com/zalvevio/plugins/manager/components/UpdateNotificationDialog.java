/*
 * Lists the available plugin updates with checkboxes, lets the user apply them or close the
 * dialog, and can record the listed versions as skipped. localInit builds the layout and starts
 * filling the UpdatesList, and actionPerformed handles the install and cancel commands of the two
 * buttons. Installing hides the dialog, shows a ProgressTaskMonitor through the event queue and
 * runs the installs on a separate thread that reports into that monitor. When the monitor returns,
 * the dialog either disposes and may offer a restart, or reappears with a refreshed list.
 */
package com.zalvevio.plugins.manager.components;

import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.framework.installables.Version;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;
import com.zalvevio.framework.license.dialogs.LicenseConfirmationDialog;
import com.zalvevio.plugins.manager.monitors.ProgressTaskMonitor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class UpdateNotificationDialog extends AbstractTwoToneDialog {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "UpdateNotificationDialog");

    private static final long serialVersionUID = -8343835383679758121L;

    private final boolean install = false;

    private UpdatesList list;

    private final WorkbenchManager manager = WorkbenchManager.getSharedInstance();

    private JCheckBox skipCheckbox;

    /**
     * Set by the install thread when any processed item is a plugin; the event thread reads it
     * afterwards to decide whether to offer a restart.
     */
    private boolean restartNeeded = false;

    private boolean showSkippedUpdates = false;

    private boolean errorsOnLaunch = false;

    public final static String KEY_SKIPPED = "SkippedUpdatesMap";

    public UpdateNotificationDialog(final Frame owner, final boolean showSkippedUpdates, final boolean errorsOnLaunch) {
        super(owner);
        this.showSkippedUpdates = showSkippedUpdates;
        this.errorsOnLaunch = errorsOnLaunch;
        init();
    }

    public UpdateNotificationDialog(final Dialog owner, final boolean showSkippedUpdates, final boolean errorsOnLaunch) {
        super(owner);
        this.showSkippedUpdates = showSkippedUpdates;
        this.errorsOnLaunch = errorsOnLaunch;
        init();

    }

    @Override
    protected String getTitleString() {
        return "Updates available";
    }

    @Override
    protected void localInit() {

        setTopPanelEnabled(true);
        setBottomPanelEnabled(true);

        setSize(550, 550);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        final JButton installButton = new JButton("Apply Updates");
        installButton.setActionCommand("install");
        installButton.addActionListener(this);

        // The adding order is swapped on macOS, so Close comes before Apply Updates there and
        // after it elsewhere.
        if (Platform.isMacOSX()) {
            addRightButton("Close", "cancel");
            addRightComponent(installButton);
        } else {
            addRightComponent(installButton);
            addRightButton("Close", "cancel");
        }

        skipCheckbox = new JCheckBox("Skip these updates");
        skipCheckbox.setOpaque(false);
        skipCheckbox
                .setToolTipText("<html>Select this checkbox if you do not wish to be notified about these updates again."
                        + "<br>When new updates become available at a later time, you will still be notified about these.<br><br>If you want to install these updates at a later time, you can do so through the Plugin Manager. </html>");

        // The checkbox is always created because actionPerformed reads it. It is only shown when
        // skipped updates are hidden; when it is not shown it stays unticked, so nothing is saved.
        if (!showSkippedUpdates) {
            addLeftComponent(skipCheckbox);
        }
        final JLabel pic = new JLabel(IconLoader.loadIcon("plugin_top.png"));
        getTopPanel().add(pic, BorderLayout.WEST);

        final JPanel mainPanel = getMainPanel();
        mainPanel.setLayout(new GridBagLayout());
        // Column 1, one cell wide, horizontal fill. Later rows reuse this object and change only
        // gridy, weights, fill and insets. Row 2 holds the startup error only when errorsOnLaunch
        // is set; an empty GridBag row takes no space.
        final GridBagConstraints c = new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(10, 30, 0, 30), 0, 0);

        final JLabel headlineLabel = new JLabel("Updates are available for your plugins.");
        headlineLabel.setOpaque(false);
        headlineLabel.setFont(CLCStyles.FONT_STRONG);
        mainPanel.add(headlineLabel, c);

        c.gridy = 1;
        final JTextArea description = new JTextArea(
                "Use the list below to select which updates you would like to install. If you prefer you can install the updates manually through the Plugin Manager.");
        description.setEditable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.setOpaque(false);
        description.setFont(CLCStyles.FONT_DEFAULT);
        mainPanel.add(description, c);

        c.gridy = 2;
        final JTextArea errorMsg = new JTextArea(
                "One or more plugins were not loaded correctly at startup, try installing the available updates to solve the problems.");
        errorMsg.setEditable(false);
        errorMsg.setLineWrap(true);
        errorMsg.setWrapStyleWord(true);
        errorMsg.setOpaque(false);
        errorMsg.setFont(CLCStyles.FONT_DEFAULT);
        errorMsg.setForeground(CLCStyles.COLOR_ERROR);
        if (errorsOnLaunch) {
            mainPanel.add(errorMsg, c);
        }

        c.gridy = 3;
        // Row 3 holds the list, fills in both directions and takes all the extra vertical space;
        // weighty goes back to 0 for row 4.
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(15, 40, 10, 40);
        list = new UpdatesList(manager, showSkippedUpdates);

        mainPanel.add(list, c);
        // Filling starts as soon as the list is added; the entries come from
        // UpdatesList.doPopulate using the same showSkippedUpdates flag.
        list.populateInThread();

        c.gridy = 4;
        c.weighty = 0;
        c.insets = new Insets(0, 20, 10, 20);

        // Check if the plugin folder is writable
        if (!manager.getPluginManager().isPluginDirectoryWritable()) {
            // Without write access to the plugin directory only Close can fire, and a two-line
            // error message goes into row 4.
            installButton.setEnabled(false);
            installButton
                    .setToolTipText("You do not have sufficient privileges to perform this action.");

            final JPanel errorPanel = new JPanel(new GridLayout(2, 1));
            errorPanel.setOpaque(false);
            final JLabel errorMsg1 = new JLabel(
                    "You do not have sufficient privileges to install updates.", JLabel.CENTER);
            errorMsg1.setForeground(CLCStyles.COLOR_ERROR);
            errorMsg1.setOpaque(false);
            final JLabel errorMsg2 = new JLabel("Please contact your systems administrator.",
                    JLabel.CENTER);
            errorMsg2.setForeground(CLCStyles.COLOR_ERROR);
            errorMsg2.setOpaque(false);
            errorPanel.add(errorMsg1);
            errorPanel.add(errorMsg2);
            mainPanel.add(errorPanel, c);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Skips are recorded for both buttons, so ticking the box and pressing Close still stores
        // them.
        if (skipCheckbox.isSelected()) {
            saveSkippedUpdates();
        }
        if (e.getActionCommand().equals("install")) {
            // The dialog is hidden rather than disposed because installUpdates shows it again when
            // the install is cancelled or does not succeed.
            setVisible(false);
            installUpdates();

        } else {
            dispose();
        }

    }

    private void installUpdates() {
        // The selection is copied into a new list before the worker starts, so later checkbox
        // changes do not alter what gets installed.
        final List<Downloadable> updates = list.getSelectedUpdates();
        final ProgressTaskMonitor mon = new ProgressTaskMonitor(manager.getCurrentMainFrame(),
                "Update Plugins");

        // This is queued before the worker thread starts, and the outcome is read from the monitor
        // right after setVisible returns. On success the dialog is disposed and, if a plugin was
        // touched, a confirmed restart fires the workbench's exit_action. Otherwise the dialog
        // returns and the list is populated again.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                mon.setVisible(true);
                if (mon.isSuccessful() && !mon.isCancelled()) {
                    dispose();
                    if (restartNeeded) {
                        final LicenseConfirmationDialog cd = new LicenseConfirmationDialog(
                                manager.getCurrentMainFrame(),
                                "Updates take effect at next restart.",
                                "Would you like to restart the workbench now?");
                        final boolean restart = cd.showConfirmation();

                        if (restart) {
                            manager.getActionManager()
                                    .getAction("exit_action")
                                    .actionPerformed(
                                            new ActionEvent(this, 2, ""));
                        }
                    }
                } else {
                    setVisible(true);
                    list.populateInThread();
                }
            }
        });

        final Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // Items are handled in list order. Cancellation stops the loop without completing
                // the task, and a monitor that is no longer successful completes the task and
                // stops. A CancelledException or any other exception from one item is logged, and
                // the loop moves on.
                for (final Downloadable d : updates) {

                    try {
                        if (mon.isCancelled()) {
                            return;
                        }
                        if (mon.isSuccessful()) {
                            // Uninstall items are acted on only when they are plugins; a
                            // non-plugin uninstall item is logged and then passed over.
                            if (d.isUninstall()) {
                                LOGGER.info("Uninstalling: " + d.getId());
                                if (d.isPlugin()) {
                                    manager.getPluginManager().uninstallPlugin(d.getId(), mon);
                                }
                            } else {
                                manager.getPluginManager().installFromUrl(d, mon);
                            }
                            if (d.isPlugin()) {
                                restartNeeded = true;
                            }
                        } else {
                            mon.completeTask();
                            return;
                        }
                    } catch (final BasePluginManager.CancelledException e) {
                        LOGGER.info("Installation of " + d.getName() + " was cancelled by user");
                    } catch (final Exception e) {
                        LOGGER.error("", e);
                    }
                }
                // This is reached after the last item regardless of any per-item exceptions, so at
                // this point the monitor always reports success.
                mon.endSubTaskWithSuccess("Update completed",
                        "The selected plugins have been updated");
                mon.completeTask();
            }
        });
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    /**
     * Merges into the stored map. A missing or unreadable value is logged and replaced by an empty
     * map. Every listed update is added, ticked or not, and an existing id is overwritten: stored
     * {a=1.0} plus listed a 1.2 and b 2.0 gives {a=1.2, b=2.0}.
     */
    @SuppressWarnings("unchecked")
    private void saveSkippedUpdates() {

        Map<String, Version> skippedUpdates = null;

        try {
            skippedUpdates = (Map<String, Version>) manager.getUserSettingsManager().getObject(
                    KEY_SKIPPED);
        } catch (final Exception e) {
            LOGGER.error("", e);
        }

        if (skippedUpdates == null) {
            skippedUpdates = new HashMap<String, Version>();
        }

        final List<Downloadable> updates = list.getUpdates();
        for (final Downloadable d : updates) {
            skippedUpdates.put(d.getId(), d.getVersion());
        }

        manager.getUserSettingsManager().putObject(KEY_SKIPPED, skippedUpdates);
    }

    public boolean showDialog() {
        // Returns false whatever the user does; the choices are acted on inside actionPerformed.
        setVisible(true);
        return false;
    }
}

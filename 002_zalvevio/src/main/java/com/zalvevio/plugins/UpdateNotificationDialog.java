/*
 * Lets the user choose which available plugin updates to apply, and optionally stop being notified
 * about the listed ones. Apply hides the dialog, opens a ProgressTaskMonitor, queues
 * UpdateFinishedTask on the event dispatch thread and starts UpdateInstallTask on a new thread.
 * Both tasks read and write this dialog's package-private fields updateList, workbenchManager,
 * pluginInstalled and logger. After a failed or cancelled install the dialog is shown again with a
 * reloaded list; otherwise it is disposed.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class UpdateNotificationDialog extends AbstractTwoToneDialog {

    final static Logger logger = ClcLogger.getLogger(ClcLogger.Core, UpdateNotificationDialog.class.getSimpleName());

    private static final long serialVersionUID = -8343835383679758121L;

    private final boolean skipDefault = false;

    /**
     * Package-private so UpdateFinishedTask can repopulate it after a failed or cancelled install.
     */
    UpdatesList updateList;

    final WorkbenchManager workbenchManager = WorkbenchManager.getSharedInstance();

    private JCheckBox skipCheckBox;

    /**
     * Set by UpdateInstallTask when any plugin is installed or uninstalled, and read by
     * UpdateFinishedTask to decide whether to offer a restart.
     */
    boolean pluginInstalled = false;

    /**
     * When true, the skip checkbox is not added, and UpdatesList receives the same flag.
     */
    private boolean skipHidden = false;
    /**
     * When true, an extra red notice suggests installing the updates to repair plugins that failed
     * to load.
     */
    private boolean pluginLoadFailed = false;

    /**
     * Settings key of the map from downloadable id to the version the user chose to skip.
     */
    public static final String SKIPPED_UPDATES_KEY = "SkippedUpdatesMap";

    public UpdateNotificationDialog(Frame owner, boolean skipHidden, boolean pluginLoadFailed) {
        super(owner);
        this.skipHidden = skipHidden;
        this.pluginLoadFailed = pluginLoadFailed;
        init();
    }

    public UpdateNotificationDialog(Dialog owner, boolean skipHidden, boolean pluginLoadFailed) {
        super(owner);
        this.skipHidden = skipHidden;
        this.pluginLoadFailed = pluginLoadFailed;
        init();
    }

    protected String getTitleString() {
        return "Updates available";
    }

    protected void localInit() {
        setTopPanelEnabled(true);
        setBottomPanelEnabled(true);
        setSize(550, 550);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JButton installButton = new JButton("Apply Updates");
        installButton.setActionCommand("install");
        installButton.addActionListener(this);
        if (Platform.isMacOSX()) {
            addRightButton("Close", "cancel");
            addRightComponent(installButton);
        } else {
            addRightComponent(installButton);
            addRightButton("Close", "cancel");
        }

        skipCheckBox = new JCheckBox("Skip these updates");
        skipCheckBox.setOpaque(false);
        skipCheckBox
                .setToolTipText("<html>Select this checkbox if you do not wish to be notified about these updates again.<br>When new updates become available at a later time, you will still be notified about these.<br><br>If you want to install these updates at a later time, you can do so through the Plugin Manager. </html>");
        // With the checkbox hidden it can never be selected, so actionPerformed never saves
        // skipped updates.
        if (!skipHidden) {
            addLeftComponent(skipCheckBox);
        }

        JLabel topIldLabel = new JLabel(IconLoader.loadIcon("plugin_top.png"));
        getTopPanel().add(topIldLabel, BorderLayout.WEST);

        JPanel mainPanel = getMainPanel();
        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 30, 0, 30), 0, 0);

        JLabel headerLabel = new JLabel("Updates are available for your plugins.");
        headerLabel.setOpaque(false);
        headerLabel.setFont(CLCStyles.FONT_STRONG);
        mainPanel.add(headerLabel, gridBagConstraints);

        gridBagConstraints.gridy++;

        JTextArea descriptionTextArea = new JTextArea(
                "Use the list below to select which updates you would like to install. If you prefer you can install the updates manually through the Plugin Manager.");
        descriptionTextArea.setEditable(false);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
        descriptionTextArea.setOpaque(false);
        descriptionTextArea.setFont(CLCStyles.FONT_DEFAULT);
        mainPanel.add(descriptionTextArea, gridBagConstraints);

        gridBagConstraints.gridy++;

        JTextArea descriptionTextArea2 = new JTextArea(
                "One or more plugins were not loaded correctly at startup, try installing the available updates to solve the problems.");
        descriptionTextArea2.setEditable(false);
        descriptionTextArea2.setLineWrap(true);
        descriptionTextArea2.setWrapStyleWord(true);
        descriptionTextArea2.setOpaque(false);
        descriptionTextArea2.setFont(CLCStyles.FONT_DEFAULT);
        descriptionTextArea2.setForeground(CLCStyles.COLOR_ERROR);
        if (this.pluginLoadFailed) {
            mainPanel.add(descriptionTextArea2, gridBagConstraints);
        }

        // The row counter advances even when the notice is left out, so the list always lands in
        // the fourth row, and weighty 1 gives it all spare height.
        gridBagConstraints.gridy++;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(15, 40, 10, 40);

        updateList = new UpdatesList(workbenchManager, skipHidden);
        mainPanel.add(updateList, gridBagConstraints);

        updateList.populateInThread();

        gridBagConstraints.gridy++;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.insets = new Insets(0, 20, 10, 20);
        // Without write access to the plugin directory, the apply button is disabled and a
        // two-line red warning fills the row below the list.
        if (!workbenchManager.getPluginManager().isPluginDirectoryWritable()) {
            installButton.setEnabled(false);
            installButton.setToolTipText("You do not have sufficient privileges to perform this action.");
            JPanel warningPanel = new JPanel(new GridLayout(2, 1));
            warningPanel.setOpaque(false);

            JLabel warningLabel1 = new JLabel("You do not have sufficient privileges to install updates.",
                    JLabel.CENTER);
            warningLabel1.setForeground(CLCStyles.COLOR_ERROR);
            warningLabel1.setOpaque(false);
            JLabel warningLabel2 = new JLabel("Please contact your systems administrator.", JLabel.CENTER);
            warningLabel2.setForeground(CLCStyles.COLOR_ERROR);
            warningLabel2.setOpaque(false);

            warningPanel.add(warningLabel1);
            warningPanel.add(warningLabel2);
            mainPanel.add(warningPanel, gridBagConstraints);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The skip choice is saved before either command runs, so Close records it as well as
        // Apply.
        if (skipCheckBox.isSelected()) {
            saveSkippedUpdates();
        }
        // Any command other than install, including the Close button's "cancel", disposes the
        // dialog.
        if (e.getActionCommand().equals("install")) {
            // Hidden rather than disposed, because UpdateFinishedTask may show it again.
            setVisible(false);
            installSelected();
        } else {
            dispose();
        }
    }

    private void installSelected() {
        // The checked items are read on the event dispatch thread before the worker thread starts.
        final List updates = updateList.getCheckedDownloadables();

        final ProgressTaskMonitor progressTaskMonitor = new ProgressTaskMonitor(workbenchManager.getCurrentMainFrame(),
                "Update Plugins");
        // Queued before the worker starts. When it runs, the modal monitor's setVisible blocks it
        // until the monitor is disposed, while the monitor's own invokeLater updates still get
        // processed.
        SwingUtilities.invokeLater(new UpdateFinishedTask(this, progressTaskMonitor));

        Thread t = new Thread(new UpdateInstallTask(this, updates, progressTaskMonitor));
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    @SuppressWarnings("unchecked")
    private void saveSkippedUpdates() {
        // A failed read is logged and treated like a missing entry, so a new map is started.
        Map skippedUpdates = null;
        try {
            skippedUpdates = (Map) workbenchManager.getUserSettingsManager().getObject(SKIPPED_UPDATES_KEY);
        } catch (Exception e) {
            logger.error("", e);
        }

        if (skippedUpdates == null) {
            skippedUpdates = new HashMap();
        }

        List<Downloadable> downloadables = updateList.getDownloadables();
        // Each downloadable from getDownloadables maps its id to its current version, overwriting
        // any older version skipped for the same id; ids not in the list keep their entries.
        for (Downloadable downloadable : downloadables) {
            skippedUpdates.put(downloadable.getId(), downloadable.getVersion());
        }

        workbenchManager.getUserSettingsManager().putObject(SKIPPED_UPDATES_KEY, skippedUpdates);
    }

    public boolean showDialog() {
        setVisible(true);
        return false;
    }

}

/*
 * Decides at startup whether to show a modal notice about usage collection, using the major
 * version last saved in the usage preference plugin. display compares that saved version with the
 * running one and stores the running version. It switches collection back on after a major upgrade
 * if it was off. It then opens the dialog only for a first startup or for such an upgrade. The
 * dialog shows a fixed HTML text in a scrolling, read-only text pane under the product dialog
 * image.
 */
package com.zalvevio.framework.usage;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.framework.preferences.PreferenceManager;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.preferences.UsageInformationCollectionPreference;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Shows an information dialog about usage information collection.
 * This is only shown:
 * <ul>
 *     <li> On startup for fresh installation
 *     <li> On startup when the major version has changed and usage information collection was disabled
 * </ul>
 */

public final class UsageInformationCollectionDialog {
    private static final String TITLE = "Usage Information";
    private static final String TEXT = "<html>In order to help us improve our products and offerings, you can share <em>anonymous information</em> about how you use the workbench. " +
            "Sharing is enabled by default. " +
            "<br>" +
            "<h3>What is shared?</h3>" +
            "The following information is shared:" +
            "<ul>" +
            "<li>Launch information (operating system, product, version, and memory available)</li>" +
            "<li>The names of the tools and workflows launched (but not the parameters or the data used)</li>" +
            "<li>Errors (but without any information that could lead to loss of privacy: e.g. file names will not be logged)</li>" +
            "<li>Installation and removal of plugins and modules</li>" +
            "</ul>" +
            "<br>" +
            "The following information is also sent: " +
            "<br>" +
            "<ul>" +
            "<li>An installation ID. This allows us to group events coming from the same installation. It is not possible to connect this ID to personal or license information.</li>" +
            "<li>A geographic location. This is predicted based on the IP-address. We do not store IP-addresses after location information has been extracted.</li>" +
            "<li>A time stamp</li>" +
            "</ul>" +
            "<h3>How to opt-out</h3>" +
            "If you would prefer not to contribute usage information, you can opt-out by going to Preferences | General | Usage Information." +
            "</html>";
    private final WorkbenchManager manager;

    private UsageInformationCollectionDialog(WorkbenchManager manager) {
        this.manager = manager;
    }

    private UsageInformationCollectionDialog() {
        throw new IllegalStateException("This class is not meant to be instantiated without a workbench manager");
    }

    public static void display(WorkbenchManager manager) {
        UsageInformationCollectionPreference tracking = getUsageTrackingPreferences(manager);
        int majorVersionOfLastSave = tracking.getMajorVersionOfLastSave();
        boolean wasUsageInformationCollectionEnabled = tracking.isUsageInformationCollectionEnabled();
        // A saved major version of 0 is read as no version ever recorded, so it marks the first
        // startup.
        boolean isFirstStartupWithUsageInformation = majorVersionOfLastSave == 0;
        // Example: saved 21 and running 22 gives a new major version; saved 22 and running 22 sets
        // neither flag, so display changes nothing and shows nothing.
        boolean isNewMajorVersion = !isFirstStartupWithUsageInformation && majorVersionOfLastSave != ProgramInfo.getMajorVersion();

        // The running major version is stored in both cases, so the dialog does not come back on
        // the next start of the same version.
        if (isFirstStartupWithUsageInformation || isNewMajorVersion) {
            tracking.setMajorVersionOfLastSave(ProgramInfo.getMajorVersion());
        }
        // Example: saved 21, running 22, collection off: collection is switched back on here and
        // the dialog below is shown; with collection on, only the version is stored and no dialog
        // appears.
        if (isNewMajorVersion && !wasUsageInformationCollectionEnabled) {
            // Set To Default
            tracking.setUsageInformationCollectionEnabled(true);
        }

        if (isFirstStartupWithUsageInformation || (isNewMajorVersion && !wasUsageInformationCollectionEnabled)) {
            UsageInformationCollectionDialog.show(manager);
        }
    }

    /**
     * Package-private entry that shows the dialog unconditionally, bypassing the version checks in
     * display.
     */
    static void show(WorkbenchManager manager) {
        new UsageInformationCollectionDialog(manager).show();
    }

    private void show() {
        // The current main frame owns the modal dialog, and setVisible at the end does not return
        // until the dialog is closed, so display blocks the caller until then.
        ClcDialog dialog = new ClcDialog(manager.getCurrentMainFrame(), "OK", null, null);
        Dimension minimalSize = new Dimension(500, 480);
        dialog.setModal(true);
        dialog.setTitle(TITLE);
        dialog.setBackground(Color.white);

        JPanel panel = new JPanel(new BorderLayout());
        JLabel icon = new JLabel(IconLoader.loadIcon(ProgramInfo.getDialogImagePath()));
        // Paints through a copy of the Graphics with antialiasing on and disposes the copy, so the
        // hint does not leak into the Graphics passed in.
        JTextPane pane = new JTextPane() {
            private static final long serialVersionUID = 1L;

            @Override
            public void paint(Graphics g) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                super.paint(g2d);
                g2d.dispose();
            }
        };
        JScrollPane wrapper = new JScrollPane(pane);

        dialog.setComponent(panel, new Insets(0, 0, 0, 0));
        panel.add(icon, BorderLayout.NORTH);
        panel.add(wrapper, BorderLayout.CENTER);

        // This client property makes the HTML rendering use the component font set below instead
        // of the HTML default, so the text matches the label font.
        pane.putClientProperty("JEditorPane.honorDisplayProperties", true);
        // Wraps the existing border in 5 px top and bottom and 10 px side padding instead of
        // replacing it.
        pane.setBorder(new CompoundBorder(new EmptyBorder(5, 10, 5, 10), pane.getBorder()));
        pane.setEditable(false);
        pane.setContentType("text/html");
        pane.setFont(icon.getFont());
        // 500 by 480 is the pane's preferred size, so pack sizes the dialog around it and longer
        // text scrolls inside the wrapper.
        pane.setPreferredSize(minimalSize);
        pane.setText(TEXT);

        dialog.revalidate();
        dialog.pack();
        dialog.setLocationRelativeTo(manager.getCurrentMainFrame());
        // Focus is requested before the dialog is shown so that the OK button holds keyboard focus
        // when it opens.
        dialog.getConfirmButton().requestFocusInWindow();
        dialog.setVisible(true);
    }

    /**
     * Looks the plugin up by id and casts it; display uses the result without a null check, so a
     * plugin of this type must be registered under that id.
     */
    private static UsageInformationCollectionPreference getUsageTrackingPreferences(WorkbenchManager manager) {
        PreferenceManager prefs = manager.getPreferenceManager();
        UsageInformationCollectionPreference tracking = (UsageInformationCollectionPreference) prefs
                .getPluginById("usage_tracking_preference");
        return tracking;
    }
}

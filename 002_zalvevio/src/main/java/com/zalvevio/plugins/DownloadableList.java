/*
 * Shows, as a styled list, the downloadables offered by a DownloadableManager that the current
 * workbench may still install. The constructor stores its collaborators and builds two panels
 * ahead of time. One is shown when no entry passes the filter. The other is shown when loading
 * fails, and its Reload List button runs population again. doPopulate asks the manager for its
 * downloadables, keeps those that pass isInstallable and adds one DownloadableListEntry for each;
 * license checks go through the workbench manager.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.plugin.DownloadableManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.util.CLCHyperlinkListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.MiniBrowser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DownloadableList extends StyledList implements ActionListener {

    private static final long serialVersionUID = 4971730794145902461L;

    /**
     * Passed unchanged to every DownloadableListEntry this list creates, as are dialog and
     * downloadableManager.
     */
    private final MiniBrowser parent;

    /**
     * Shown as both the link target and the link text in the error panel.
     */
    private final String siteUrl;

    private final AbstractTwoToneDialog dialog;

    private WorkbenchManager workbenchManager;

    private final DownloadableManager downloadableManager;

    public DownloadableList(MiniBrowser parent, AbstractTwoToneDialog dialog, WorkbenchManager workbenchManager,
            DownloadableManager downloadableManager, String siteUrl) {
        super();
        this.workbenchManager = workbenchManager;
        this.parent = parent;
        this.dialog = dialog;
        this.workbenchManager = workbenchManager;
        this.downloadableManager = downloadableManager;
        this.siteUrl = siteUrl;
        // Both panels read downloadableManager, siteUrl, workbenchManager and dialog, so they can
        // only be built after every field has been assigned.
        buildEmptyPanel();
        buildErrorPanel();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalvevio.api.clc.gui.components.list.StyledList#doPopulate()
     */
    public void doPopulate() throws Exception {

        try {
            // The list is fetched before the Runnable, outside runOnEdtAndWait. An IOException
            // from this call is rethrown as a PopulateException, while any other exception leaves
            // doPopulate unchanged through its throws clause.
            final List downloadables = downloadableManager.getDownloadables();
            runOnEdtAndWait(new Runnable() {
                public void run() {
                    // Each item is cast to Downloadable, so a list holding any other type fails
                    // here with a ClassCastException.
                    for (Object downloadables2 : downloadables) {
                        Downloadable downloadable = (Downloadable) downloadables2;
                        if (isInstallable(downloadable)) {
                            addEntry(new DownloadableListEntry(DownloadableList.this, downloadable, parent, dialog,
                                    downloadableManager));
                        }
                    }
                }
            });
        } catch (IOException ioe) {
            throw new PopulateException(ioe);
        }

    }

    /**
     * Returns true only when the item is not update-only, the manager does not report it as
     * existing, every required featureset is licensed and no denied featureset is licensed. Both
     * featureset strings are comma separated, and spaces around each token are trimmed. With
     * required "a, b" and denied "c", the item is kept only if checkFeature is true for "a" and
     * "b" and false for "c". An empty string yields no tokens, so it adds no condition.
     */
    private boolean isInstallable(Downloadable downloadable) {
        if (downloadable.isUpdateOnly()) {
            return false;
        }

        if (downloadableManager.exists(downloadable)) {
            return false;
        }

        // check that all required featuresets are available
        StringTokenizer featureTokens = new StringTokenizer(downloadable.getWorkbenchFeatureset(), ",");
        while (featureTokens.hasMoreTokens()) {
            String nextFeatureset = featureTokens.nextToken().trim();
            if (!workbenchManager.getLicenseManager().checkFeature(nextFeatureset)) {
                return false;
            }
        }

        // check that no denied featuresets are available
        StringTokenizer deniedTokens = new StringTokenizer(downloadable.getDeniedFeatureset(), ",");
        while (deniedTokens.hasMoreTokens()) {
            String nextFeatureset = deniedTokens.nextToken().trim();
            if (workbenchManager.getLicenseManager().checkFeature(nextFeatureset)) {
                return false;
            }
        }
        return true;
    }

    private void buildEmptyPanel() {

        JPanel emptyPanel = new JPanel(new GridBagLayout());

        // Row 0, column 0, anchored top left and stretched horizontally with 2-pixel insets; only
        // gridy changes for the second label.
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0);
        emptyPanel.setOpaque(false);
        String name = downloadableManager.getName();
        // With a manager name of "plugins" the labels read No more Plugins available and Select
        // "Manage Plugins" to view a list of your plugins.
        String upperCaseName = StringTools.capitalizeFirstLetter(name);
        JLabel emptyLabel = new JLabel("No more " + upperCaseName + " available", JLabel.CENTER);
        emptyLabel.setOpaque(false);
        emptyLabel.setFont(CLCStyles.FONT_STRONG);
        emptyPanel.add(emptyLabel, constraints);
        constraints.gridy = 1;
        emptyLabel = new JLabel("Select \"Manage " + upperCaseName + "\" to view a list of your " + name + ".",
                JLabel.CENTER);
        emptyLabel.setOpaque(false);
        emptyLabel.setFont(CLCStyles.FONT_SMALL);
        emptyPanel.add(emptyLabel, constraints);
        this.setEmptyComponent(emptyPanel);
    }

    private void buildErrorPanel() {
        String name = downloadableManager.getName();
        JPanel errorPanel = new JPanel(new GridBagLayout());
        // Unlike the empty panel, these constraints centre each row and give it horizontal weight
        // 1, so the rows take the panel's full width.
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0);
        constraints.weightx = 1;
        errorPanel.setOpaque(false);

        JLabel errorLabel = new JLabel("Unable to load " + name + " list", JLabel.CENTER);
        errorLabel.setOpaque(false);
        errorLabel.setFont(CLCStyles.FONT_STRONG);
        errorPanel.add(errorLabel, constraints);

        // Each gridy++ moves down one row: the two labels sit in rows 0 and 1, the link in row 2
        // and the button in row 3.
        constraints.gridy++;
        errorLabel = new JLabel("Please visit our " + name + " web site.", JLabel.CENTER);
        errorLabel.setFont(CLCStyles.FONT_SMALL);
        errorPanel.add(errorLabel, constraints);

        constraints.gridy++;

        // The NONE setting also stays in force for the link pane, so it keeps its preferred size
        // as well.
        constraints.fill = GridBagConstraints.NONE; // make sure that button is not resized
        JEditorPane editorPane = new JEditorPane();
        editorPane.setContentType("text/html");
        editorPane.setEditable(false);
        editorPane.setText("<html><font face='arial, sans-serif' size='3'><a href='" + siteUrl + "'>" + siteUrl
                + "</h></font></html>");
        // Clicks on the link are handed to a CLCHyperlinkListener built from the workbench manager
        // and the owning dialog.
        editorPane.addHyperlinkListener(new CLCHyperlinkListener(workbenchManager, dialog));
        editorPane.setOpaque(false);
        errorPanel.add(editorPane, constraints);

        constraints.gridy++;

        JButton retryButton = new JButton("Reload List");
        // actionPerformed checks for this command before it repopulates the list.
        retryButton.setActionCommand("retry");
        retryButton.addActionListener(this);
        retryButton.setOpaque(false);
        errorPanel.add(retryButton, constraints);

        this.setErrorComponent(errorPanel);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    public void actionPerformed(ActionEvent ae) {
        // Only the retry button's command reloads the list through populateInThread; any other
        // command is ignored.
        if (ae.getActionCommand().equals("retry")) {
            populateInThread();
        }
    }
}

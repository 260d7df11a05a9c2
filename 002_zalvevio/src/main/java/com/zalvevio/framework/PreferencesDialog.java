/*
 * Modal preferences window. buildUi creates one vertical tab per non-empty preference group, each
 * holding a scrolled column of plugin views, and places them above the OK/Cancel/Help panel with
 * extra Export and Import buttons. It then binds Escape and visits all preferences to initialise
 * views and dirty listeners. Import decodes an XML map of plugin id to settings and pushes each
 * value into its plugin. The helper classes in this package reach back through the package-private
 * workbenchManager, importPreferences and promptRestart.
 */
package com.zalvevio.framework;

import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.components.tabs.VerticalTab;
import com.zalvevio.api.free.gui.components.tabs.VerticalTabs;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.ConfirmButtonPanel;
import com.zalvevio.api.free.gui.theme.TitlePanel;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.preferences.ImportFileChooser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * This class shows the preferences part of the UI.
 * The actual UI for the preferences is handled by the PreferenceManager
 * which is just an aggregation point for the individual views.
 */
public class PreferencesDialog extends JDialog {
    /**
     * Generated serial version uid
     */
    private static final long serialVersionUID = 6379937715711665515L;

    /**
     * Package-private so the button panel, the listeners and the restart runnable can reach the
     * workbench managers through the dialog.
     */
    WorkbenchManager workbenchManager;

  /**
   * The base constructor for the dialog.
   * Build the UI layout, collect preferences and add it to the layout
   * @param workbenchManager Reference to the workbench
   */
  public PreferencesDialog(WorkbenchManager workbenchManager) {
      super(workbenchManager.getCurrentMainFrame(), "Preferences", true);

      // Assigned before buildUi, which reads it for help, preference groups and the view visitor.
      this.workbenchManager = workbenchManager;
      // Closing from the title bar only disposes the dialog, without the button panel's save or
      // plugin cleanup.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      buildUi();
  }

  private VerticalTabs tabs;

  final void promptRestart() {
    String message = "Do you want to restart the workbench now for changes to take effect?";
    // Any confirm result other than 3 leaves the workbench running.
    if (ClcMessages.showConfirm(this, message, "Restart", 0) == 3) {
      // Restarting is delegated to the registered exit action, fired with a synthetic event whose
      // source is this dialog.
      workbenchManager.getActionManager().getAction("exit_action").actionPerformed(new ActionEvent(this, 2, ""));
    }
  }

  private void buildUi() {

      setMinimumSize(new Dimension(420, 470));

      Container content = getContentPane();

      content.setLayout(new BorderLayout());

      tabs = new VerticalTabs();

      // The panel is given this dialog so its confirm and cancel handlers can reach the managers
      // and dispose it.
      final ConfirmButtonPanel buttonPanel = new PreferencesButtonPanel(this, "OK", "Cancel", "Help");
      HelpBroker helpBroker = workbenchManager.getHelpBroker();

      helpBroker.enableHelpOnButton(buttonPanel.getHelpButton(),
          HelpFetcher.fetchHelpReference("preference_help"),
              helpBroker.getHelpSet());

      JButton exportButton = new JButton("Export");
      exportButton.setToolTipText("Export whole or parts of the preferences");
      buttonPanel.addButton(exportButton);
      exportButton.addActionListener(new ExportListener(this));

      JButton importButton = new JButton("Import");
      importButton.setToolTipText("Import and apply");
      buttonPanel.addButton(importButton);
      importButton.addActionListener(new ImportListener(this));

      // Raw collection; each element is cast to PreferenceGroup, so any other type throws
      // ClassCastException.
      Collection preferenceGroups = workbenchManager.getPreferenceManager().getPreferenceGroups();

      for (Iterator it = preferenceGroups.iterator(); it.hasNext(); ) {

          PreferenceGroup group = (PreferenceGroup) it.next();
       /*
        * For those plugins that does not implement Preferences UI support
        * we skip to show anything
        */

       if (group.getPreferences().isEmpty())

           // This category contains only plugins that does not provide preference view.

           continue;

          JComponent scrollContent = createGroupPanel(group);

          JScrollPane sp = new JScrollPane(scrollContent);
          // Both scroll bars move 16 pixels per unit step and 48 per block step, so one block
          // equals three unit steps.
          sp.getVerticalScrollBar().setBlockIncrement(48);
          sp.getVerticalScrollBar().setUnitIncrement(16);
          sp.getHorizontalScrollBar().setBlockIncrement(48);
          sp.getHorizontalScrollBar().setUnitIncrement(16);

          VerticalTab vt = new VerticalTab(sp, group.getIcon(), group.getTitle(), true, 6);
          tabs.addTab(vt);
      }

      tabs.select(0);

      content.add(tabs, BorderLayout.CENTER);

      content.add(buttonPanel, BorderLayout.SOUTH);

      // Enter triggers OK, which saves exactly as a click would.
      getRootPane().setDefaultButton(buttonPanel.getConfirmButton());

      // Register to handle ESC key
      bindEscapeKey();

      // Initiate the preference view of every plugin, if not already initiated, and update it.
      workbenchManager.getPreferenceManager().visitAllPreferences(new ViewInitVisitor(this));
  }

  /**
   * Runs from the Import button; nothing happens unless the chooser is approved with a file
   * selected.
   */
  final void importPreferences() {

      ImportFileChooser importFileChooser = new ImportFileChooser("Import and apply");

      importFileChooser.setFileFilter(workbenchManager.getPreferenceManager().getPrefFileFilter());
      int returnVal = importFileChooser.showOpenDialog(this);

      File file = importFileChooser.getSelectedFile();
      boolean notCompitible = false;
      boolean missingData = false;
      if ((file != null) && (returnVal == JFileChooser.APPROVE_OPTION)) {
          // Only the filter's first extension counts, matched as a suffix of the path; any other
          // ending gets the wrong-format error instead of being decoded.
          if (file.getPath().endsWith(workbenchManager.getPreferenceManager().getPrefFileFilter().getFileExtension()[0])) {
              XMLDecoder decoder = null;
              try {
                  decoder = new XMLDecoder(new java.io.BufferedInputStream(new java.io.FileInputStream(file)));
                  Object pref = decoder.readObject();
                  decoder.close();
                  // Only a Map is applied; any other decoded object is ignored without a message.
                  if (pref instanceof Map) {
                      Map map = (Map) pref;
                      for (Object o : map.keySet()) {
                          if (o instanceof String) {
                              PreferencePlugin plugin = workbenchManager.getPreferenceManager().getPluginById((String) o);

                              if (plugin != null) {
                                  // The value must be Serializable or the cast throws; marking it
                                  // dirty and refreshing the plugin make the imported settings
                                  // visible while the dialog stays open.
                                  plugin.setPreferences((Serializable) map.get(o));
                                  plugin.setDirty(true);
                                  plugin.updateUI();
                              }
                              else {
                                  // Unknown ids are skipped but remembered, so a single warning is
                                  // shown after the loop.
                                  missingData = true;
                              }
                          }
                          else {
                              // A non-String key cannot name a plugin, so it counts as
                              // incompatible data.
                              notCompitible = true;
                          }
                      }
                      // Subscribers are notified once per import, even if no plugin changed; both
                      // warnings may then follow one after the other.
                      workbenchManager.getPreferenceManager().notifyAllSubscribers(null);
                      if (notCompitible) {
                          String message = "The preference data is not compatible with this version of the workbench";
                          ClcMessages.showInformation(this, message, "Not Compatible");
                      }
                      if (missingData) {
                          String message = "Some of the stored preferences no longer exist in the workbench. These will be ignored";
                          ClcMessages.showInformation(this, message, "Missing Preferences");
                      }
                  }
              }
              catch (FileNotFoundException exception) {
                  // Only a missing file is caught here; the error dialog gets the exception and
                  // the bug-submission URL constant.
                  ClcMessages.showError(this, "Import Error", "Preference file not found", exception, BugSubmission.CLC_URL);
              }
          }
          else {
              ClcMessages.showError(this, "Import Error", "File not existing or wrong format");
          }
      }
  }


  private void bindEscapeKey() {
      // Binding on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work
      // whichever child has focus; the cancel key links this entry to CancelAction.
      getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
      getRootPane().getActionMap().put("cancel", new CancelAction(this));
  }

  /**
   * Builds one grid-bag row per plugin, each with a title, view and separator, followed by a
   * filler row.
   */
  private JComponent createGroupPanel(PreferenceGroup group) {
      JPanel panelContent = new JPanel();
      panelContent.setLayout(new GridBagLayout());

      int counter = 0;
      Collection preferences = group.getPreferences();
      for (Iterator itPlugin = preferences.iterator(); itPlugin.hasNext(); counter++) {
          PreferencePlugin plugin = (PreferencePlugin) itPlugin.next();

          JPanel pluginPanel = new JPanel();
          pluginPanel.setLayout(new BorderLayout());

          TitlePanel pluginTitle = new TitlePanel(plugin.getName(), false);
          pluginPanel.add(pluginTitle, BorderLayout.NORTH);

          // Flow layout keeps the plugin view at its preferred size and left-aligned, rather than
          // stretched by BorderLayout's center.
          JPanel justPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
          justPanel.add(plugin.getPreferenceView());
          pluginPanel.add(justPanel, BorderLayout.CENTER);

          JPanel separatorPane = new JPanel();

          separatorPane.setBorder(BorderFactory.createEtchedBorder());

          // Keeps the separator's preferred width but forces its height to 2 pixels, leaving a
          // thin etched line below each plugin.
          Dimension d = separatorPane.getPreferredSize();
          d.height = 2;
          separatorPane.setPreferredSize(d);

          pluginPanel.add(separatorPane, BorderLayout.SOUTH);
          // Plugin rows take no vertical weight and fill horizontally, with 5-pixel insets on
          // every side except the bottom.
          panelContent.add(pluginPanel, new GridBagConstraints(0, counter, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      }

      JLabel dummyLabel = new JLabel();
      // The loop leaves counter at the plugin count, so the filler takes the next row and all the
      // vertical weight. With three plugins they use rows 0 to 2 and the filler row 3, which keeps
      // them packed at the top.
      panelContent.add(dummyLabel, new GridBagConstraints(0, counter, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

      return panelContent;
  }
}

/*
 * Lists the workbench's installed plugins for the manage dialog, one ManagePluginsListEntry per
 * plugin. The constructor only builds the two-line message shown while the list has no entries.
 * doPopulate reads the installed plugins on the calling thread, then adds the entries on the event
 * thread and waits until all are added.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * List of plugins for the Manage Plugins dialog.
 */
public class ManagePluginsList extends StyledList {

  private static final long serialVersionUID = -1587304609406743899L;

  private final PluginManagerDialog dialog;

  private WorkbenchManager workbench;

  public ManagePluginsList(final PluginManagerDialog dialog, final WorkbenchManager workbench) {
    this.workbench = workbench;
    this.dialog = dialog;
    this.workbench = workbench;

    // Component shown when the list is empty
    JPanel entry = new JPanel(new GridBagLayout());
    // Both message labels share column 0 with horizontal fill and a NORTHWEST anchor; only gridy
    // changes, stacking the explanation under the bold heading.
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0);
    entry.setOpaque(false);

    JLabel text = new JLabel("No plugins installed", JLabel.CENTER);
    text.setOpaque(false);
    text.setFont(text.getFont().deriveFont(Font.BOLD));
    entry.add(text, c);

    c.gridy = 1;
    JLabel explanation = new JLabel(
        "Please select \"Download Plugins\" from the toolbar or click the \"Install from File\" button.", JLabel.CENTER);
    explanation.setOpaque(false);
    explanation.setFont(explanation.getFont().deriveFont(11F));
    entry.add(explanation, c);

    setEmptyComponent(entry);
  }

  @Override
  public void doPopulate() {
    final List<InstallableDescriptor> plugins = workbench.getPluginManager().getInstalledPlugins();
    // The plugin list is fetched before switching threads; only entry creation runs on the event
    // thread, and waiting keeps doPopulate from returning before the entries exist.
    runOnEdtAndWait(new Runnable() {

      @Override
      public void run() {
        for (InstallableDescriptor plugin : plugins) {
          addEntry(new ManagePluginsListEntry(plugin, ManagePluginsList.this, dialog, workbench));
        }
      }
    });
  }
}

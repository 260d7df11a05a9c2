/*
 * Opens the help manual from the Help menu, with F1 as the shortcut, for whatever container is
 * current. execute tries help sources in a fixed order. First comes a plugin's own help broker and
 * id, when the current container supplies both. Next comes the workbench help broker with the
 * container's help id. Last comes a general fallback display when there is no container id. After
 * each showID call, the broker's current id is reset to null.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.help.BadIDException;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class HelpAction extends ClcAction {

  private static final long serialVersionUID = -6435837704050702006L;

  @Override
  public boolean appliesTo(Class<?>[] types) {
    return true;
  }

  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
    // The accelerator is F1 with no modifier keys.
    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
    StaticActionGroupDefinitions.HELP_HELP.addAction(this);
  }

  @Override
  public String getToolTip() {
    return "Open the help manual";
  }

  @Override
  public ClcIcon createIcon() {
    return new DefaultClcIcon("actions/manual");
  }

  @Override
  public String getName() {
    return "Help";
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getClassKey() {
    return "com.zalvevio.plugins.actions.HelpAction";
  }

  @Override
  protected void execute(ActionEvent e) {
    CurrentObjectsContainer cont = manager.getWorkspaceManager().getCurrentObjectsContainer();
    // Plugin help is used only when the container exists and provides both a broker and an id. If
    // either is missing, control falls through to the workbench broker.
    if (cont != null && cont.getPluginHelpBroker() != null && cont.getPluginHelpId() != null) {
      cont.getPluginHelpBroker().showID(cont.getPluginHelpId(), "javax.help.SecondaryWindow", "main");
      cont.getPluginHelpBroker().setCurrentID((String) null);
    } else if (manager.getHelpBroker() != null) {
      // With no container-specific help id, the general manual is shown instead of a particular
      // topic.
      if (cont == null || cont.getClcHelpId() == null) {
        HelpFetcher.displayHelpFromSource(getManager().getHelpBroker());
        return;
      }
      try {
        manager.getHelpBroker().showID(HelpFetcher.fetchHelpReference(cont.getClcHelpId()),
            "javax.help.SecondaryWindow", "main");
        manager.getHelpBroker().setCurrentID((String) null);
      } catch (BadIDException idException) {
        manager.getHelpBroker().showID(HelpFetcher.fetchHelpReference("BadHelpId"), "javax.help.SecondaryWindow",
            "main");
        manager.getHelpBroker().setCurrentID((String) null);
      }

    } else {
      HelpFetcher.displayHelpFromSource(getManager().getHelpBroker());
    }
  }

  @Override
  public int getPreferredMenuLocation() {
    return 0;
  }

  public static final String PLUGIN_GROUP = "free";

  @Override
  public boolean isInToolBar() {
    return false;
  }

  @Override
  public boolean isInMenu() {
    return true;
  }

  @Override
  public JComponent getToolbarComponent() {
    return null;
  }

}

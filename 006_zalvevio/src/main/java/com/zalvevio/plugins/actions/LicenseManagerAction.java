/*
 * Adds a License Manager entry to the Help menu's license group that opens the license manager
 * dialog over the current main window. execute builds a new dialog on each call from the LmxCenter
 * singleton and makes it visible. Any exception thrown while building or showing the dialog is
 * logged and not propagated.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.framework.license.managerdialog.LicenseManagerDialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;

import org.slf4j.Logger;

public class LicenseManagerAction extends ClcAction {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LicenseManagerAction");

  private static final long serialVersionUID = 8991213343971846389L;

  @Override
  public boolean appliesTo(Class<?>[] types) {
    return true;
  }

  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
    StaticActionGroupDefinitions.HELP_LICENSE_GROUP.addAction(this);
  }

  @Override
  public ClcIcon createIcon() {
    return new DefaultClcIcon("actions/certificate");
  }

  @Override
  public String getToolTip() {
    return "Manage workbench license";
  }

  @Override
  public boolean invokesDialog() {
    return true;
  }

  @Override
  public String getName() {
    return "License Manager";
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getClassKey() {
    // A fixed key that does not match the class name.
    return "borrow_license_action";
  }

  @Override
  protected void execute(ActionEvent e) {
    try {
      // The current main frame is passed as the dialog's owner.
      LicenseManagerDialog d = new LicenseManagerDialog(manager.getCurrentMainFrame(), LmxCenter.getInstance());

      d.setVisible(true);
    } catch (Exception ex) {
      // Catches every Exception. The empty log message leaves all the detail to the logged
      // exception and its stack trace.
      LOGGER.error("", ex);
    }
  }

  @Override
  public int getPreferredMenuLocation() {
    return 202;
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

/*
 * Registers a menu action in the help license group, with mnemonic U and a logo icon, that applies
 * to every selection. Running it only writes an error-level entry to the core logger.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

import org.slf4j.Logger;

public class UpdateLicenseAction extends ClcAction {

	private static final long serialVersionUID = -3455273454326652285L;
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "UpdateLicenseAction");

public boolean appliesTo (Class<?>[] ccs) {
    return true;
  }
  
  public void init (WorkbenchManager manager) 
  {
    super.init(manager);
    // Mnemonic U lets the menu entry be chosen from the keyboard.
    putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_U));
    
    StaticActionGroupDefinitions.HELP_LICENSE_GROUP.addAction(this); 
  }
  
  public ClcIcon createIcon() {
    return new DefaultClcIcon("actions/logo");
  }
  
  public String getName() {
    return "Upgrade license";
  }
  
  public double getVersion() {
    return 1.0;
  }
  
  public String getClassKey() {
    return "updatet_license_action";
  }
  
  protected void execute (ActionEvent e) {
    // Each invocation logs the same fixed message and changes nothing else.
    logger.error("TODO: Do something about this");
  }
  
  public int getPreferredMenuLocation() {
    // The value 201 is the position hint the menu framework receives for this entry.
    return 201;
  }
  
  public boolean isInToolBar() {
    return false;
  }
  
  public boolean isInMenu() {
    return true;
  }
  
  public JComponent getToolbarComponent() {
    return null;
  }
}

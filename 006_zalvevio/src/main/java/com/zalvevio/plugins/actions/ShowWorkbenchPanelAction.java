/*
 * Menu-only action, labelled Show/Hide Workbench Panel with mnemonic O and registered in the view
 * show/hide group. Each run reads whether the workbench panel of the current workspace's view is
 * visible and sets the opposite.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.workspace.WorkspaceView;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * Show or hide the workbench panel.
 *
 */
public class ShowWorkbenchPanelAction extends ClcAction {

  /** Plugin group of this action.
   *
   */
  public static final String PLUGIN_GROUP = "free";

  private static final long serialVersionUID = 8635019150997349763L;

  public ShowWorkbenchPanelAction() {

  }

  /* (non-Javadoc)
   * @see com.zalvevio.api.free.actions.framework.ClcAction#appliesTo(java.lang.Class[])
   */
  public boolean appliesTo( Class<?>[] types ) {
    // Always applicable, whatever the types.
    return true;
  }

  /* (non-Javadoc)
   * @see com.zalvevio.api.free.actions.framework.ClcAction#init(com.zalvevio.api.free.workbench.WorkbenchManager)
   */
  public void init( WorkbenchManager manager ) {
    super.init( manager );
    // Mnemonic O for the menu entry, stored as a boxed Integer value.
    putValue( "MnemonicKey", (int) KeyEvent.VK_O );
    // Places the entry in the view menu's show/hide group.
    StaticActionGroupDefinitions.VIEW_SHOW_HIDE_GROUP.addAction( this );
  }

  /* (non-Javadoc)
   * @see com.zalvevio.api.free.actions.framework.ClcAction#getName()
   */
  public String getName() {
    return "Show/Hide Workbench Panel";
  }

  /* (non-Javadoc)
   * @see com.zalvevio.api.free.actions.framework.ClcAction#getVersion()
   */
  public double getVersion() {
    return 1.0;
  }

  /* (non-Javadoc)
   * @see com.zalvevio.api.free.actions.framework.ClcAction#getClassKey()
   */
  public String getClassKey() {
    return "showworkbenchpanel_action";
  }

  /* (non-Javadoc)
   * @see com.zalvevio.api.free.actions.framework.ClcAction#execute(java.awt.event.ActionEvent)
   */
  protected void execute( ActionEvent e ) {
    WorkspaceView workspaceView = manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView();
    // Toggles by negating the current visibility: a visible panel leads to
    // showWorkbenchPanel(false), a hidden one to showWorkbenchPanel(true). The view is fetched
    // anew on each run, so it follows workspace switches.
    workspaceView.showWorkbenchPanel( !workspaceView.isWorkbenchPanelVisible() );
  }

  /* (non-Javadoc)
   * @see com.zalvevio.api.free.actions.framework.ClcAction#getPreferredMenuLocation()
   */
  public int getPreferredMenuLocation() {
    // Menu position 101, directly after the toolbox action's 100.
    return 101;
  }

  public boolean isInToolBar() {
    // Not placed in the toolbar, so getToolbarComponent returning null is never needed for
    // display.
    return false;
  }

  public boolean isInMenu() {
    return true;
  }

  public JComponent getToolbarComponent() {
    return null;
  }

  /* (non-Javadoc)
   * @see com.zalvevio.api.free.actions.framework.ClcAction#createIcon()
   */
  public ClcIcon createIcon() {
    // The icon key names the left side-panel image resource.
    return new DefaultClcIcon("actions/sidepanel_left");
  }

}

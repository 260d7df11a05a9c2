/*
 * Implements a menu-only toggle that shows or hides the workbench panel of the current workspace's
 * view. It is registered in the view show/hide group with mnemonic W.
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
 * Show the Workbench panel toggle action
 */
public class ShowWorkbenchPanelAction extends ClcAction
{
    public static final String PLUGIN_GROUP = "free";

    private static final long serialVersionUID = 8635019150997349763L;

    public boolean appliesTo( Class<?>[] currentObjectClasses )
    {
        return true;
    }

    @Override
    public void init( WorkbenchManager manager )
    {
        super.init( manager );
        // Mnemonic W is the first letter of Workbench in the name.
        putValue( MNEMONIC_KEY, new Integer( KeyEvent.VK_W ) );
        StaticActionGroupDefinitions.VIEW_SHOW_HIDE_GROUP.addAction( this );
    }

    public String getName()
    {
        return "Show/Hide Workbench Panel";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "showworkbenchpanel_action";
    }

    /**
     * Perform the action
     * 
     * @param e
     *            the triggering event
     */
    protected void execute( ActionEvent e )
    {
        // The view of whichever workspace is current when the action runs is the one affected.
        WorkspaceView wbView = manager.getWorkspaceManager().getCurrentWorkspace()
                .getWorkspaceView();
        // Reads the current visibility and requests the opposite, so a visible panel is hidden and
        // a hidden one shown. Unlike the toolbox action, the flip is computed here rather than
        // inside the view.
        wbView.showWorkbenchPanel( !wbView.isWorkbenchPanelVisible() );
    }

    public int getPreferredMenuLocation()
    {
        // Menu position 101, one after the toolbox toggle.
        return 101;
    }

    /**
     * Does this action belong in the toolbar
     */
    public boolean isInToolBar()
    {
        return false;
    }

    public boolean isInMenu()
    {
        return true;
    }

    public JComponent getToolbarComponent()
    {
        return null;
    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon( "actions/sidepanel_left" );
    }

}

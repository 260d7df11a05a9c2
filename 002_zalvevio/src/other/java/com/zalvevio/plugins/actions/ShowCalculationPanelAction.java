/*
 * Implements a menu-only toggle that shows or hides the toolbox panel of the current workspace's
 * view. It is registered in the view toolbox tab group with mnemonic T.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * Show the calculation panel toggle action
 */
public class ShowCalculationPanelAction extends ClcAction
{
    public static final String PLUGIN_GROUP = "free";

    private static final long serialVersionUID = 3086289940586838718L;

    public boolean appliesTo( Class<?>[] currentObjectClasses )
    {
        return true;
    }

    @Override
    public void init( WorkbenchManager manager )
    {
        super.init( manager );
        // Mnemonic T is the first letter of the Toolbox wording in the name.
        putValue( MNEMONIC_KEY, new Integer( KeyEvent.VK_T ) );
        StaticActionGroupDefinitions.VIEW_TOOLBOX_TAB_GROUP.addAction( this );
    }

    public String getName()
    {
        return "Show/Hide Toolbox";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "showcalculationpanel_action";
    }

    /**
     * Perform the action
     * 
     * @param e
     *            the triggering event
     */
    protected void execute( ActionEvent e )
    {
        // The view keeps the visibility state and flips it itself. The toggle acts on whichever
        // workspace is current when the action runs.
        manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView()
                .toggleCalculationPanelShowing();
    }

    public int getPreferredMenuLocation()
    {
        // Menu position 100; the workbench panel toggle uses 101.
        return 100;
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
        return new DefaultClcIcon( "actions/toolbox" );
    }

}

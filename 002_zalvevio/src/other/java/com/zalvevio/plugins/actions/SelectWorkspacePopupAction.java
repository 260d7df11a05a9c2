/*
 * Implements a toolbar-only workspace chooser. Each execution builds a fresh popup menu with one
 * item per workspace, disabling the current one. A separator and the create and delete workspace
 * actions follow. The menu opens just below the toolbar button that fired it. Choosing an item
 * switches workspaces by the item's text, so menu labels also serve as the workspace names passed
 * to setCurrentWorkspace.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.framework.toolbar.ToolbarButton;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Shows a popupmenu with the workspace names
 */
public class SelectWorkspacePopupAction extends ClcAction
{
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 1155779182299510374L;

    public boolean appliesTo( Class<?>[] currentObjectClasses )
    {
        return true;
    }

    @Override
    public void init( WorkbenchManager manager )
    {
        super.init( manager );
        StaticActionGroupDefinitions.EDIT_PREFERENCES_GROUP.addAction( this );
    }

    @Override
    public ClcIcon createIcon()
    {
        return new DefaultClcIcon( "actions/winsys" );
    }

    public String getName()
    {
        return "Select Workspace";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "selectworkspacepopup_action";
    }

    public int getPreferredMenuLocation()
    {
        // Menu position 10.
        return 10;
    }

    /**
     * Does this action belong in the toolbar
     */
    public boolean isInToolBar()
    {
        return true;
    }

    public boolean isInMenu()
    {
        return false;
    }

    @Override
    public String getToolbarDescription()
    {
        return "Workspace";
    }

    protected void execute( ActionEvent e )
    {
        Collection<Workspace> spaces = getManager().getWorkspaceManager().getWorkspaceList();
        JPopupMenu workspaceMenu = new ClcPopupMenu();
        for ( Workspace workspace : spaces )
        {
            JMenuItem item = new JMenuItem( workspace.getName() );
            // Workspaces are matched to the current one by name. The current entry is disabled so
            // it cannot be picked again.
            if ( workspace.getName().equals(
                    getManager().getWorkspaceManager().getCurrentWorkspace().getName() ) )
            {
                item.setEnabled( false );
            }
            item.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // The name is read back from the clicked item's text, which was set from
                    // getName above.
                    if ( e.getSource() instanceof JMenuItem )
                    {
                        String item = ( ( JMenuItem ) e.getSource() ).getText();
                        getManager().getWorkspaceManager().setCurrentWorkspace( item );
                    }
                }
            } );
            item.setIcon( EmptyIcon.getInstance() );
            workspaceMenu.add( item );
        }
        workspaceMenu.add( new JSeparator() );
        // These entries wrap the actions registered under these two keys in the action manager.
        workspaceMenu.add( new JMenuItem( getManager().getActionManager().getAction(
                "create_workspace" ) ) );
        workspaceMenu.add( new JMenuItem( getManager().getActionManager().getAction(
                "delete_workspace" ) ) );
        // The menu is shown only when a toolbar button triggers it. From any other source the menu
        // is built and then discarded.
        if ( e.getSource() instanceof ToolbarButton )
        {
            int xPos = 0;
            int yPos = 0;
            Dimension dim = ( ( ToolbarButton ) e.getSource() ).getSize();
            // Example: a button 24 pixels tall puts the menu at (0, 24), flush with its
            // bottom-left corner. A null size leaves it at (0, 0).
            if ( dim != null )
            {
                xPos = 0;
                yPos = dim.height;
            }
            workspaceMenu.show( ( ToolbarButton ) e.getSource(), xPos, yPos );
        }
    }

    public JComponent getToolbarComponent()
    {
        return null;
    }

}

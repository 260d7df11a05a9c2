/*
 * Implements a save-a-copy command that is enabled whenever the current container is an editor. On
 * execution it takes each current object and climbs to its outermost container. It then passes
 * that container to SaveAsPanel.doSave with no save handler, so nothing is locked or replaced
 * afterwards.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The "save copy" action. Saves a copy of the object currently in an editor
 */
public class SaveCopyAction extends ClcAction
{
    private static final long serialVersionUID = -8401435253246072793L;

    public boolean appliesTo( Class<?>[] currentObjectClasses )
    {
        return isEnabled();
    }

    @Override
    public void init( final WorkbenchManager manager )
    {
        super.init( manager );
        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction( this );
        manager.getWorkspaceManager().addCurrentContainerListener( new CurrentContainerListener()
        {
            public void currentContainerChanged( CurrentObjectsContainer old,
                    CurrentObjectsContainer current )
            {
                // The action is enabled only while the new current container is an editor. A null
                // container disables it.
                setEnabled( current != null && current instanceof Editor );
            }
        } );
        // The initial state is set on a later Swing event turn. This way a container that is
        // already current when init runs, and so produces no change event, is still reflected.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                setEnabled( manager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Editor );
            }
        } );
    }

    @Override
    public ClcIcon createIcon()
    {
        return new DefaultClcIcon( "actions/save_blue" );
    }

    public String getName()
    {
        return "Save a Copy";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "save_copy_action";
    }

    /**
     * Perform the action
     * 
     * @param ae
     *            the triggering event
     */
    protected void execute( ActionEvent ae )
    {

        // The objects come from the current container of the current workspace. An empty array
        // saves nothing.
        ClcObject[] objs = getManager().getWorkspaceManager().getCurrentWorkspace()
                .getCurrentContainerManager().getCurrentContainer().getCurrentObjects();
        // Save the outermost container of each current object
        for ( int i = 0; i < objs.length; i++ )
        {
            ClcObject object = objs[i];

            // Example: an object inside a folder inside a top-level object climbs two steps, and
            // the top-level object is what gets saved.
            while ( object.getContainerObject() != null )
            {
                object = object.getContainerObject();
            }
            // Each current object gets its own doSave call. Two objects that share an outermost
            // container lead to two saves of that container.
            SaveAsPanel.doSave( manager.getCurrentMainFrame(), object, manager, null );
        }
    }

    /**
     * Reports that executing this action opens a popup.
     */
    public boolean invokesPopup()
    {
        return true;
    }

    public int getPreferredMenuLocation()
    {
        return 45;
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
        return true;
    }

    public JComponent getToolbarComponent()
    {
        return null;
    }

}

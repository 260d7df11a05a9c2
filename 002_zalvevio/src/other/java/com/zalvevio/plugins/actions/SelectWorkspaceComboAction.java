/*
 * Provides a labelled, right-aligned toolbar combo box that lists every workspace and switches the
 * current workspace when the user picks one. A workspace listener rebuilds the list whenever a
 * workspace is added, removed or changed. The refreshing flag stops the selection events raised
 * during that rebuild from being treated as user choices. init creates the combo and its model, so
 * it must run before the toolbar component is shown.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceManagerListener;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.workspace.WorkspaceImpl;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows a combo to select the workspace
 */
public class SelectWorkspaceComboAction extends ClcAction
{
    private static final long serialVersionUID = 4120625957774509547L;
    /**
     * The combo and its model are created in init and stay null until then.
     */
    private JComboBox<Workspace> workspaceCombo = null;
    private JLabel workspaceLabel = new JLabel( "Workspace:" );
    private JPanel comboPanel = new JPanel();
    private DefaultComboBoxModel<Workspace> workspaceModel = null;
    private WorkbenchManager workbenchManager;
    /**
     * True only while refreshWorkspaceList is rebuilding the model. The combo listener checks it
     * to ignore selection changes made by code.
     */
    private boolean refreshing = false;

    public boolean appliesTo( Class<?>[] currentObjectClasses )
    {
        return true;
    }

    @Override
    public void init( WorkbenchManager manager )
    {
        super.init( manager );
        this.workbenchManager = manager;
        workspaceCombo = new JComboBox<Workspace>();
        workspaceCombo.setMaximumRowCount( 10 );
        workspaceModel = new DefaultComboBoxModel<Workspace>();
        // Rebuild the combo whenever the workspaces change
        manager.getWorkspaceManager().addWorkspaceListener( new WorkspaceManagerListener()
        {
            @Override
            public void workspaceChanged( Workspace newWorkspace, Workspace oldWorkspace )
            {
                refreshWorkspaceList();
            }

            @Override
            public void workspaceAdded( Workspace newWorkspace )
            {
                refreshWorkspaceList();
            }

            @Override
            public void workspaceRemoved( Workspace oldWorkspace )
            {
                refreshWorkspaceList();
            }
        } );
        workspaceCombo.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Emptying the model and setting a new selection fire action events on the combo.
                // These are dropped here so a rebuild never switches workspaces by itself.
                if ( !refreshing )
                {
                    // The event is forwarded to this action's own actionPerformed, not the
                    // anonymous listener's.
                    SelectWorkspaceComboAction.this.actionPerformed( e );
                }
            }
        } );
        comboPanel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
        comboPanel.add( workspaceLabel );
        comboPanel.add( workspaceCombo );
        comboPanel.setAlignmentX( JComponent.RIGHT_ALIGNMENT );
        // The action is registered in the help top group. It is toolbar-only, because isInMenu
        // returns false.
        StaticActionGroupDefinitions.HELP_TOP_GROUP.addAction( this );
    }

    @Override
    public ClcIcon createIcon()
    {
        return EmptyIcon.getInstance();
    }

    /**
     * Called when we need to build the list of workspaces
     */
    private void refreshWorkspaceList()
    {
        // A call that arrives while a rebuild is running skips rebuilding.
        if ( !refreshing )
        {
            refreshing = true;
            // The model is emptied and refilled in workspace-list order. It is then reattached to
            // the combo with the current workspace selected.
            workspaceModel.removeAllElements();
            Iterator<Workspace> workspaces = workbenchManager.getWorkspaceManager()
                    .getWorkspaceList().iterator();
            for ( ; workspaces.hasNext(); )
            {
                workspaceModel.addElement( workspaces.next() );
            }
            workspaceCombo.setModel( workspaceModel );
            workspaceModel
                    .setSelectedItem( workbenchManager.getWorkspaceManager().getCurrentWorkspace() );
        }
        // The flag is cleared here whether or not this call did the rebuild.
        refreshing = false;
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
        return "selectworkspacecombo_action";
    }

    public int getPreferredMenuLocation()
    {
        return 0;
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

    public JComponent getToolbarComponent()
    {
        // Returns the panel holding the label and the combo, not a plain button.
        return comboPanel;
    }

    @Override
    protected void execute( ActionEvent e )
    {
        // The workspace is switched only for a WorkspaceImpl selection, looked up by its name. A
        // null or other selection is ignored.
        Object selectedObject = workspaceModel.getSelectedItem();
        if ( selectedObject != null && selectedObject instanceof WorkspaceImpl )
        {
            workbenchManager.getWorkspaceManager().setCurrentWorkspace(
                    ( ( Workspace ) selectedObject ).getName() );
        }
    }

}

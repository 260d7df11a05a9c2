/*
 * Menu action that asks the folder selected in the persistence model navigator to sort itself.
 * init gives the action a keyboard accelerator and adds it to the edit-organize action group.
 * Later, on the Swing event thread, it subscribes to the navigator so that the enabled state is
 * recomputed whenever the types of the current objects change. execute starts an asynchronous sort
 * whose failure is only logged.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.VoidResultHandlerEventThread;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class SortFolderAction extends DefaultClcAction
{
	/** The plugin group this file is contained within */
	public static final String PLUGIN_GROUP = "free";
	
	private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Core, "SortFolderAction" );
	
	private static final long serialVersionUID = -3994543571094044119L;

	public static final String CLASS_KEY = "SortFolderAction";

	public void init( final WorkbenchManager manager )
	{
		super.init(manager);
		
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + 1));
		StaticActionGroupDefinitions.EDIT_ORGANIZE_GROUP.addAction( this );
		
		// The navigator lookup is deferred with invokeLater, so it runs after init returns and
		// after any events already queued.
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				final PersistenceModelNavigator nav = ((PersistenceModelNavigator)getManager().getWorkspaceManager().getCurrentWorkspace().getNavigator( "persistencemodel_navigator" ));
				nav.addNavigatorListener(new NavigatorListener()
				{
					// Changes to the current objects themselves are ignored; only type changes
					// trigger updateEnabled.
					public void currentObjectsChanged(ClcObject[] oldObjects, ClcObject[] currentObjects)
					{
					}

					public void currentObjectTypesChanged( Class<?>[] oldClasses, Class<?>[] currentClasses )
					{
						updateEnabled(nav);
					}
				});						
			}
		});
	}

    protected void execute(ActionEvent e) 
    {
    	final PersistenceModelNavigator nav = ((PersistenceModelNavigator)manager.getWorkspaceManager().getCurrentWorkspace().getNavigator( "persistencemodel_navigator" ));
    	// The selected node's structure must be a PersistenceContainer, or the cast below throws
    	// ClassCastException; with no selection, nothing happens.
    	PersistenceNode selected = nav.getSelectedNode( true );
    	
        if ( selected != null ) {
        	( ( PersistenceContainer ) selected.getStructure() ).sort(new VoidResultHandlerEventThread(){

				// A failed sort is only logged, with an empty message; a successful one needs no
				// action here.
				@Override
				protected void handleException(PersistenceException ex)
				{
					LOGGER.error("", ex);
				}

				@Override
				protected void handleResult()
				{
				}
        		
        	}, null);
        }
    }

	public String getName() 
    {
        return "Sort Folder";
    }

    public String getClassKey()
    {
        return CLASS_KEY;
    }
    
    @Override
    public int getPreferredMenuLocation()
    {
    	return 180;
    }
    
	// enabled only when every open model is active
	private void updateEnabled( PersistenceModelNavigator nav ) {
		// Starting disabled means a null model collection leaves the action disabled, while an
		// empty collection leaves it enabled. Example: for an active model followed by an inactive
		// one, the action is enabled, then disabled at the second model, and the loop stops there.
		setEnabled( false );
		Collection<PersistenceModel> models = nav.getOpenModels();
		if (models != null) {
			setEnabled( true );
			for( PersistenceModel model : models )
			{
				if ( !model.isActive() ) {
					setEnabled( false );
					break;
				}
				
			}
		}
	}
}

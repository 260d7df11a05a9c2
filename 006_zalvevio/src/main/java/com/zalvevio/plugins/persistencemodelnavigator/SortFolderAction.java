/*
 * Menu action in the edit/organize group that sorts the first selected container of the
 * persistence model navigator, bound to Shift plus the menu shortcut key plus R. The sort runs
 * through a result handler that only logs errors. A navigator listener, registered later on the
 * event thread, recomputes the enabled state whenever the selected object types change.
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
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class SortFolderAction extends DefaultClcAction{
	public static final String PLUGIN_GROUP = "free";
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "SortFolderAction");
	private static final long serialVersionUID = -3994543571094044119L;

	public static final String CLASSKEY = "SortFolderAction";
	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// Adding the two masks works as a bitwise OR because they are distinct bits.
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.SHIFT_DOWN_MASK + DefaultClcAction.MENU_SHORTCUT_KEY_MASK));
		putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_R));
		StaticActionGroupDefinitions.EDIT_ORGANIZE_GROUP.addAction(this);
		
		// Deferred to the event thread, so the navigator lookup and listener registration happen
		// after init returns.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				final PersistenceModelNavigator nav = (PersistenceModelNavigator)getManager().getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
				nav.addNavigatorListener(new NavigatorListener() {
					@Override
					public void currentObjectsChanged(ClcObject[] oldValue, ClcObject[] newValue) {
					}					
					@Override
					public void currentObjectTypesChanged(Class<?>[] oldTypes, Class<?>[] newTypes) {
						updateEnabled(nav);
					}
				});
			}
		});
	}

	@Override
	protected void execute(ActionEvent e) {
		Navigator currentNavigator = manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
		PersistenceModelNavigator nav = (PersistenceModelNavigator)currentNavigator;
		PersistenceStructureNode node  = nav.getFirstSelectedContainer(true);
		// With no selected container nothing happens.
		if (node != null) {
			((PersistenceContainer)node.get()).sort(new VoidResultHandlerEventThread() {
				protected void handleException(PersistenceException e) {
					LOGGER.error("", e);
				}

				protected void handleResult() {	
				}
			}, null);
		}		
	}

	@Override
	public int getPreferredMenuLocation() {
		// Position of this action within its menu group.
		return 180;
	}

	/**
	 * Starts disabled. A non-null collection enables the action, and any inactive model disables
	 * it again. An empty collection leaves it enabled, while a list with one inactive model among
	 * three disables it.
	 */
	private void updateEnabled(PersistenceModelNavigator nav) {
		setEnabled(false);
		Collection<PersistenceModel> pmos = nav.getCurrentPersistenceModels();
		if (pmos != null) {
			setEnabled(true);
			for(PersistenceModel persistenceModel : pmos) {
				if(! persistenceModel.isActive()) {
					setEnabled(false);
					break;
				}
			}
		}
	}
	@Override
	public String getName() {
		return "Sort Folder";
	}




	@Override
	public String getClassKey() {
		return CLASSKEY;
	}

}

/*
 * A menu action that opens a search editor over one persistence model. Its enabled state follows
 * the selection in the persistence model navigator. init sets the key bindings, adds the action to
 * the custom search group, and defers attaching a navigator listener to the Swing event queue;
 * from then on each change of selected object types reruns updateEnabled, whose flag appliesTo
 * returns. execute picks the model of the first selected object, or the default model when nothing
 * is selected. It then builds a search expression of getSearchType's kind with one default
 * descriptor and opens it in a new search editor in the current workspace.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.framework.searching.SearchDefinitions;
import com.zalvevio.api.free.framework.searching.SearchExpressionBuilder;
import com.zalvevio.api.free.framework.searching.SearchFactory;
import com.zalvevio.api.free.framework.searching.SearchType;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.datatypes.search.PersistenceModelSearchObject;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class PersistenceSearchAction extends ClcAction {

	private final static long serialVersionUID = 4889935457854184602L;
	public static final String searchActionKey = "persistence_searchaction";
	public static final String PLUGIN_GROUP = "progene";

	@Override
	public boolean appliesTo(Class<?>[] objects) {
		// The given classes are ignored; the answer is only the enabled flag last set by
		// updateEnabled.
		return isEnabled();
	}

	@Override
	public String getName() {
		return "Local Search";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 40;
	}

	@Override
	public void init(final WorkbenchManager manager) {
		super.init(manager);
		putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
		// The accelerator is the platform menu shortcut key plus Shift plus F, for example
		// Ctrl+Shift+F where the menu shortcut key is Ctrl.
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_DOWN_MASK));
		StaticActionGroupDefinitions.SEARCH_CUSTOM_GROUP.addAction(this);

		//Attach the navigator listener after pending UI events have been processed
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				 // The navigator is looked up by id in whatever workspace is current when this
				 // runnable runs, and the listener is added to that navigator only.
				 PersistenceModelNavigator nav = (PersistenceModelNavigator) getManager().getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
				nav.addNavigatorListener(new NavigatorListener() {

					@Override
					public void currentObjectsChanged(ClcObject[] oldObjects, ClcObject[] newObjects) {
					}

					@Override
					public void currentObjectTypesChanged(Class<?>[] oldSelectedObjectTypes, Class<?>[] newSelectedObjectTypes) {
						updateEnabled(nav);
					}
				});
			}
		});

	}

	private void updateEnabled(PersistenceModelNavigator navigator) {
		// The action starts disabled and is enabled only for a non-null collection in which every
		// model is active. An empty non-null collection leaves it enabled. For models [active,
		// inactive], it is enabled, then disabled at the second model, and the loop returns.
		setEnabled(false);
		Collection<PersistenceModel> models = navigator.getSelectedPersistenceModels();
		if (models != null) {
			setEnabled(true);
			for (PersistenceModel model : models) {
				if (model.isActive() == false) {
					setEnabled(false);
					return;
				}
			}
		}

	}

	@Override
	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean invokesDialog() {
		return true;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	/**
	 * Hook for the kind of search to build; here it is the sequence search type.
	 */
	protected SearchType getSearchType() {
		return SearchDefinitions.sequenceSearchType;
	}

	@Override
	protected void execute(ActionEvent e) throws Exception {

		// The editor class is found by the id "searchEditor" and instantiated by reflection; any
		// failure propagates out of execute.
		final Editor editor = (Editor) manager.getEditorManager().getEditorClassById("searchEditor").newInstance();
		ClcObject[] objs = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator().getCurrentObjects();

		// The default model is the fallback when the navigator has no current objects.
		PersistenceModel pm = PersistenceModelManager.getInstance().getDefaultPersistenceModel();
		if(objs != null && objs.length > 0) {
			// Only the first current object is used, and it must be a PersistenceStructure for
			// this cast to succeed.
			PersistenceStructure ps = (PersistenceStructure)objs[0];
			if(ps != null)
				pm = ps.getPersistenceModel();
		}
		
		SearchExpressionBuilder searchExpressionBuilder = SearchExpressionBuilder.createBuilder(getSearchType(), pm);
		searchExpressionBuilder.addSearchDescriptor(SearchFactory.createDefaultDescriptor());

		// The finished expression is wrapped in a PersistenceModelSearchObject so the current
		// workspace can open it in the new editor.
		manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] {new PersistenceModelSearchObject(searchExpressionBuilder.getSearchExpression())}, editor);

	}

	@Override
	public double getVersion() {
		return 1.0;
	}


	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/search_database");
	}

	@Override
	public String getClassKey() {
		return searchActionKey;
	}
}

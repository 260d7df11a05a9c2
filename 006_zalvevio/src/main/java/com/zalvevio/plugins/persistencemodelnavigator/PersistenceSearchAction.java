/*
 * Offers a menu action that opens the search editor on a new search. The search is scoped to the
 * location of the first object selected in the current navigator, or to the default persistence
 * model if nothing is selected. The enabled state follows the persistence model navigator. init
 * attaches a listener to it on a later event-dispatch turn, and the listener recomputes enablement
 * whenever the selected object types change. appliesTo simply reports that state.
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

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Plugin action that searches through the persistence model
 * 
 */
public class PersistenceSearchAction extends ClcAction {

    private static final long serialVersionUID = 4889935457854184602L;
    /**
     * The key returned by getClassKey to identify this action.
     */
    public static final String CLASSKEY = "persistence_searchaction";
    public static final String PLUGIN_GROUP = "progene";

    /**
     * applies whenever the action is enabled
     */
    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        // The type list is ignored; applicability rests entirely on the enabled state that
        // updateEnabled maintains.
        return isEnabled();
    }

    /**
     * gets name of action
     */
    @Override
    public String getName() {
        return "Local Search";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 40;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // set mnemonic
        putValue(MNEMONIC_KEY, KeyEvent.VK_S);
        // set accelerator
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F,
                MENU_SHORTCUT_KEY_MASK | InputEvent.SHIFT_DOWN_MASK));
        // add action to search group
        StaticActionGroupDefinitions.UTILITIES_FIND_GROUP.addAction(this);
        // The listener is attached only to the navigator of the workspace that is current when
        // this runs.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final PersistenceModelNavigator nav = (PersistenceModelNavigator)getManager().getWorkspaceManager()
                        .getCurrentWorkspace().getNavigator("persistencemodel_navigator");
                nav.addNavigatorListener(new NavigatorListener() {
                    public void currentObjectsChanged(ClcObject[] oldValue, ClcObject[] newValue) {
                        // Do nothing. The action is updated through the
                        // currentObjectTypesChanged event.
                    }

                    public void currentObjectTypesChanged(Class<?>[] oldTypes, Class<?>[] newTypes) {
                        updateEnabled(nav);
                    }
                });
            }
        });
    }

    /**
     * The action is enabled only when the navigator reports a non-null collection and every model
     * in it is active. A non-null empty collection leaves it enabled.
     */
    private void updateEnabled(PersistenceModelNavigator nav) {
        setEnabled(false);
        Collection<PersistenceModel> pmos = nav.getCurrentPersistenceModels();
        if (pmos != null) {
            setEnabled(true);
            for (PersistenceModel persistenceModel : pmos) {
                if (persistenceModel.isActive() == false) {
                    setEnabled(false);
                    break;
                }
            }
        }
    }

    /**
     * include in menu only
     */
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
     * The search type handed to the expression builder; it is protected so subclasses can supply
     * another.
     */
    protected SearchType getDefaultSearchType() {
        return SearchDefinitions.CLC_OBJECT_SEARCH_TYPE;
    }

    /**
     * execute search action
     */
    protected void execute(ActionEvent e) throws Exception {
        // The editor is created reflectively by its id through its no-argument constructor. Any
        // failure here propagates out of execute.
        Editor ed = (Editor)manager.getEditorManager().getEditorClassById("searchEditor").getDeclaredConstructor()
                .newInstance();
        ClcObject[] currentObjects = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator()
                .getCurrentObjects();
        // Only the first current object decides the scope. With objects from two locations
        // selected, the search covers the first one's location.
        PersistenceModel pm = PersistenceModelManager.getInstance().getDefaultPersistenceModel();
        if (currentObjects != null && currentObjects.length > 0) {
            PersistenceStructure ps = currentObjects[0];
            if (ps != null)
                pm = ps.getPersistenceModel();
        }

        // The expression starts with a single default descriptor and is opened in the search
        // editor, wrapped in a PersistenceModelSearchObject.
        SearchExpressionBuilder builder = SearchExpressionBuilder.createBuilder(getDefaultSearchType(), pm);
        builder.addSearchDescriptor(SearchFactory.createDefaultDescriptor());
        manager.getWorkspaceManager().getCurrentWorkspace().edit(
                new ClcObject[] {new PersistenceModelSearchObject(builder.getSearchExpression())}, ed);
    }

    /**
     * get version number
     */
    public double getVersion() {
        return 1.0;
    }

    /**
     * create icon for action
     */
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/search_database");
    }

    /**
     * get class key
     */
    @Override
    public String getClassKey() {
        return CLASSKEY;
    }

}

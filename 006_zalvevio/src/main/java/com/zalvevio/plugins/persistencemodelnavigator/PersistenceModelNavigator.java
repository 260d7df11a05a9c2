/*
 * Builds a navigation panel that combines a lazily loaded tree of persistence structures with a
 * full-text search box and a result table, and answers selection, save, import, launch and delete
 * requests from whichever of the two areas last received user input (tracked in
 * areaWithActiveSelection). The tree records the order in which rows were selected, so
 * multi-selections come back in click order rather than row order. Saves and imports go to the
 * first selected container, or to the default location when nothing is selected. Deletes first
 * swap each selected node for a progress node, then remove the nodes one after another through
 * asynchronous callbacks, restoring the original nodes on failure. getComponent builds the tree
 * and search widgets once; getUserState and setUserState save and replay expansion, selection,
 * recent searches and scroll position, and cleanup unregisters the listeners added by init and by
 * the search panel.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.model.IndexStatus;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceListenerAdapter;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceStructureResultHandlerEventThread;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.VoidResultHandlerEventThread;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.datatypes.SaveNewAwareObject;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneSearchUtility;
import com.zalvevio.api.clc.persistence.fulltextsearch.SearchException;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.search.ui.SearchResultPageController;
import com.zalvevio.api.clc.tree.TreeNavigatorFontSettings;
import com.zalvevio.api.free.actions.ImporterData;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.framework.toolbar.ToolbarButton;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.actions.publickeys.PublicActionKeys;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorManager;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.framework.navigation.CanSelectPersistenceStructure;
import com.zalvevio.api.free.framework.navigation.ImportNavigator;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.PersistenceModelNavigatorImportableClipboardSource;
import com.zalvevio.api.free.framework.navigation.PersistenceModelNavigatorImportableNode;
import com.zalvevio.api.free.framework.navigation.PersistenceNavigator;
import com.zalvevio.api.free.framework.navigation.TypeRestrictors;
import com.zalvevio.api.free.framework.persistence.IteratorResultHandlerEventThread;
import com.zalvevio.api.free.framework.preferences.PreferenceSubscriber;
import com.zalvevio.api.free.framework.projecttree.NamePreferenceActionGroup;
import com.zalvevio.api.free.framework.projecttree.NamePreferences;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.JTextFieldHints;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.gui.components.CollapseExpandLabel;
import com.zalvevio.api.free.gui.components.PersistenceStructureTable;
import com.zalvevio.api.free.gui.components.TypeRestrictor;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.login.LogOutVeto;
import com.zalvevio.api.server.facade.model.login.LogoutListener;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.data.UnrecognizedClassResolverException;
import com.zalvevio.plugins.actions.OpenWithEditorAction;
import com.zalvevio.plugins.actions.importer.ImporterService;
import com.zalvevio.plugins.preferences.SearchHitsPreference;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;

/**
 * The main Navigation area. Includes a persistence model tree, a text field
 * and an area for displaying results.
 */
public class PersistenceModelNavigator extends ImportNavigator implements
    CanSaveObject, PersistenceNavigator, CanSelectPersistenceStructure,
    PersistenceModelNavigatorImportableClipboardSource {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
        "PersistenceModelNavigator");

    public static final String NAME = "Navigation Area";

    /**
     * Passed as the first argument of every logAction call in logCurrentType; it carries no data
     * and is used only through its identity.
     */
    private final Object uniqueLogActionObject = new Object();

    /**
     * Becomes true on the first mouse press in the tree and is never reset; once set, selectIds
     * does nothing, so a delayed restore of saved state cannot overwrite a selection the user has
     * already made.
     */
    private boolean onlyAllowUserSelection = false;

    /**
     * Query for selections in this navigator (even if this navigator is not the
     * visible one).
     * 
     * @return the selected persistence structures, or an empty array if no
     *         structures are selected.
     */
    public PersistenceStructure[] getSelectedStructures() {
        // Passing false lets the active area decide: the tree's selection if it owns the
        // selection, otherwise the search-result table's structures wrapped as detached nodes.
        final PersistenceStructureNode[] nodes = getSelectedNodes(false);
        final PersistenceStructure[] psts =
            new PersistenceStructure[nodes.length];
        // One structure per node in the same order, so the result is empty when nothing is
        // selected and never contains nulls, because getSelectedNodes drops nodes without a
        // structure.
        for (int i = 0; i < psts.length; i++) {
            psts[i] = nodes[i].get();
        }
        return psts;
    }

    /**
     * Enum for which type of selection was applied. Used when clearing the
     * selection history
     */
    private enum SelectionType {
        /**
         * recordSelectionOrder remembers the paths seen on a TREE_SELECTION call; a later MOUSE
         * call that finds exactly the same paths reuses the new paths found on that earlier call
         * instead of recomputing them.
         */
        MOUSE, TREE_SELECTION;
    }

    /**
     * Enum over which area owns the selection
     */
    private enum SelectionOwner {
        /**
         * The value held in areaWithActiveSelection picks the source for getCurrentStructures,
         * getCurrentObjects, getSelectedNodes and the save checks: the tree's selection or the
         * result table's selection.
         */
        PERSISTENCE_TREE, FULL_TEXT_SEARCH_AREA;
    }

    /**
     * Used for recording the order of selection of all the selected rows.
     */
    private final Map<TreePath, Integer> pathToSelectionOrder =
        new HashMap<>();

    /**
     * Next number handed out to a newly selected path; it only grows while some selection exists
     * and is reset to 0 when the tree selection becomes empty. Selecting A, then ctrl-clicking B
     * and C gives A=0, B=1, C=2.
     */
    private int curSelectionOrder;

    /**
     * Sorts selected tree paths by the numbers stored in pathToSelectionOrder, which is how
     * getSelectionPathsInSelectionOrder returns paths in click order.
     */
    private final Comparator<TreePath> selectionOrderComparator = new SelectionOrderComparator();

    /**
     * Paths as seen by the last TREE_SELECTION record; compared element by element with
     * Arrays.equals when the mouse press is recorded.
     */
    private TreePath[] selectionsByLastTreeSelection = null;

    /**
     * Paths that were new on that last TREE_SELECTION record, before any numbers were assigned to
     * them.
     */
    private List<TreePath> newSelectionsByLastTreeSelection = null;

    private PersistenceModelTree persistenceModelTree;

    private JScrollPane scroller;

    private PersistenceModelNavigatorTransferHandler transferHandler;

    private ClcAction refreshAction;

    private ClcAction updateAllAction;

    /**
     * Package-private so helpers can read it; set by the mouse and selection listeners of both
     * areas and by focusOnPersistenceTree, and starts with the tree.
     */
    SelectionOwner areaWithActiveSelection = SelectionOwner.PERSISTENCE_TREE;

    private PersistenceModelTreeModel treeModel;

    /**
     * Created in init as empty holders and cleared and refilled every time a popup is shown, so
     * their entries always match the selection at that moment.
     */
    private ActionGroup persistenceTreeContextGroup, fullTextContextGroup;

    /**
     * Modal dialog built once in initializeOutOfMemoryDialog and disposed in cleanup.
     */
    private ClcDialog memerror;

    /**
     * Kept in a field so cleanup can remove the same instance it registered in init; any change of
     * the name format re-renders every node.
     */
    private final NamePreferences.FormatListener formatListener = current -> {
        updateAllNodes();
    };

    /**
     * Busy indicator: created hidden in init, placed on the navigator toolbar by initToolbar and
     * handed out by getBusyLabel.
     */
    private JLabel bLabel;

    private JTextFieldHints searchField;

    /**
     * Newest first, without duplicates and at most MAXRECENTSEARCHES long; replaced wholesale when
     * setUserState finds saved searches.
     */
    private LinkedList<String> recentSearches = new LinkedList<>();

    private IncreaseFontAction increaseFontAction;

    private DecreaseFontAction decreaseFontAction;

    private static final int MAXRECENTSEARCHES = 10;

    /**
     * Last search performed that is a simple non-null, non-empty String.
     */
    private String latestSearchString = null;

    /**
     * Keys of the map built by getUserState and read back by setUserState; changing a string makes
     * state saved under the old key unreadable.
     */
    private static final String UKEY_TREE_EXPANSION =
        "PersistenceModelNavigator tree expansion";

    private static final String UKEY_SELECTED_IDS =
        "PersistenceModelNavigator tree selection";

    private static final String UKEY_LATESTSEARCHSTRING =
        "latest_search_string";

    private static final String UKEY_RECENT_SEARCHES = "recent_searches";

    private static final String UKEY_SCROLL_POSITION = "scroll_position";

    /**
     * The state that was set through the setUserState method.
     */
    private Serializable settingState = null;

    public static final String PLUGIN_GROUP = "free";

    /**
     * Registered with the login manager in init so a logout can be vetoed while server deletions
     * are running; removed again in cleanup.
     */
    private VetoOnDeleteLogoutListener logoutListener;

    // Full text search related components.

    private JPanel splitter;

    /**
     * Replaced by a new panel in initSearchPanel, which getComponent calls before adding
     * fullTextPanel to the splitter.
     */
    private JPanel fullTextPanel = new JPanel();

    private PersistenceStructureTable resultTable;

    private JScrollPane resultScroller;

    private SearchResultPageController resultInfoPanel;

    private JPanel searchingPanel;

    private NoResultPanel noResultsPanel;

    private JPanel parseErrorPanel;

    /**
     * True once results were shown or the result area was expanded; gates the Down-arrow jump from
     * the search field into the table and whether getUserState stores the latest search string.
     */
    private boolean isShowingResult;

    private JTextArea parseField;

    private JScrollPane parseScroller;

    private CollapseExpandLabel ceLabel;

    /**
     * Pushes changes of the search-hits preference into the page size of resultInfoPanel; removed
     * in cleanup.
     */
    private PreferenceSubscriber subscriber;

    /**
     * Clears the whole result table whenever any structure is removed anywhere, so the table never
     * lists a removed element; added in initSearchPanel and removed in cleanup.
     */
    private PersistenceListener persistenceListener;

    /**
     * No setup happens here; init wires actions and listeners, and getComponent builds the widgets
     * on first use.
     */
    public PersistenceModelNavigator() {
    }

    /**
     * Moves an existing entry to the front instead of duplicating it, then trims the oldest. With
     * [b, a], adding "a" gives [a, b]; adding an 11th distinct string drops the last entry.
     */
    private void addRecentSearch(String searchString) {
        if (recentSearches.contains(searchString)) {
            recentSearches.remove(searchString);
        }
        recentSearches.addFirst(searchString);
        if (recentSearches.size() > MAXRECENTSEARCHES) {
            recentSearches.removeLast();
        }
    }

    /**
     * Menu entry that replays one stored search expression; one instance is created per recent
     * search each time the magnifier menu opens.
     */
    private final class RecentSearchAction extends DefaultClcAction {

        private static final long serialVersionUID = -8400607486442296820L;

        private final String searchExpression;

        public RecentSearchAction(String searchExpression) {
            this.searchExpression = searchExpression;
        }

        @Override
        public String getName() {
            return searchExpression;
        }

        @Override
        protected void execute(ActionEvent e) {
            // Setting the field text first matters because searchWithField and searchAgain read
            // the query from the field, not from this action.
            searchField.setText(searchExpression);
            searchWithField();
        }

        @Override
        public boolean isInMenu() {
            return true;
        }

        @Override
        public String getClassKey() {
            return "KLJHJKL";
        }
    }

    /**
     * Built anew on every click of the magnifier icon, so the menu always reflects the current
     * recentSearches list.
     */
    private ActionGroup createRecentItemsActionGroup() {
        ActionGroup menuGroup = new ActionGroup(manager, "top",
            "Search/Recent Searches..", ActionGroup.AREATYPE, null);

        ActionGroup searchGroup = new ActionGroup(manager, "dd", "Search",
            ActionGroup.AREATYPE, menuGroup);
        ActionGroup recentGroup = new ActionGroup(manager, "klj",
            "Recent Searches", ActionGroup.AREATYPE, menuGroup);
        // Sorting is turned off so the entries keep the newest-first order of recentSearches.
        recentGroup.setShouldSortActions(false);

        searchGroup.setShowMenuIcons(false);
        recentGroup.setShowMenuIcons(false);

        // Disabled entry that only acts as a heading above the recent searches.
        ClcAction dummyClcAction = new DefaultClcAction() {

            private static final long serialVersionUID = 8806433902005464685L;

            @Override
            public String getName() {
                return "Recent Searches"; // TODO: localize
            }

            @Override
            protected void execute(ActionEvent e) {
                // Do nothing
            }

            @Override
            public boolean isInMenu() {
                return true;
            }

            @Override
            public String getClassKey() {
                return "lkj";
            }
        };
        // Each action is initialised with the workbench manager before it is added to a group, as
        // for every action built in this class.
        dummyClcAction.init(manager);
        dummyClcAction.setEnabled(false);
        recentGroup.addAction(dummyClcAction);

        ClcAction searchAction = new DefaultClcAction() {

            private static final long serialVersionUID = -7976732675589582509L;

            @Override
            public String getName() {
                return "Search"; // TODO: localize
            }

            @Override
            protected void execute(ActionEvent e) {
                searchWithField();
            }

            @Override
            public boolean isInMenu() {
                return true;
            }

            @Override
            public String getClassKey() {
                return "ldksgjf";
            }
        };
        searchAction.init(manager);
        searchGroup.addAction(searchAction);

        // Iterates the list as it is when the popup opens; searches run later appear the next time
        // the menu is built.
        for (String se : recentSearches) {
            ClcAction sa = new RecentSearchAction(se);
            sa.init(manager);
            recentGroup.addAction(sa);
        }
        return menuGroup;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClcHelpId() {
        return "project_navigator";
    }

    /**
     * Switches ownership back to the tree without touching either area's selection.
     */
    void focusOnPersistenceTree() {
        areaWithActiveSelection = SelectionOwner.PERSISTENCE_TREE;
    }

    @Override
    public int getPreferredLocation() {
        return 10;
    }

    @Override
    public boolean isTreeInFocus() {
        return areaWithActiveSelection == SelectionOwner.PERSISTENCE_TREE;
    }

    /**
     * Passes the copy or move bookkeeping straight to the tree model, which owns the nodes that
     * show copies in progress.
     */
    void registerCopyProcess(String containerId, PersistenceStructure beforeReference, PersistenceTransaction trans,
        Activity activity, boolean moveOperation) {
        treeModel.registerCopyProcess(containerId, beforeReference, trans, activity, moveOperation);
    }

    /**
     * Refresh all nodes
     */
    @Override
    public void refresh() {
        // The superclass refresh runs first; afterwards every node of the tree model is flushed so
        // it reloads from persistence.
        super.refresh();
        rebuildTree();
    }

    /**
     * Refresh nodes based on id
     *
     * @param ids Id's to refresh
     */
    public void refreshIds(final Collection<String> ids) {
        // A set, so a folder that contains several of the given ids is flushed only once.
        final Set<PersistenceStructureNode> nodesToRefresh = new HashSet<>();

        for (String id : ids) {
            try {
                // An id may be given either as an object URL string or as a plain persistence id;
                // isClcObjectUrl decides which lookup is used.
                final Optional<ClcObjectUrl> optionalUrl = isClcObjectUrl(id);
                PersistenceStructure structure;
                if (optionalUrl.isPresent()) {
                    final ClcObjectUrl objectUrl = optionalUrl.get();
                    structure = ClcUrlFactory.getPersistenceStructureFrom(manager, objectUrl);
                } else {
                    structure = PersistenceModelManager.getInstance().fetch(id);
                }
                // Ids that resolve to nothing are skipped without a log entry.
                if (structure == null) {
                    continue;
                }
                // find the folder/location containing it if loaded
                final PersistenceContainer parent = structure.getParent();
                // Starts from the parent, so the refreshed node is the nearest loaded container
                // that holds the structure, possibly several levels up.
                final PersistenceStructureNode node = findNodeForPersistenceContainerOrRecur(parent);
                if (node != null) {
                    nodesToRefresh.add(node);
                } else {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Did not find any node containing " + structure);
                    }
                }
            } catch (Exception e) {
                // Any failure for one id is logged at trace level only and the loop continues with
                // the remaining ids.
                LOGGER.trace("Failed to resolve " + id, e);
            }
        }
        for (PersistenceStructureNode node : nodesToRefresh) {
            // Flushing happens after all ids are resolved, so each collected node is flushed once
            // even if many ids point into it.
            node.flushRecursively();
        }
    }

    /**
     * Walks up the parent chain to the nearest container that has a loaded node. For element e in
     * folder f in location L, with f not loaded but L loaded, it skips e, misses f and returns L's
     * node; null if no ancestor is loaded.
     */
    private PersistenceStructureNode findNodeForPersistenceContainerOrRecur(PersistenceStructure ps) {
        if (ps == null) {
            return null; // root reached
        }
        final PersistenceContainer parent = ps.getParent();
        if (!(ps instanceof PersistenceContainer)) {
            return findNodeForPersistenceContainerOrRecur(parent);
        }
        // ps is container, try to fetch node
        final PersistenceStructureNode node = getNode(ps);
        if (node != null) {
            return node;
        }
        return findNodeForPersistenceContainerOrRecur(parent);
    }

    /**
     * Flush all nodes of the tree
     */
    private void rebuildTree() {
        // The tree model exists only after getComponent has built the tree, so a refresh before
        // that does nothing.
        if (treeModel != null) {
            treeModel.flushAllNodes();
        }
    }

    /**
     * Update all nodes in the tree
     */
    private void updateAllNodes() {
        // Expects the tree model to exist, i.e. getComponent to have run before a name-format
        // change arrives.
        treeModel.updateAllNodes();
    }

    private void postSelectedCount() {
        // Passing true counts the tree selection even when the result table owns the selection.
        PersistenceStructureNode[] selectedNodes = getSelectedNodes(true);
        int cnt = selectedNodes.length;
        manager.getMainFrame().postInformation(cnt + " element(s) are selected");
    }

    /**
     * Returns true only when the tree owns the selection, at least one node is selected, and no
     * selected node is recycled or is a location (PersistenceModel) itself.
     */
    public boolean canDeleteSelection() {
        if (areaWithActiveSelection == SelectionOwner.PERSISTENCE_TREE) {
            PersistenceStructureNode[] nodes = getSelectedNodes(true);
            if (nodes.length == 0) {
                return false;
            }
            for (PersistenceStructureNode node : nodes) {
                if (PersistenceUtil.isRecycled(node.get())) {
                    return false;
                }
                if (node.get() instanceof PersistenceModel) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts in-place editing on the lead selection path; nothing happens without a selection.
     */
    void editSelectedNode() {
        TreePath p = persistenceModelTree.getSelectionPath();
        if (p != null) {
            persistenceModelTree.startEditingAtPath(p);
        }
    }

    /**
     * Returning true turns on the type-restrictor group in the context menu and on the toolbar.
     */
    @Override
    protected boolean useTypeRestrictors() {
        return true;
    }

    @Override
    public void setTypeRestrictor(TypeRestrictor restrictor) {
        super.setTypeRestrictor(restrictor);
    }

    /**
     * Creates the two refresh actions once; init must call this before anything builds the context
     * menu or toolbar that refers to them.
     */
    private void initActions() {
        refreshAction = new DefaultClcAction() {
            private static final long serialVersionUID = 8264127840260519300L;

            @Override
            public void init(WorkbenchManager manager) {
                super.init(manager);
                // F5 without modifiers; the tree's key listener also triggers this action directly
                // on F5.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
            }

            @Override
            public String getName() {
                return "Update Folder"; // TODO: localize
            }

            @Override
            public double getVersion() {
                return 1.0;
            }

            @Override
            public String getClassKey() {
                return "refresh";
            }

            @Override
            public int getPreferredMenuLocation() {
                return 200;
            }

            @Override
            public ClcIcon createIcon() {
                DefaultClcIcon icon = new DefaultClcIcon("navigator/refresh");
                return icon;
            }

            @Override
            protected void execute(ActionEvent e) {
                TreePath selectionPath = persistenceModelTree.getSelectionPath();
                if (selectionPath != null) {
                    // With an element selected this is its parent folder, so refreshing from an
                    // element refreshes the folder around it.
                    PersistenceStructureNode node = getFirstSelectedContainer(true);
                    // A node for which isListing is true is skipped, so a second refresh is not
                    // started while it is still listing.
                    if (node != null && node.get() instanceof PersistenceContainer && !node.isListing()) {
                        node.refreshSubStructure(false, true);
                    }
                }
            }
        };

        refreshAction.init(manager);

        updateAllAction = new DefaultClcAction() {
            private static final long serialVersionUID = 6988199105071636194L;

            @Override
            public void init(WorkbenchManager manager) {
                super.init(manager);
            }

            @Override
            public String getName() {
                return "Update All"; // TODO: localize
            }

            @Override
            public double getVersion() {
                return 1.0;
            }

            @Override
            public String getClassKey() {
                return "refresh_all";
            }

            @Override
            public ClcIcon createIcon() {
                ClcIcon icon = new DefaultClcIcon("navigator/refresh");
                return icon;
            }

            @Override
            public int getPreferredMenuLocation() {
                return 200;
            }

            @Override
            protected void execute(ActionEvent e) {
                // Flushing first and then updating reloads every node rather than only
                // re-rendering the cached ones.
                treeModel.flushAllNodes();
                treeModel.updateAllNodes();
            }
        };

        updateAllAction.init(manager);
    }

    /**
     * Rebuilt on every popup over the result table, clearing whatever the previous popup added.
     */
    private void buildFullTextContextGroup() {
        ActionGroup showGroup = new ActionGroup(manager, "", "",
            ActionGroup.AREATYPE, null);
        fullTextContextGroup.clearActions();
        fullTextContextGroup.clearChildGroups();

        ClcAction showLocAction = new DefaultClcAction() {
            private static final long serialVersionUID = 5856700755996341824L;

            @Override
            public String getName() {
                return "Show Location"; // TODO: localize
            }

            @Override
            public ClcIcon createIcon() {
                return new DefaultClcIcon("actions/find_in_project");
            }

            @Override
            public boolean isInMenu() {
                return true;
            }

            @Override
            protected void execute(ActionEvent e) {
                // Only the first selected result is shown; setSelectedStructure expands the tree
                // down to it and selects it.
                PersistenceStructure[] structs = resultTable.getSelectedStructures();
                if (structs != null && structs.length > 0) {
                    PersistenceStructure structure = structs[0];

                    setSelectedStructure(structure);
                }
            }
        };

        showLocAction.init(manager);
        showGroup.addAction(showLocAction);

        ActionManager actionManager = getManager().getActionManager();
        showGroup.addAction(actionManager.getAction(PublicActionKeys.OPEN_ACTION));

        // Open with
        ActionGroup findActionGroup = new ActionGroup(actionManager
            .findActionGroup(PublicActionGroupKeys.OPEN_WITH_ACTIONGROUP_KEY), true);
        // Fills the open-with group with one entry per editor suitable for the first selected
        // structure.
        updateShowGroup(findActionGroup);
        showGroup.addActionGroup(findActionGroup);

        fullTextContextGroup.addActionGroup(showGroup);

        ActionGroup toolGroup = new ActionGroup(manager, "", "Toolbox",
            ActionGroup.AREATYPE, null);
        toolGroup.addActionGroup(StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP);
        fullTextContextGroup.addActionGroup(toolGroup);
        ActionGroup clipGroup = new ActionGroup(manager, "", "clip",
            ActionGroup.AREATYPE, null);
        clipGroup.addAction(manager.getActionManager()
            .getCopyAction());
        fullTextContextGroup.addActionGroup(clipGroup);
    }

    /**
     * Clears the group first, so an empty selection leaves it empty. Otherwise it adds one
     * OpenWithEditorAction per suitable editor for the class of the first selected object, but
     * none for a recycled object; a PersistenceExceptionUnchecked is swallowed, leaving only
     * entries added before it.
     */
    void updateShowGroup(ActionGroup group) {
        if (group != null) {
            group.clearActions();
            group.clearChildGroups();
            EditorManager editorManager = manager.getEditorManager();
            // getSelectedStructures follows the active area, so for the result-table menu this is
            // the first selected search result.
            if (getSelectedStructures().length == 0) {
                return;
            }
            try {
                ClcObject selectedObject = getSelectedStructures()[0].getObject();
                if (!PersistenceUtil.isRecycled(selectedObject)) {
                    Collection<Editor> editorCol = editorManager
                        .getSuitableEditors(new Class[] { selectedObject.getClass() });
                    for (Editor editor : editorCol) {
                        ClcAction action = new OpenWithEditorAction(editor, new ClcObject[] { selectedObject }, false);
                        action.init(manager);
                        action.setEnabled(true);
                        group.addAction(action);
                    }
                }
            } catch (PersistenceExceptionUnchecked unchecked) {
            }
        }
    }

    /**
     * Rebuilt before each tree popup so open-with entries, save-file entries and the name-format
     * selection match the current state; the sub groups are created with
     * persistenceTreeContextGroup or objectGroup as parent.
     */
    private void buildPersistenceTreeContextGroup() {
        persistenceTreeContextGroup.clearActions();
        persistenceTreeContextGroup.clearChildGroups();
        ActionGroup objectGroup = new ActionGroup(manager, "openstuff", "object stuff",
            ActionGroup.AREATYPE, persistenceTreeContextGroup);

        objectGroup.addAction(getManager().getActionManager()
            .getAction(PublicActionKeys.OPEN_ACTION));

        ActionGroup openWithGroup = manager.getActionManager()
            .findActionGroup(PublicActionGroupKeys.OPEN_WITH_ACTIONGROUP_KEY);

        ActionGroup group = new ActionGroup(openWithGroup, true);

        updateShowGroup(group);
        objectGroup.addActionGroup(group);

        if (useTypeRestrictors()) {
            getRestrictorGroup(this);
        }

        objectGroup.addActionGroup(StaticActionGroupDefinitions.FILE_NEW_SUB_GROUP);
        ActionGroup toolBoxGroup =
            new ActionGroup(manager, "toolbox", "Toolbox", ActionGroup.SUBMENUTYPE, objectGroup);
        toolBoxGroup.addActionGroup(StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP);
        ActionGroup clipGroup = new ActionGroup(manager, "clip", "Clipboard",
            ActionGroup.AREATYPE, persistenceTreeContextGroup);
        clipGroup.addAction(manager.getActionManager()
            .getAction("rename_action"));

        clipGroup.addAction(manager.getActionManager()
            .getCutAction());
        clipGroup.addAction(manager.getActionManager()
            .getCopyAction());

        clipGroup.addAction(manager.getActionManager()
            .getPasteAction());

        clipGroup.addAction(manager.getActionManager()
            .getDeleteAction());
        
        ActionGroup importExportGroup =
            new ActionGroup(manager, "io", "Import-Export", ActionGroup.AREATYPE, persistenceTreeContextGroup);
        
        importExportGroup.addAction(manager.getActionManager().getExportAction());
        importExportGroup.addAction(manager.getActionManager().getImportAction());

        addSaveFileObjectsAction(importExportGroup);

        ActionGroup folderGroup = new ActionGroup(manager, "folders", "Folder",
            ActionGroup.AREATYPE, persistenceTreeContextGroup);

        // Sorting, permissions and search actions are added only when the action manager has them
        // registered under these keys.
        ClcAction action = manager.getActionManager()
            .getAction("SortFolderAction");
        if (action != null) {
            folderGroup.addAction(action);
        }

        ClcAction paction = manager.getActionManager()
            .getAction("Permissions");
        if (paction != null) {
            folderGroup.addAction(paction);
        }

        folderGroup.addAction(refreshAction);

        ClcAction action1 = manager.getActionManager()
            .getAction("persistence_searchaction");
        if (action1 != null) {
            folderGroup.addAction(action1);
        }

        ActionGroup locationGroup = new ActionGroup(manager, "locations",
            "Location", ActionGroup.AREATYPE, persistenceTreeContextGroup);
        locationGroup.addActionGroup(StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP);
        locationGroup.addAction(manager.getActionManager().getAction("empty_recycle"));
        locationGroup.addAction(manager.getActionManager().getAction("restore_action"));

        ActionGroup formatGroup = new ActionGroup(manager, "format", "Format",
            ActionGroup.AREATYPE, persistenceTreeContextGroup);

        // The cast assumes the child group registered under this key is a
        // NamePreferenceActionGroup; its checked entry is then synchronised with the name
        // preferences.
        NamePreferenceActionGroup npag = (NamePreferenceActionGroup) manager.getActionManager()
            .findActionGroup("tree_node_properties")
            .getChildGroup("namepreference_group");
        formatGroup.addActionGroup(npag);

        NamePreferences np = (NamePreferences) manager.getPreferenceManager()
            .getPluginById("pref_namesettings");

        npag.setCurrentSelection(np.getCurrentSelection());

        // The custom group is appended only when it exists and has content.
        if (getCustomActionGroup() != null && !getCustomActionGroup().isEmpty()) {
            persistenceTreeContextGroup.addActionGroup(getCustomActionGroup());
        }

    }
    
    /**
     * Adds the save action only when the selection contains file objects, passing exactly those
     * objects to it.
     */
    private void addSaveFileObjectsAction(ActionGroup targetGroup) {
        List<FileObject> selectedFileObjects = Stream.of(getSelectedStructures())
            .filter(p -> p instanceof FileObject)
            .map(p -> (FileObject) p)
            .toList();
        
        if(!selectedFileObjects.isEmpty()) {
            SaveExternalFilesAction saveFilesAction = new SaveExternalFilesAction(selectedFileObjects);
            saveFilesAction.init(manager);
            targetGroup.addAction(saveFilesAction);
        }
    }

    /**
     * Order matters: the superclass init provides the manager used below, initActions must run
     * before any menu or toolbar refers to the refresh actions, and the listeners registered here
     * are removed again in cleanup.
     */
    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        bLabel = new JLabel(IconLoader.loadIcon("actions/browse_16_n_p.png"));
        bLabel.setText("Updating...");
        bLabel.setVisible(false);
        initActions();
        // Placeholder groups; their contents are filled by the build methods each time a popup is
        // shown.
        persistenceTreeContextGroup = new ActionGroup(manager, "null", "null",
            ActionGroup.AREATYPE, null);
        fullTextContextGroup = new ActionGroup(manager, "null", "null",
            ActionGroup.AREATYPE, null);

        initializeOutOfMemoryDialog();

        NamePreferences np = (NamePreferences) WorkbenchManager.getSharedInstance().getPreferenceManager()
            .getPluginById("pref_namesettings");
        np.addFormatListener(formatListener);
        logoutListener = new VetoOnDeleteLogoutListener();
        ServerFacadeImpl.getFacade().getLoginManager().addListener(logoutListener);

    }

    /**
     * The window found for the tree decides whether the dialog is owned by a Dialog or by a Frame;
     * the dialog is modal and centred on the current main frame.
     */
    private void initializeOutOfMemoryDialog() {
        final Window windowOfTree = ClcMessages.getDialogOrFrame(persistenceModelTree);
        memerror = (windowOfTree instanceof Dialog)
            ? new ClcDialog((Dialog) windowOfTree, "OK", null, null)
            : new ClcDialog((Frame) windowOfTree, "OK", null, null);
        memerror.setComponent(new JLabel(
            "<html>Could not import file since the application is out of memory.<BR>" + " Please contact "
                + StringResources.SUPPORT_MAIL + " for guidance. <BR>" + " At this point it is necessary to restart the workbench. "));
        memerror.setSize(320, 200);
        memerror.setTitle("Not enough memory");
        memerror.setLocationRelativeTo(manager.getCurrentMainFrame());
        memerror.setModal(true);
    }

    /**
     * Walks rows from the bottom up because collapsing a row removes the rows below it; with rows
     * 0 to 5, collapsing row 1 first would shift rows 2 to 5 away, while going from 5 down to 0
     * visits every row.
     */
    private void collapseNodes() {
        for (int cnt = persistenceModelTree.getRowCount() - 1; cnt >= 0; cnt--) {
            persistenceModelTree.collapseRow(cnt);
        }
    }

    @Override
    public JComponent getBusyLabel() {
        return bLabel;
    }

    @Override
    public void initToolbar() {
        // The toolbar is filled in a later event-queue turn, after the call that asked for it has
        // returned.
        SwingUtilities.invokeLater(() -> {
            ClcAction collapseAction = new DefaultClcAction() {
                private static final long serialVersionUID = 6300505082323274952L;

                @Override
                public void init(WorkbenchManager manager) {
                    super.init(manager);
                }

                @Override
                public String getName() {
                    return "Collapse All"; // TODO: Localize
                }

                @Override
                protected void execute(ActionEvent e) {
                    collapseNodes();
                }

                @Override
                public ClcIcon createIcon() {
                    ClcIcon icon = new DefaultClcIcon("navigator/collapse");
                    return icon;
                }

                @Override
                public String getClassKey() {
                    return "jkhjfksdh";
                }
            };

            collapseAction.init(manager);
            getNavigatorToolbar().addAction(collapseAction);

            // One location action is added directly, several are shown as a group, and none adds
            // nothing.
            List<ClcAction> locationActions =
                StaticActionGroupDefinitions.FILE_NEW_LOCATION_GROUP.getContainedActions();
            if (locationActions.size() > 0) {
                if (locationActions.size() == 1) {
                    getNavigatorToolbar().addAction(locationActions.get(0));
                } else {
                    getNavigatorToolbar().addActionGroup(
                        StaticActionGroupDefinitions.FILE_NEW_LOCATION_GROUP);
                }
            }
            ClcAction[] actions = getContextActions();
            for (ClcAction action : actions) {
                getNavigatorToolbar().addAction(action);
            }

            getNavigatorToolbar().addFiller();

            getNavigatorToolbar().addComponent(bLabel);

            decreaseFontAction = new DecreaseFontAction();
            decreaseFontAction.init(manager);
            getNavigatorToolbar().addAction(decreaseFontAction);
            // The enabled states start from the font settings and are updated afterwards by
            // FontSizeListenerImpl whenever the font size changes.
            decreaseFontAction.setEnabled(TreeNavigatorFontSettings.getInstance().canDecreaseFontSize());

            increaseFontAction = new IncreaseFontAction();
            increaseFontAction.init(manager);
            getNavigatorToolbar().addAction(increaseFontAction);
            increaseFontAction.setEnabled(TreeNavigatorFontSettings.getInstance().canIncreaseFontSize());

            if (useTypeRestrictors()) {
                getNavigatorToolbar().addActionGroup(getRestrictorGroup(this));
            }
        });
    }

    /**
     * Returns the actions for the navigator toolbar: the new folder action, if
     * present, and the update all action.
     */
    public ClcAction[] getContextActions() {
        // The new-folder action is included only when it is registered; the update-all action is
        // always last.
        List<ClcAction> actions = new ArrayList<>();
        ClcAction nfAction = manager.getActionManager()
            .getAction("pmn_new_folder");
        if (nfAction != null) {
            actions.add(nfAction);
        }
        actions.add(updateAllAction);
        return actions.toArray(new ClcAction[actions.size()]);
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "persistencemodel_navigator";
    }

    /**
     * Starts the search for the container's copy node at the tree root.
     */
    void getRidOfCopyNode(String persistenceContainerId, PersistenceTransaction trans) {
        getRidOfCopyNode(persistenceContainerId,
            (PersistenceStructureNode) persistenceModelTree.getModel().getRoot(), trans);
    }

    /**
     * Called when the tree changes during a drag: if the remembered drop index now exceeds the
     * child count, or the target node was cleaned up, a synthetic drag-over is sent so the drop
     * target is recomputed.
     */
    void refreshDropLocation() {
        final JTree.DropLocation dropLocation = persistenceModelTree.getDropLocation();
        if (dropLocation != null) {
            if (dropLocation.getPath() != null && persistenceModelTree.getDropTarget() != null) {
                final Object lastPathComponent = dropLocation.getPath().getLastPathComponent();
                // if child index larger than node children count, or last path component cleaned up,
                // simulate drag over to try and keep the drop target visible
                if (dropLocation.getChildIndex() > treeModel.getChildCount(lastPathComponent)
                    || (lastPathComponent instanceof PersistenceStructureNode
                    && ((PersistenceStructureNode) lastPathComponent).isCleanedUp())) {
                    final DropTarget dropTarget = persistenceModelTree.getDropTarget();
                    // The event has drop action 0 and source actions 0; only its location matters
                    // for recomputing the drop target.
                    final DropTargetDragEvent dragEvent =
                        new DropTargetDragEvent(dropTarget.getDropTargetContext(), dropLocation.getDropPoint(),
                            0, 0);
                    try {
                        dropTarget.dragOver(dragEvent);
                    } catch (IndexOutOfBoundsException | NullPointerException e) {
                        // Ignore a failed drag over
                    }
                }
            }
        }
    }

    /**
     * Descends only through container nodes whose children are loaded and stops at the container
     * whose id matches, without looking below it; element nodes end the search on their branch.
     */
    private void getRidOfCopyNode(String persistenceContainerId, PersistenceStructureNode node,
        PersistenceTransaction trans) {
        if (node.get() instanceof PersistenceContainer) {
            if (node.get() != null && node.get().getId().equals(persistenceContainerId)) {
                node.getRidOfTheCopyNode(trans);
            } else if (!node.childrenAreNull()) {
                List<PersistenceStructureNode> children = node.getChildren();
                for (PersistenceStructureNode pNode : children) {
                    getRidOfCopyNode(persistenceContainerId, pNode, trans);
                }
            }
        }
    }

    /**
     * Undoes the registrations from init and initSearchPanel, disposes the dialog and releases the
     * tree model and transfer handler.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        NamePreferences np = (NamePreferences) manager.getPreferenceManager()
            .getPluginById("pref_namesettings");
        np.removeFormatListener(formatListener);
        manager.getPreferenceManager()
            .removePreferenceSubscriber(subscriber);
        PersistenceModelManager.getInstance().removeListener(persistenceListener);
        memerror.dispose();
        treeModel.cleanup();
        if (transferHandler != null) {
            transferHandler.cleanup();
        }
        if (logoutListener != null) {
            ServerFacadeImpl.getFacade().getLoginManager().removeLogoutListener(logoutListener);
        }
        // Set to null after cleanup so a second cleanup call does not unregister the font listener
        // twice.
        if (fontListener != null) {
            fontListener.cleanup();
            fontListener = null;
        }
    }

    /**
     * Delegates with null, leaving the on-failure behaviour to the importer.
     */
    @Override
    public void importFiles(final File[] files, final ImportPlugin forcedPlugin,
        final boolean forceImportAsExternalFile) {
        importFiles(files, forcedPlugin, forceImportAsExternalFile, null);
    }

    /**
     * import with the ability to specify that all files in the import must success or fail as external file (without plugin suggestion)
     */
    void importFiles(final File[] files, final ImportPlugin forcedPlugin,
        final boolean forceImportAsExternalFile, final Boolean createExternalFileOnFailure) {
        // The target is the first selected tree container, or the parent of a selected element; no
        // target or the root container is rejected with a message.
        final PersistenceStructureNode firstSelectedParent = getFirstSelectedContainer(true);
        if (firstSelectedParent == null
            || firstSelectedParent.get() instanceof PersistenceModelManager) {
            ClcMessages.showInformation(persistenceModelTree,
                "You need to select an active folder or location to import.", "Import");
            return;
        }
        if (PersistenceUtil.isRecycled(firstSelectedParent.get())) {
            ClcMessages.showInformation(persistenceModelTree,
                "You cannot import into the Recycle Bin", "Illegal operation");
            return;
        }
        expandNode(firstSelectedParent);
        // A forced external import ignores forcedPlugin. The type is EXTERNAL when forced, AUTO
        // when no plugin remains, and MANUAL when a plugin was given and not forced.
        ImportPlugin plugin = (forceImportAsExternalFile ? null : forcedPlugin);
        final ClcProcess importerProcess =
            ImporterService.newImportProcess(files, firstSelectedParent.get(), manager,
                plugin, forceImportAsExternalFile
                    ? ImporterData.IMPORTTYPE.EXTERNAL
                    : ((plugin == null)
                        ? ImporterData.IMPORTTYPE.AUTO
                        : ImporterData.IMPORTTYPE.MANUAL),
                createExternalFileOnFailure);
        // The process is started first and then registered with the process manager.
        importerProcess.start();
        manager.getProcessManager().addProcess(importerProcess);
    }

    /**
     * Returns null when saving is possible and otherwise a message explaining why not.
     */
    @Override
    public String canSaveInCurrentState() {
        // Nodes come from the active area: tree nodes, or detached nodes wrapping the selected
        // search results.
        final PersistenceStructureNode[] nodes = getSelectedNodes(false);
        if (areaWithActiveSelection == SelectionOwner.PERSISTENCE_TREE) {
            if (nodes.length > 0) {
                final PersistenceStructureNode node0 = nodes[0];
                final PersistenceStructure structure = node0.get();
                // An inactive location is rejected before any permission check.
                if (structure != null && structure instanceof PersistenceModel
                    && !((PersistenceModel) structure).isActive()) {
                    return "Location is not active";
                }
                // A selected container needs its own cached write permission; a selected element
                // needs its parent's, because the object would be saved next to it.
                if (structure instanceof PersistenceContainer) {
                    if (node0.getCachedWritePermission()) {
                        return null;
                    }
                    return "User does not have write permission to " + nodes[0].toString();
                }
                // add to containing folder... check permissions...

                if (node0.getParent().getCachedWritePermission()) {
                    return null;
                } else {
                    return "User does not have write permission to " + node0.toString();
                }
            }
            return "You have to select an element for save location";
        } else if (areaWithActiveSelection == SelectionOwner.FULL_TEXT_SEARCH_AREA
            && nodes != null && nodes.length == 1) {
            final PersistenceStructureNode node = nodes[0];
            // The type must equal FolderObject.class exactly; any other result, including a
            // subclass type, is refused.
            if (node.get().getType().equals(FolderObject.class)) {
                return null;
            } else {
                return "You have to select a folder in search result";
            }
        } else {
            return "Not a valid selection";
        }
    }

    @Override
    public boolean saveObject(final ClcObject object, final SaveHandler saveHandler,
        final SaveObjectSettings settings, Activity activity) {
        // Without a selection this is the default location's node; null, or the root container,
        // means nothing is saved and false is returned.
        final PersistenceStructureNode parent = getFirstSelectedContainer(false);
        if (parent == null) {
            return false;
        }
        final PersistenceContainer pc = (PersistenceContainer) parent.get();
        if (pc instanceof PersistenceModelManager) {
            return false;
        }
        if (object instanceof SaveNewAwareObject) {
            // 30% of the progress is assigned to preparing the new object and the remaining 70% to
            // the insert, so a preparation that finishes reports 0.3 of the whole.
            final double fraction = 0.3;
            Activity prepareSaveActivity = activity.getChildActivity(fraction);
            try {
                final boolean saveNewObjectOK =
                    ((SaveNewAwareObject) object).prepareSaveNewObject(prepareSaveActivity);
                // Only a false result from prepareSaveNewObject stops the save, notifying the
                // handler.
                if (!saveNewObjectOK) {
                    if (saveHandler != null) {
                        saveHandler.savingFailed(object);
                    }
                    return false;
                }
            } catch (InterruptedException e) {
                // not reported
            } catch (PersistenceException e) {
                popupSaveFailed(object, e);
            }
            // Also reached after an interrupted or failed preparation, since both catches fall
            // through; the insert below then still runs.
            prepareSaveActivity.setProgress(1);
            Activity remainingActivity = activity.getChildActivity(1 - fraction);
            activity = remainingActivity;
        }
        PersistenceStructure reference = null;

        // If the first selected tree node is an element, the new object is inserted before it; a
        // selected container gives a null reference.
        final PersistenceStructureNode firstSelectedNode = getFirstSelectedNode(true);

        PersistenceStructure firstSelected = null;
        if (firstSelectedNode != null) {
            firstSelected = firstSelectedNode.get();
        }

        if (firstSelected != null && firstSelected instanceof PersistenceElement) {
            reference = firstSelected;
        }

        final boolean synchronous = settings.isSynchronous();

        if (synchronous) {
            saveObjectSynchronous(object, pc, reference, saveHandler, activity);
        } else {
            saveObjectAsynchronous(object, pc, reference, saveHandler, activity);
        }
        return true;
    }

    /**
     * The usage count is raised for the whole insert and lowered in finally whether the insert
     * succeeded, failed or was interrupted.
     */
    private void saveObjectSynchronous(final ClcObject object, final PersistenceContainer pc,
        final PersistenceStructure reference, final SaveHandler saveHandler, Activity activity) {
        object.increaseUsage();
        try {
            PersistenceStructure res = pc.insertBefore(object, null, reference, activity);
            if (saveHandler != null) {
                saveHandler.objectSaved(res.getObject());
            }
        } catch (PersistenceException e) {
            if (saveHandler != null) {
                saveHandler.savingFailed(object);
            }
            popupSaveFailed(object, e);
        } catch (InterruptedException e) {
            // NOP
        } finally {
            try {
                object.decreaseUsage();
            } catch (PersistenceExceptionUnchecked p) {
                LOGGER.error("Could not decrease usage on " + object.getName() + " after failed insert:", p);
            }
        }
    }

    /**
     * The usage count is raised before the call returns and lowered in whichever callback runs, on
     * success or on failure.
     */
    private void saveObjectAsynchronous(final ClcObject object, final PersistenceContainer pc,
        final PersistenceStructure reference, final SaveHandler saveHandler, Activity activity) {
        object.increaseUsage();
        pc.insertBefore(new PersistenceStructureResultHandlerEventThread() {
            @Override
            protected void handleException(PersistenceException e) {
                if (saveHandler != null) {
                    saveHandler.savingFailed(object);
                }
                try {
                    object.decreaseUsage();
                } catch (PersistenceExceptionUnchecked p) {
                    LOGGER.error("Could not decrease usage on " + object.getName() + " after failed insert:", e);
                }
                popupSaveFailed(object, e);
            }

            @Override
            protected void handleResult(PersistenceStructure res) {
                if (saveHandler != null) {
                    saveHandler.objectSaved(res.getObject());
                }
                object.decreaseUsage();
            }
        }, object, null, reference, activity);
    }

    /**
     * The exception handler is looked up by exception class and cast to GuiExceptionHandler to
     * show a failure dialog over the tree.
     */
    private void popupSaveFailed(ClcObject object, Exception e) {
        ((GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(e.getClass()))
            .showOperationFailedDialog(persistenceModelTree, e, "Saving failed",
                "Could not save the object " + object.getName());
    }

    /**
     * Enables the new-folder action only when a container can be found for the selection and it is
     * not recycled; does nothing when the action is not registered.
     */
    private void updateNewFolderOperation() {
        // Check if the first selected node is a container.
        PersistenceStructureNode node = getFirstSelectedContainer(true);
        if (manager.getActionManager()
            .getAction("pmn_new_folder") != null) {
            manager.getActionManager()
                .getAction("pmn_new_folder")
                .setEnabled(node != null && !PersistenceUtil.isRecycled(node.get()));
        }
    }

    /**
     * Only the vertical band of each selected row is tested, so a click anywhere across a selected
     * row counts; y exactly on a row edge does not count.
     */
    private boolean inBoundsOfSelectedNodes(int x, int y) {
        TreePath[] tp = persistenceModelTree.getSelectionPaths();
        if (tp == null) {
            return false;
        }
        for (TreePath element : tp) {
            Rectangle r = persistenceModelTree.getPathBounds(element);
            if (r != null && y > r.getMinY() && y < r.getMaxY()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Used for keyboard popups: opens at the centre of the first selected path, or at 0,0 when
     * nothing is selected.
     */
    private void showPopupForSelection() {
        TreePath[] tp = persistenceModelTree.getSelectionPaths();

        if (tp == null) {
            popPersistenceTreeContextMenu(0, 0);
            return;
        }

        Rectangle r = persistenceModelTree.getPathBounds(tp[0]);
        popPersistenceTreeContextMenu((int) r.getCenterX(), (int) r.getCenterY());
    }

    /**
     * True when y lies strictly inside the vertical band of the row closest to the point.
     */
    private boolean hitNode(int x, int y) {
        TreePath tp = persistenceModelTree.getClosestPathForLocation(x, y);
        if (tp != null) {
            Rectangle r = persistenceModelTree.getPathBounds(tp);
            if (y > r.getMinY() && y < r.getMaxY()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * A click on a selected row keeps a multi-selection; a click on another row selects that row;
     * an empty tree shows the menu without a selection; otherwise the nearest row is selected.
     */
    private void handlePopupTrigger(MouseEvent e) {
        persistenceModelTree.requestFocus();
        int x = e.getX();
        int y = e.getY();

        if (inBoundsOfSelectedNodes(x, y)) {
            popPersistenceTreeContextMenu(x, y);
            return;
        }
        if (hitNode(x, y)) {
            TreePath tp = persistenceModelTree.getClosestPathForLocation(x, y);
            persistenceModelTree.setSelectionPath(tp);
            popPersistenceTreeContextMenu(x, y);
            return;
        }

        if (((PersistenceStructureNode) persistenceModelTree.getModel().getRoot()).getChildren().size() == 0) {
            popPersistenceTreeContextMenu(x, y);
            return;
        }

        TreePath tp = persistenceModelTree.getClosestPathForLocation(x, y);
        persistenceModelTree.setSelectionPath(tp);
        popPersistenceTreeContextMenu(x, y);
    }

    /**
     * In the normal window the full context menu is built; in a non-save dialog only the
     * add-folder-contents menu is offered for a single selected container; in a save dialog
     * nothing is shown.
     */
    private void popPersistenceTreeContextMenu(int displayX, int displayY) {
        if (!isDialogContext()) {
            // Building and showing are deferred to a later event-queue turn, after the current
            // mouse or key event has been handled.
            SwingUtilities.invokeLater(() -> {
                buildPersistenceTreeContextGroup();
                activateMainWindow();
                JPopupMenu popup = persistenceTreeContextGroup.getPopup();

                ShowAllRecycleBinsAction.addActionToPersistenceTreeMenu(popup, this);

                popup.show(persistenceModelTree, displayX, displayY);
            });
        } else if (!isSaveContext()) {
            final PersistenceStructureNode[] nodes = getSelectedNodes(true);
            if (nodes.length == 1 && nodes[0].get() instanceof PersistenceContainer) {
                JPopupMenu menu = new ClcPopupMenu();
                ClcAction action1 = new ClcAction() {
                    private static final long serialVersionUID = 1673189985595539157L;

                    @Override
                    protected ClcIcon createIcon() {
                        return new DefaultClcIcon("actions/next_folder");
                    }

                    @Override
                    public boolean appliesTo(Class<?>[] typeList) {
                        return true;
                    }

                    @Override
                    public String getName() {
                        return "Add folder contents"; // TODO: localize
                    }

                    @Override
                    public int getPreferredMenuLocation() {
                        return 0;
                    }

                    @Override
                    public boolean isInToolBar() {
                        return false;
                    }

                    @Override
                    public boolean isInMenu() {
                        return true;
                    }

                    @Override
                    public double getVersion() {
                        return 0;
                    }

                    @Override
                    public String getClassKey() {
                        return "dslkfgjfdfs";
                    }

                    @Override
                    protected void execute(final ActionEvent ae) {
                        Window w = SwingUtilities.getWindowAncestor(persistenceModelTree);
                        final PersistenceContainer pc = (PersistenceContainer) nodes[0].get();
                        Activity progressMeasurer = new ProgressMeasurer();
                        progressMeasurer.setProgress(Double.NaN);
                        Runnable inside = () -> {
                            try {
                                // false adds only the direct contents of the folder, without
                                // entering sub folders.
                                ArrayList<Exception> elist = addContent(pc, progressMeasurer, false);
                                // All collected exceptions are joined into one message with their
                                // stack traces, shown once if there were any.
                                String msg = "Got " + elist.size() + " errors while adding from folder "
                                    + pc.getName() + Platform.getLineSeparator();
                                for (Exception e : elist) {
                                    StringBuilder stack = new StringBuilder();
                                    for (StackTraceElement ste : e.getStackTrace()) {
                                        stack.append(ste.toString() + Platform.getLineSeparator());
                                    }
                                    msg = msg + e.getMessage() + Platform.getLineSeparator() + stack.toString()
                                        + Platform.getLineSeparator() + Platform.getLineSeparator();
                                }

                                if (elist.size() > 0) {
                                    Exception bigException = new Exception(msg);
                                    ((GuiExceptionHandler) manager.getExceptionHandlerRegister()
                                        .getHandler(bigException.getClass())).showOperationFailedDialog(
                                        persistenceModelTree, bigException, "Error while adding some of the elements",
                                        bigException.getMessage());
                                }
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        };

                        // The adding runs under a busy dialog with progress and inside a memory
                        // handler, so running out of memory during a large folder is handled
                        // there.
                        BusyDialog.showBusyMessageWithProgress(
                            "Adding contents of " + pc.getName(), w,
                            progressMeasurer, () -> {
                                MemoryUtil.MemoryHandler mh =
                                    MemoryUtil.createMemoryHandler(getManager(),
                                        "Too many elements"); // FIXME: localize
                                mh.handle(inside);
                            });
                    }
                };

                ClcAction action2 = new ClcAction() {
                    private static final long serialVersionUID = 1673189985595539157L;

                    @Override
                    protected ClcIcon createIcon() {
                        return new DefaultClcIcon("actions/next_folder");
                    }

                    @Override
                    public boolean appliesTo(Class<?>[] typeList) {
                        return true;
                    }

                    @Override
                    public String getName() {
                        return "Add folder contents (recursively)"; // TODO: localize
                    }

                    @Override
                    public int getPreferredMenuLocation() {
                        return 0;
                    }

                    @Override
                    public boolean isInToolBar() {
                        return false;
                    }

                    @Override
                    public boolean isInMenu() {
                        return true;
                    }

                    @Override
                    public double getVersion() {
                        return 0;
                    }

                    @Override
                    public String getClassKey() {
                        return "dslkfgjfdfs";
                    }

                    @Override
                    protected void execute(final ActionEvent ae) {
                        final Window w = SwingUtilities.getWindowAncestor(persistenceModelTree);
                        final PersistenceContainer pc = (PersistenceContainer) nodes[0].get();
                        Activity progressMeasurer =
                            new ProgressMeasurer();
                        progressMeasurer.setProgress(Double.NaN);
                        Runnable inside = () -> {
                            try {
                                ArrayList<Exception> elist =
                                    addContent(pc, progressMeasurer, true);
                                String msg = "Got " + elist.size()
                                    + " errors while adding from folder " + pc.getName() + Platform.getLineSeparator(); // TODO:
                                                                                                                        // localize
                                for (Exception e : elist) {
                                    StringBuilder stack = new StringBuilder();
                                    for (StackTraceElement ste : e.getStackTrace()) {
                                        stack.append(ste.toString() + Platform.getLineSeparator());
                                    }
                                    msg = msg + e.getMessage() + Platform.getLineSeparator()
                                        + stack.toString() + Platform.getLineSeparator()
                                        + Platform.getLineSeparator();
                                }
                                if (elist.size() > 0) {
                                    Exception bigException = new Exception(msg);
                                    ((GuiExceptionHandler) manager
                                        .getExceptionHandlerRegister()
                                        .getHandler(bigException.getClass()))
                                            .showOperationFailedDialog(
                                                persistenceModelTree,
                                                bigException,
                                                "Error while adding some of the elements",
                                                bigException.getMessage());

                                }
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        };

                        BusyDialog.showBusyMessageWithProgress(
                            "Adding contents of " + pc.getName(),
                            w,
                            progressMeasurer,
                            () -> {
                                MemoryUtil.MemoryHandler mh =
                                    MemoryUtil
                                        .createMemoryHandler(getManager(),
                                            "Too many elements");
                                mh.handle(inside);
                            });
                    }
                };
                action1.init(manager);
                menu.add(action1);
                action2.init(manager);
                menu.add(action2);
                menu.show(persistenceModelTree, displayX, displayY);
            }

        }
    }

    /**
     * Launches the contents of a container, optionally descending into
     * sub-folders (recycle bins are skipped).
     *
     * @param container the container to add from
     * @param progress progress and stop handling
     * @param recursively whether to descend into sub-folders
     * @return the exceptions met while adding
     * @throws InterruptedException
     * @throws OutOfMemoryError
     */
    private ArrayList<Exception> addContent(PersistenceContainer container,
        Activity progress, boolean recursively) throws OutOfMemoryError, InterruptedException {
        // Checked at entry and for every listed item, so a stop request ends the walk between
        // items.
        progress.checkStop();
        ArrayList<Exception> exceptions = new ArrayList<>();
        try {

            Iterator<PersistenceStructure> list = container.list();
            ArrayList<ClcObject> toAdd = new ArrayList<>();

            while (list.hasNext()) {
                progress.checkStop();

                // Objects are launched in batches: a batch goes out when it holds more than 10, so
                // 25 elements give batches of 11, 11 and 3.
                if (toAdd.size() > 10) {
                    launchObjects(toAdd.toArray(new ClcObject[toAdd.size()]));
                    toAdd.clear();
                }

                PersistenceStructure ps = list.next();

                // Folders and locations are entered when recursive and otherwise skipped; a
                // recycle bin is not entered and falls through to the code below like an element.
                if (ps instanceof PersistenceContainer) {
                    if (!(ps instanceof RecycleBin)) {
                        // Go into folders and locations, but not recycle bins
                        if (recursively) {
                            // The pending batch is launched before descending, so objects open in
                            // listing order.
                            if (toAdd.size() > 0) {
                                launchObjects(toAdd
                                    .toArray(new ClcObject[toAdd.size()]));
                                toAdd.clear();
                            }
                            ArrayList<Exception> ae = addContent(
                                (PersistenceContainer) ps,
                                    progress,
                                    recursively);
                            exceptions.addAll(ae);
                        }
                        continue;
                    }
                }
                progress.setCurrentActivity("Adding from directory: '"
                    + container.getName()); // TODO: localize
                try {
                    // With a restrictor only accepted structures are added; without one every
                    // object is added.
                    if (getTypeRestrictor() != null) {
                        if (acceptedByRestrictor(getTypeRestrictor(), ps)) {
                            toAdd.add(ps.getObject());
                        }
                    } else {
                        ClcObject obj = ps.getObject();
                        toAdd.add(obj);
                    }
                } catch (OutOfMemoryError oome) {
                    throw oome;
                } catch (Exception e) {
                    exceptions.add(e);
                }
            }
            if (toAdd.size() > 0) {
                launchObjects(toAdd.toArray(new ClcObject[toAdd.size()]));
                toAdd.clear();
            }

        } catch (InterruptedException ie) {
            // An interrupt ends the walk and returns the failures collected so far; other failures
            // are added to the list.
            return exceptions;
        } catch (Exception ie) {
            exceptions.add(ie);
        }

        return exceptions;
    }

    /**
     * Panel shown in the result area when a search finds nothing.
     */
    private class NoResultPanel extends JPanel {

        private static final long serialVersionUID = -8452959515365396150L;

        private final JTextArea msgFld;

        public NoResultPanel() {
            super(new GridBagLayout());

            msgFld = new JTextArea();
            msgFld.setEditable(false);
            msgFld.setLineWrap(true);
            msgFld.setWrapStyleWord(true);
            msgFld.setFont(UIManager.getFont("OptionPane.font"));
            msgFld.setFont(msgFld.getFont().deriveFont(12f));
            msgFld.setOpaque(false);
            this.add(msgFld,
                new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                    new Insets(2, 2, 2, 2), 0, 0));

            JPanel filler = new JPanel();
            this.add(filler,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                    new Insets(2, 2, 2, 2), 0, 0));
        }

        /**
         * Resets the message text each time an empty result is shown.
         */
        public void update() {
            String preInfo = "  No results were found";
            msgFld.setText(preInfo);

        }

        /**
         * The preferred and maximum size follow the result area's size, so switching panels does
         * not change the layout height.
         */
        @Override
        public Dimension getMinimumSize() {
            return new Dimension(50, 50);
        }

        @Override
        public Dimension getPreferredSize() {
            return getResultDimension();
        }

        @Override
        public Dimension getMaximumSize() {
            return getResultDimension();
        }
    }

    /**
     * Logs only when both arrays pass validate; one element is logged by name and type, several by
     * count with the first and last.
     */
    private void logCurrentType() {
        final Class<?>[] types = getCurrentObjectTypes();
        final PersistenceStructure[] structures = getCurrentPersistenceStructures();
        if (!validate(structures) || !validate(types)) {
            return;
        }
        final ActionManager actionManager = manager.getActionManager();
        if (types.length == 1) {
            actionManager.logAction(uniqueLogActionObject,
                "Selecting Element: " + asString(structures[0], types[0]));
        } else {
            actionManager.logAction(uniqueLogActionObject,
                "Selecting " + types.length + " Elements. First: " + asString(structures[0], types[0]) + ". Last: "
                    + asString(structures[structures.length - 1], types[types.length - 1]));
        }
    }

    /**
     * True when the array is non-null and non-empty and its first and last entries are non-null;
     * entries in between are not checked.
     */
    private static boolean validate(Object[] array) {
        return array != null
            && 0 < array.length
            && array[0] != null
            && array[array.length - 1] != null;
    }

    private static String asString(final PersistenceStructure ps, final Class<?> type) {
        return ps.getName() + " of type " + type.getName();
    }

    /**
     * If the current editor area belongs to a window other than the main frame, the editor area of
     * the current workspace is made current.
     */
    private void activateMainWindow() {
        // If main window is not active, put it active again.
        Workspace currentWorkspace =
            manager.getWorkspaceManager().getCurrentWorkspace();
        if (currentWorkspace.getCurrentEditorArea()
            .getFrame() != manager.getMainFrame()) {

            manager.getWorkspaceManager()
                .getCurrentWorkspace()
                .getWorkspaceView()
                .getEditorArea()
                .setCurrentArea();

        }
    }

    /**
     * Gives the tree keyboard focus when the navigator becomes selected.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected) {
            persistenceModelTree.requestFocus();
        }

    }

    @Override
    public JComponent getComponent() {

        // Built only on the first call and then reused; the tree must be built before the search
        // panel because the result table reuses the tree's transfer handler.
        if (splitter == null) {
            initPersistenceModelTree();
            initSearchPanel();
            // On the first activation focus event on searchField, switch focus to the persistenceModelTree instead.
            searchField.addFocusListener(new SwitchToTreeOnFirstTimeFocusListener());

            splitter = new JPanel();
            splitter.setLayout(new BorderLayout());
            splitter.add(scroller, BorderLayout.CENTER);
            splitter.add(fullTextPanel, BorderLayout.NORTH);

        }
        return splitter;
    }

    /**
     * Creates the tree, its model and all listeners; the selection, mouse and key listeners keep
     * areaWithActiveSelection and the selection order up to date.
     */
    private void initPersistenceModelTree() {
        persistenceModelTree = new PersistenceModelTree(manager, this);
        persistenceModelTree.setName("persistence.model.tree");
        treeModel = new PersistenceModelTreeModel(manager, this);
        persistenceModelTree.setModel(treeModel);
        scroller = new JScrollPane(persistenceModelTree);

        // F5 refreshes, F2 renames the first node in selection order, Enter launches the
        // selection, Cmd-Backspace deletes on macOS only, the context key or Shift-F10 opens the
        // menu, and Ctrl/Cmd with + or - changes the font size.
        persistenceModelTree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                super.keyPressed(keyEvent);
                if (keyEvent.getKeyCode() == KeyEvent.VK_F5) {
                    refreshAction.actionPerformed(new ActionEvent(persistenceModelTree, 0, ""));
                }
                if (keyEvent.getKeyCode() == KeyEvent.VK_F2) {
                    PersistenceStructureNode[] nodes = getSelectedNodes(true);
                    if (nodes.length > 0) {
                        persistenceModelTree.startEditingAtPath(getPathsForNodes(new PersistenceStructureNode[] { nodes[0] })[0]);
                    }
                }
                if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                    launchCurrentObjects();
                }
                if (keyEvent.getKeyCode() == KeyEvent.VK_BACK_SPACE && Platform.isControlOrCommandDown(keyEvent)
                    && Platform.isMacOSX()) {
                    deleteSelection();
                }
                if (isPopupTrigger(keyEvent)) {
                    showPopupForSelection();
                    keyEvent.consume();
                }
                if (Platform.isControlOrCommandDown(keyEvent) && keyEvent.getKeyChar() == '+') {
                    TreeNavigatorFontSettings.getInstance().increaseFontSize();
                }
                if (Platform.isControlOrCommandDown(keyEvent) && keyEvent.getKeyChar() == '-') {
                    TreeNavigatorFontSettings.getInstance().decreaseFontSize();
                }
            }
        });

        persistenceModelTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click launches only when it lands on a selected row; objects are loaded
                // under a busy dialog and, with mouseClick true, folders are left out.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1) {

                    if (inBoundsOfSelectedNodes(e.getX(), e.getY())) {
                        AtomicReference<ClcObject[]> loaded = new AtomicReference<>(null);
                        BusyDialog.showBusyMessageIfNecessary("Loading data...", getManager().getCurrentMainFrame(),
                            () -> {
                                ClcObject[] currentObjects = getCurrentObjects(true);
                                loaded.set(currentObjects);
                            });
                        ClcObject[] currentObjects = loaded.get();
                        if (currentObjects != null && currentObjects.length > 0) {
                            activateMainWindow();
                            launchObjects(currentObjects);
                        }
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // From the first press on, restored state may no longer set the selection.
                onlyAllowUserSelection = true;
                // Object types and selection order are recorded on press as well as in the
                // selection listener, because a press can arrive with an unchanged selection.
                updateCurObjTypes();
                recordSelectionOrder(SelectionType.MOUSE);

                updateDeleteOperation();
                updateNewFolderOperation();
                persistenceModelTree.requestFocus();

                if (e.isPopupTrigger()) {
                    handlePopupTrigger(e);
                }

                // Set last so the tree owns the selection even after a popup trigger.
                areaWithActiveSelection = SelectionOwner.PERSISTENCE_TREE;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    handlePopupTrigger(e);
                }
            }
        });

        // Refuses drops onto the result table; every other component is handled as usual.
        transferHandler = new PersistenceModelNavigatorTransferHandler(manager, this,
            persistenceModelTree) {
            private static final long serialVersionUID = 3370825789181682468L;

            @Override
            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                if (comp != resultTable) {
                    return super.canImport(comp, transferFlavors);
                }
                return false;
            }
        };

        persistenceModelTree.setTransferHandler(transferHandler);

        persistenceModelTree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                PersistenceStructureNode node = (PersistenceStructureNode) event.getPath()
                    .getLastPathComponent();
                // Expanding an inactive location asks it to update its active state; if it becomes
                // active, the whole tree is rebuilt on a later event.
                if (node.get() != null && node.get() instanceof PersistenceModel) {
                    PersistenceModel m = (PersistenceModel) node.get();
                    if (!m.isActive()) {
                        m.updateActive();
                        if (m.isActive()) {
                            SwingUtilities.invokeLater(() -> rebuildTree());
                        }
                    }
                }
                node.setExpanded(true);
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                PersistenceStructureNode node = (PersistenceStructureNode) event.getPath()
                    .getLastPathComponent();
                node.setExpanded(false);
            }
        });

        persistenceModelTree.setShowsRootHandles(true);
        persistenceModelTree.putClientProperty("JTree.lineStyle", "Angled");
        // A save dialog allows one selected node only, since the save target is a single
        // container.
        if (isSaveContext()) {
            persistenceModelTree.getSelectionModel()
                .setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        } else {
            persistenceModelTree.getSelectionModel()
                .setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        }

        // The renderer must exist before FontSizeListenerImpl is created, because its constructor
        // immediately sets the renderer's font size.
        treeCellRenderer = new PersistenceModelTreeRenderer();
        fontListener = new FontSizeListenerImpl();
        persistenceModelTree.setCellRenderer(treeCellRenderer);

        persistenceModelTree.setCellEditor(new PersistenceModelTreeEditor(persistenceModelTree,
            treeCellRenderer));

        persistenceModelTree.setEditable(true);

        persistenceModelTree.setInvokesStopCellEditing(true);

        // The root node is hidden and its children show as top-level rows.
        persistenceModelTree.setRootVisible(false);

        persistenceModelTree.setDragEnabled(true);

        // Every tree selection change moves ownership to the tree, refreshes current object types,
        // records selection order and logs the selection.
        persistenceModelTree.addTreeSelectionListener(e -> {
            areaWithActiveSelection = SelectionOwner.PERSISTENCE_TREE;

            updateCurObjTypes();
            recordSelectionOrder(SelectionType.TREE_SELECTION);

            logCurrentType();
        });

        // Only structure changes are forwarded to the superclass, and only when the event source
        // is an importable node.
        treeModel.addTreeModelListener(new TreeModelListener() {
            @Override
            public void treeStructureChanged(TreeModelEvent treeModelEvent) {
                Object eventSource = treeModelEvent.getSource();
                if (eventSource instanceof PersistenceModelNavigatorImportableNode) {
                    PersistenceStructure pStructure = ((PersistenceModelNavigatorImportableNode) eventSource).get();
                    PersistenceModelNavigator.super.persistenceStructureChanged(pStructure);
                }
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent treeModelEvent) {
            }

            @Override
            public void treeNodesInserted(TreeModelEvent treeModelEvent) {
            }

            @Override
            public void treeNodesChanged(TreeModelEvent treeModelEvent) {
            }
        });
    }

    /**
     * Keyboard equivalents of a popup click: the context-menu key, or F10 with Shift held.
     */
    private boolean isPopupTrigger(KeyEvent keyEvent) {
        return (keyEvent.getKeyCode() == KeyEvent.VK_CONTEXT_MENU) || (keyEvent.getKeyCode() == KeyEvent.VK_F10 && ((keyEvent.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0));
    }

    private void initSearchPanel() {
        fullTextPanel = new JPanel();
        fullTextPanel.setLayout(new BorderLayout());
        JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new GridBagLayout());
        searchField = JTextFieldHints.searchField();
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                // Enter runs the search; Down moves focus to the first result row, but only while
                // results are shown and the table has rows.
                if (e.getKeyChar() == '\n') {
                    e.consume();
                    searchWithField();
                } else if (isShowingResult && resultTable.getRowCount() > 0 && (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_KP_DOWN)) {
                    resultTable.requestFocusInWindow();
                    resultTable.setRowSelectionInterval(0, 0);
                    resultTable.scrollRectToVisible(resultTable.getCellRect(0, 0, true));
                    e.consume();
                }
            }
        });

        JLabel magnifyLabel = new JLabel(IconLoader.loadIcon("magnify.png"));
        // Opens the recent-searches menu just below the magnifier icon.
        magnifyLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                ActionGroup mg = createRecentItemsActionGroup();
                mg.getPopup()
                    .show(magnifyLabel, 0, (int) magnifyLabel.getPreferredSize()
                        .getHeight());
            }
        });

        magnifyLabel.setToolTipText("Recent searches"); // TODO: localize

        searchPanel.add(magnifyLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
        searchPanel.add(searchField, new GridBagConstraints(1, 0, 1, 1, 1, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));

        // Collapsing hides the whole result area and expanding shows the table and the paging
        // panel.
        ceLabel = new CollapseExpandLabel(true, false) {
            private static final long serialVersionUID = 4924645298234101186L;

            @Override
            protected void stateChanged(boolean state) {
                hideOrShowResults(state);
            }
        };

        searchPanel.add(ceLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        fullTextPanel.add(searchPanel, BorderLayout.NORTH);

        // A double click launches the selected results; a single folder result is also selected in
        // the tree.
        resultTable = new PersistenceStructureTable(manager, "void") {
            private static final long serialVersionUID = 452697572115442178L;

            @Override
            protected void rowDoubleClicked(int row) {
                try {
                    ClcObject[] obj = getSelectedObjects();
                    launchObjects(obj);
                    if (obj != null && obj.length == 1 && obj[0] instanceof FolderObject) {
                        PersistenceContainer cont = ((FolderObject) obj[0]).getPersistenceContainer();
                        setSelectedStructure(cont);
                    }

                } catch (Exception e) {
                    manager.getExceptionHandlerRegister()
                        .getHandler(e.getClass())
                        .handleException(e);
                }

            }
        };

        persistenceListener = new PersistenceListenerAdapter() {
            @Override
            public void structuresRemoved(PersistenceStructure[] removedStructures) {
                // Edt.execute routes the clearing to the event thread, since removals may be
                // reported from other threads.
                Edt.execute(PersistenceModelNavigator.this.resultTable::removeAllRows);
            }
        };
        PersistenceModelManager.getInstance().addListener(persistenceListener);


        resultTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                resultTable.requestFocus();
                updCurTypesOnSearchResults();
                if (e.isPopupTrigger()) {
                    handlePopupTrigger(e);
                }
                // Set last so the table owns the selection even when a popup was shown.
                areaWithActiveSelection = SelectionOwner.FULL_TEXT_SEARCH_AREA;

            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    handlePopupTrigger(e);
                }
            }

            // Shadows the outer handlePopupTrigger: the table menu is rebuilt and shown at the
            // click point without changing the table selection.
            private void handlePopupTrigger(MouseEvent e) {
                activateMainWindow();
                buildFullTextContextGroup();
                fullTextContextGroup.getPopup().show(resultTable, e.getX(), e.getY());
            }
        });

        resultTable.setCanImport(false);

        if (isSaveContext()) {
            resultTable.getSelectionModel()
                .setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        // Selection changes in the table move ownership to the search area and refresh the current
        // object types.
        resultTable.getSelectionModel()
            .addListSelectionListener(e -> {
                areaWithActiveSelection = SelectionOwner.FULL_TEXT_SEARCH_AREA;

                updCurTypesOnSearchResults();

                logCurrentType();
            });

        resultTable.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {

                super.keyPressed(e);
                // Enter launches the current objects; a single folder result is also selected in
                // the tree.
                if (e.getKeyChar() == '\n') {
                    e.consume();
                    launchCurrentObjects();
                    ClcObject[] obj = resultTable.getSelectedObjects();
                    if (obj != null && obj.length == 1 && obj[0] instanceof FolderObject) {
                        PersistenceContainer cont = ((FolderObject) obj[0]).getPersistenceContainer();
                        setSelectedStructure(cont);
                    }

                } else if (isPopupTrigger(e)) {
                    int firstSelectedRow = resultTable.getSelectedRow();
                    if (firstSelectedRow >= 0) {
                        Rectangle cellRect =
                            resultTable.getCellRect(firstSelectedRow, 0, true);
                        buildFullTextContextGroup();
                        fullTextContextGroup.getPopup()
                            .show(resultTable, (int) cellRect.getCenterX(), (int) cellRect.getCenterY());
                        e.consume();
                    }
                }
            }
        });

        resultTable.setTransferHandler(transferHandler);
        resultTable.setDragEnabled(true);

        // Fixed preferred and maximum size of 1000 by 100; getResultDimension adds the paging
        // panel height to the same 100.
        resultScroller = new JScrollPane(resultTable) {

            private static final long serialVersionUID = -3104407678564901358L;

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(1000, 100);
            }

            @Override
            public Dimension getMaximumSize() {
                return new Dimension(1000, 100);
            }
        };

        SearchHitsPreference shp = (SearchHitsPreference) manager
            .getPreferenceManager().getPluginById("pref_searchhits");
        // The page size starts at the preference value; the controller's search callback forwards
        // its two numbers as first index and result count.
        resultInfoPanel = new SearchResultPageController(shp.getNormalMaxHits()) {
            private static final long serialVersionUID = 258151028561339640L;

            @Override
            protected void search(int from, int to,
                SearchResultPageController.ResultDoneHandler doneHandler) {
                PersistenceModelNavigator.this.search(from, to, doneHandler);
            }
        };

        subscriber = new PreferenceSubscriber("pref_searchhits") {
			protected void preferencesApplied() {
				SearchHitsPreference pref = (SearchHitsPreference) manager
						.getPreferenceManager().getPluginById("pref_searchhits");
				int maxHits = pref.getNormalMaxHits();
				resultInfoPanel.setPageSize(maxHits);
			}

		};
		// From here on, changes to the search-hits preference update the page size.
		manager.getPreferenceManager().addPreferenceSubscriber(subscriber);

        // Outside Linux the paging panel gets the same border as the result scroller.
        if (!Platform.isLinux()) {
      resultInfoPanel.setBorder(resultScroller.getBorder());
    }

        // Shown while a search is running and removed when its results or an error arrive.
        searchingPanel = new JPanel() {
            private static final long serialVersionUID = -1579221914738459797L;

            @Override
            public Dimension getPreferredSize() {
                return getResultDimension();
            }

            @Override
            public Dimension getMaximumSize() {
                return getResultDimension();
            }
        };
        searchingPanel.setLayout(new FlowLayout());
        searchingPanel.add(new JLabel(new DefaultClcIcon("actions/search_database")
            .deriveIconVariant(ClcIconSize.size48, ClcIconType.NORMAL)));
        searchingPanel.add(new JLabel("Searching..")); // FIXME: localize

        noResultsPanel = new NoResultPanel();

        // Handling of parse error
        parseErrorPanel = new JPanel() {
            private static final long serialVersionUID = -3102199316268586769L;

            @Override
            public Dimension getPreferredSize() {
                return getResultDimension();
            }

            @Override
            public Dimension getMaximumSize() {
                return getResultDimension();
            }
        };

        // Shows the message set by searchFailed when a query cannot be parsed or a URL points to
        // nothing.
        parseErrorPanel.setLayout(new BorderLayout());
        parseField = new JTextArea();
        parseField.setEditable(false);
        parseField.setLineWrap(true);
        parseField.setWrapStyleWord(true);
        parseField.setFont(UIManager.getFont("OptionPane.font"));
        parseField.setFont(parseField.getFont().deriveFont(12f));
        parseScroller = new JScrollPane(parseField) {
            private static final long serialVersionUID = 283047693492995967L;

            @Override
            public Dimension getPreferredSize() {
                return getResultDimension();
            }

            @Override
            public Dimension getMaximumSize() {
                return getResultDimension();
            }
        };
        parseErrorPanel.add(parseScroller, BorderLayout.CENTER);

    }

    /**
     * Returns true if restrictor represents all types or structure is a
     * PersistenceElement and accepted by restrictor. false otherwise.
     *
     * @param restrictor
     * @param structure
     * @return
     */
    static boolean acceptedByRestrictor(TypeRestrictor restrictor,
        PersistenceStructure structure) {
        // && binds tighter than ||, so the ALL restrictor accepts anything, folders included,
        // while any other restrictor only sees elements; a folder with a restrictor other than ALL
        // is rejected.
        return restrictor == TypeRestrictors.ALL ||
            structure instanceof PersistenceElement
            && restrictor.persistenceStructureSelected(structure);
    }

    /**
     * The types array has one entry per selected result, in table selection order.
     */
    private void updCurTypesOnSearchResults() {
        PersistenceStructure[] structs = resultTable.getSelectedStructures();
        Class<?>[] types = new Class[structs.length];
        for (int i = 0; i < structs.length; i++) {
            PersistenceStructure struct = structs[i];
            types[i] = struct.getType();
        }
        setCurrentObjectTypes(types);
    }

    /**
     * Counts the selection on the status bar, updates the delete and new-folder actions, and
     * stores the types; no selection sets the types to null.
     */
    private void updateCurObjTypes() {
        TreePath[] selectionPaths = persistenceModelTree.getSelectionPaths();
        postSelectedCount();
        if (selectionPaths != null) {
            List<PersistenceStructure> objList = new ArrayList<>();
            for (TreePath path : selectionPaths) {
                PersistenceStructureNode node =
                    (PersistenceStructureNode) path.getLastPathComponent();
                if (node.get() != null) {
                    objList.add(node.get());
                }
            }

            Class<?>[] objArray = new Class[objList.size()];
            int i = 0;
            for (PersistenceStructure elem : objList) {
                objArray[i] = elem.getType();
                i++;
            }

            updateDeleteOperation();
            updateNewFolderOperation();
            setCurrentObjectTypes(objArray);

        } else {
            setCurrentObjectTypes(null);
        }
    }

    /**
     * Assigns new numbers only to paths not numbered yet and drops numbers of paths no longer
     * selected. With A=0 and B=1 selected, replacing B by C gives A=0 and C=2; an empty selection
     * clears the map and restarts at 0.
     */
    private void recordSelectionOrder(SelectionType selectionType) {

        TreePath[] selectionPaths = persistenceModelTree.getSelectionPaths();
        if (selectionPaths != null && selectionPaths.length > 0) {
            List<TreePath> newSelections = new ArrayList<>();
            Set<TreePath> unseen = new HashSet<>(pathToSelectionOrder.keySet());

            for (TreePath selectionPath : selectionPaths) {
                if (!pathToSelectionOrder.containsKey(selectionPath)) {
                    newSelections.add(selectionPath);
                }
                unseen.remove(selectionPath);
            }

            /*
             * In case the mouse click exactly matches the most recent selection
             * change on the tree, reuse the new selections of that change,
             * ordered by row.
             */

            if (SelectionType.TREE_SELECTION == selectionType) {
                selectionsByLastTreeSelection = selectionPaths;
                newSelectionsByLastTreeSelection = newSelections;
            }

            // When a press reports exactly the paths of the last tree selection change, that
            // change's new paths are numbered in row order; shift-selecting rows 3 to 6 numbers
            // them top to bottom.
            if ((SelectionType.MOUSE == selectionType) &&
                Arrays.equals(selectionPaths, selectionsByLastTreeSelection)) {
                newSelections = newSelectionsByLastTreeSelection;
                Collections.sort(newSelections, Comparator.comparingInt(path -> persistenceModelTree
                    .getRowForPath(path)));
            }

            for (TreePath selectionPath : newSelections) {
                pathToSelectionOrder.put(selectionPath, curSelectionOrder++);
            }

            // Discard the previous selection order that is no longer being
            // selected (if any)

            for (TreePath toPurge : unseen) {
                // Paths that were numbered but are no longer selected lose their number.
                pathToSelectionOrder.remove(toPurge);
            }
        } else {
            pathToSelectionOrder.clear();
            curSelectionOrder = 0;
        }
    }

/**
 * Called with the deepest node reached; null when a child on the path could not be found.
 */
private interface ExpansionNotifier {

        void expansionDone(PersistenceStructureNode leaf);
    }

    private interface MultiPathExpansionsNotifier {

        void expansionDone(List<PersistenceStructureNode> leafs);
    }

    private Dimension getResultDimension() {
        // Height 100 plus the paging panel height, matching the result scroller plus paging
        // controls.
        return new Dimension(1000, 100 + (int) resultInfoPanel.getPreferredSize().getHeight());
    }

    /**
     * Collapsing removes every result-area panel; expanding adds only the table and paging panel
     * back, not the searching, empty or error panels.
     */
    private void hideOrShowResults(boolean isCollapsed) {
        if (isCollapsed) {
            fullTextPanel.remove(resultScroller);
            fullTextPanel.remove(resultInfoPanel);
            fullTextPanel.remove(searchingPanel);
            fullTextPanel.remove(noResultsPanel);
            fullTextPanel.remove(parseScroller);
            isShowingResult = false;
            fullTextPanel.revalidate();
            fullTextPanel.repaint();
        } else {
            fullTextPanel.add(resultScroller, BorderLayout.CENTER);
            fullTextPanel.add(resultInfoPanel, BorderLayout.SOUTH);
            isShowingResult = true;
            fullTextPanel.revalidate();
            fullTextPanel.repaint();
        }
    }

    /**
     * Only an exactly empty field is ignored; a field with only spaces still starts a search.
     */
    private void searchWithField() {
        if (!searchField.getText()
            .equals("")) {
            searchAgain();
        }
    }

    /**
     * Each top-level child of the manager is cast to PersistenceModel. An ABORTED index leads to a
     * confirmation, and any answer other than the value 3 skips the rebuild; a RUNNING index only
     * shows a notice.
     */
    private void checkPersistenceModelIndices() {
        PersistenceModel m;

        try {
            Iterator<PersistenceStructure> it =
                PersistenceModelManager.getInstance().list();
            while (it.hasNext()) {
                m = (PersistenceModel) it.next();
                IndexStatus indexStatus = m.getIndexStatus();

                if (indexStatus == IndexStatus.ABORTED) {
                    int ans =
                        ClcMessages
                            .showConfirm(
                                persistenceModelTree,
                                "The search index for location \""
                                    + m.getName()
                                    + "\" is missing or outdated. To ensure accurate search results, this index must be recreated and this might take some time. Do you want to recreate the index now?",
                                "Create index?", 0);
                    if (ans != 3) {
                        continue;
                    }

                    Activity progressMeasurer =
                        new ProgressMeasurer();
                    RebuildIndexProcess process = new RebuildIndexProcess(manager, m, progressMeasurer);
                    manager.getProcessManager().addProcess(process);
                    process.start();

                } else if (indexStatus == IndexStatus.RUNNING) {
                    ClcMessages
                        .showInformation(
                            persistenceModelTree,
                            "The location \""
                                + m.getName()
                                + "\" is currently being indexed. Search results may be inaccurate until the indexing operation finishes.",
                            "Indexing in progress");
                }
            }
        } catch (PersistenceException e) {
            GuiExceptionHandler gexp = (GuiExceptionHandler) manager
                .getExceptionHandlerRegister().getHandler(((Object) e).getClass());
            gexp.showOperationFailedDialog(persistenceModelTree, e,
                "Index status check failed", "Could not check status of location indexes.");
        }
    }

    private void searchAgain() {
        checkPersistenceModelIndices();
        // The field text is stored before setPage(0), because search reads latestSearchString
        // whenever the paging controller calls back.
        latestSearchString = searchField.getText();
        resultInfoPanel.setPage(0);
    }

    /**
     * Search for the latest search string and show the results.
     *
     * @param from index of the first result
     * @param resultSize maximum number of results to return
     * @param doneHandler notified when the results are ready
     */
    private void search(int from, int resultSize, final SearchResultPageController.ResultDoneHandler doneHandler) {
        // Records the search, then swaps every result panel for the searching panel until results
        // or an error arrive.
        addRecentSearch(latestSearchString);
        fullTextPanel.remove(resultScroller);
        fullTextPanel.remove(resultInfoPanel);
        fullTextPanel.remove(noResultsPanel);
        fullTextPanel.remove(parseScroller);
        fullTextPanel.add(searchingPanel, BorderLayout.CENTER);
        fullTextPanel.revalidate();
        fullTextPanel.repaint();

        try {

            // The text is first tried as an object URL; if it resolves to a structure, that single
            // structure is shown as the whole result and no full-text search runs.
            final ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(latestSearchString.trim());
            if (clcUrl instanceof ClcObjectUrl) {
                final PersistenceStructure persistencStructureFrom = ClcUrlFactory.getPersistenceStructureFrom(manager,
                    (ClcObjectUrl) clcUrl);
                if (persistencStructureFrom != null) {
                    handleResultInner(doneHandler, CreateList.of(persistencStructureFrom).iterator(), from);
                    return;
                }
            }
        } catch (RuntimeException e) {
            // Unchecked exceptions are rethrown. Checked ones show the error panel only when the
            // text starts with the URL protocol name, and in every case the full-text search below
            // still runs.
            throw e;
        } catch (Exception e) {
        	if(latestSearchString.startsWith(ClcUrl.getProtocolName()))
        		searchFailed();
        }

        PersistenceModelManager m = PersistenceModelManager.getInstance();

        // The full-text search runs asynchronously and its callbacks arrive on the event thread.
        m.search(new IteratorResultHandlerEventThread() {

            @Override
            protected void handleResult(final Iterator<PersistenceStructure> res) {
                handleResultInner(doneHandler, res, from);
            }

            @Override
            protected void handleException(PersistenceException e) {

                // A SearchException shows the parse-error panel; any other failure restores the
                // table views, shows a dialog and reports 0 results and 0 shown to the paging
                // controller.
                if (e instanceof SearchException) {

                    searchFailed();
                } else {
                    fullTextPanel.remove(searchingPanel);
                    fullTextPanel.add(resultScroller, BorderLayout.CENTER);
                    fullTextPanel.add(resultInfoPanel, BorderLayout.SOUTH);
                    fullTextPanel.revalidate();
                    fullTextPanel.repaint();
                    GuiExceptionHandler gexp = (GuiExceptionHandler) manager
                        .getExceptionHandlerRegister().getHandler(((Object) e).getClass());
                    gexp.showOperationFailedDialog(persistenceModelTree, e,
                        "Search failed", "The search could not be completed.");
                    if (doneHandler != null) {
                        doneHandler.resultReady(0, 0);
                    }
                }
                // Runs in both branches after a failure.
                ceLabel.setState(false, false);

            }
        }, LuceneSearchUtility.getLuceneQueryFromUserText(latestSearchString), from, resultSize);
    }

    /**
     * A text starting with the URL protocol name gets a not-found message; anything else is
     * reported as an invalid query.
     */
    private void searchFailed() {

        String searchString = searchField.getText();

        fullTextPanel.remove(searchingPanel);
        if(searchString.startsWith(ClcUrl.getProtocolName())) {
        	parseField.setText(searchString +" does not refer to any element");
        }else {
        	parseField.setText("Invalid query. Please try to rephrase the query.");
        }
        	
        fullTextPanel.add(parseScroller, BorderLayout.CENTER);
        fullTextPanel.revalidate();
        fullTextPanel.repaint();
    }

    @Override
    public boolean canLaunchObjects(JComponent source, ClcObject[] objs) {
        // Opening folders with the open action is always allowed; otherwise nothing recycled may
        // be launched, and folders only when the launcher accepts containers or the source is a
        // toolbar button. A null array is refused.
        if (objs != null) {
            // Opening a folder with the open action is always allowed
            if (source != null && containsContainer(objs) &&
                source.getName() != null &&
                source.getName().equals(PublicActionKeys.OPEN_ACTION)) {
                return true;
            }
            return !isAnyObjectRecycled(objs) && (objectLauncher.canLaunchContainers()
                || !containsContainer(objs)
                || source instanceof ToolbarButton);
        }
        return false;
    }

    /**
     * Stops at the first recycled object.
     */
    private static boolean isAnyObjectRecycled(final PersistenceStructure[] objs) {
        boolean isRecycled = false;
        for (PersistenceStructure s : objs) {
            if (PersistenceUtil.isRecycled(s)) {
                isRecycled = true;
                break;
            }
        }
        return isRecycled;
    }

    /**
     * Only FolderObject instances count as containers here.
     */
    private static boolean containsContainer(ClcObject[] objs) {
        for (ClcObject obj : objs) {
            if (obj instanceof FolderObject) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders the first selected tree node as selected, collapsed, leaf, row 0 and focused, and
     * takes the icon from the returned component, which is cast to JLabel.
     */
    Icon getFirstSelectedIcon() {
        PersistenceStructureNode node = getFirstSelectedNode(true);
        if (node != null) {
            return ((JLabel) persistenceModelTree.getCellRenderer()
                .getTreeCellRendererComponent(persistenceModelTree, node, true, false, true, 0, true))
                    .getIcon();
        }
        return null;
    }

    /**
     * Swaps selected nodes for progress nodes, groups them by location, and deletes each group
     * through a sequential callback chain.
     */
    @Override
    public void deleteSelection() {
        List<DeleteProgressNode> nodes = collapseAndSubstituteSelectedNodes();
        Collection<DeleteProgressNode[]> nodesSortedByModel = sortDeleteNodesByModel(nodes);
        nodesSortedByModel.forEach(this::doDeleteNodes);
    }

    /**
     * @param recycleBinNode recycle bin this is listing nodes.
     */
    public void prepareEmptyRecycleBin(final PersistenceStructureNode recycleBinNode) {
        // Must run on the event thread; the bin node is collapsed and replaced before its id is
        // registered, so later delete requests in that location are refused.
        assert EventQueue.isDispatchThread();
        PersistenceStructureNode parent = recycleBinNode.getParent();
        collapseNode(recycleBinNode);
        parent.prepareEmptyRecycleBin(recycleBinNode);
        treeModel.registerBeingEmptiedRecycleBin(recycleBinNode.get().getId());
    }

    /**
     * @param recycleBin that has been emptied.
     */
    public void doneEmptyingRecyclebin(final RecycleBin recycleBin) {
        // Unregisters the bin, then tells its node that emptying has finished if the node is still
        // the being-emptied substitute.
        assert EventQueue.isDispatchThread();
        treeModel.unregisterBeingEmptiedRecycleBin(recycleBin.getId());
        final PersistenceStructureNode node = getNode(recycleBin);
        if (node instanceof BeingEmptiedRecycleBinNode) {
            ((BeingEmptiedRecycleBinNode) node).done();
        }
    }

    private List<DeleteProgressNode> collapseAndSubstituteSelectedNodes() {
        assert EventQueue.isDispatchThread();
        PersistenceStructureNode[] nodes = getSelectedNodes(true);
        // If any selected node's location has its recycle bin being emptied, nothing is deleted
        // and an empty list is returned.
        if (Arrays.stream(nodes)
            .map(node -> node.get().getPersistenceModel().getRecycleBin())
            .filter(Objects::nonNull)
            .map(bin -> bin.getId())
            .anyMatch(treeModel::isBeingEmptied)) {
            ClcMessages.showInformation(manager.getCurrentMainFrame(),
                "Can not delete elements while recycle bin is being emptied", "Information");
            return Collections.emptyList();
        }

        final List<DeleteProgressNode> progressNodes = new ArrayList<>(nodes.length);

        for (PersistenceStructureNode realNode : nodes) {
            // Nodes whose parent is also selected are skipped, as deleting the parent covers them;
            // nodes already in deletion are skipped too.
            if (!PersistenceModelNavigatorTransferHandler.isNodeParentInArray(nodes, realNode.getParent())) {
                if (!(realNode instanceof DeleteProgressNode)) {
                    boolean expandedBefore = realNode.isExpanded();
                    if (expandedBefore) {
                        collapseNode(realNode);
                    }
                    final PersistenceStructureNode parent = realNode.getParent();
                    // The progress node remembers whether the real node was expanded so a failed
                    // delete can restore that state.
                    final DeleteProgressNode progressNode = parent.substituteDeleteProgressNode(realNode, expandedBefore);
                    progressNodes.add(progressNode);

                }
            }
        }

        return progressNodes;
    }

    /**
     * Group nodes to delete by persistence model.
     *  
     * @param nodes List of nodes to delete.
     * @return Nodes grouped by persistence model.
     */
    private static Collection<DeleteProgressNode[]> sortDeleteNodesByModel(List<DeleteProgressNode> nodes) {
        // Groups by location id; groupingBy keeps the selection order inside each group, while the
        // order of the groups themselves follows the map.
        Map<String, List<DeleteProgressNode>> nodesPerPersistenceModel = 
            nodes.stream().collect(
                Collectors.groupingBy(n -> n.getNodeToBeDeleted().get().getPersistenceModel().getId())
                );
        return nodesPerPersistenceModel.values().stream()
            .map(l -> l.toArray(new DeleteProgressNode[0]))
            .collect(Collectors.toList());
    }

    /**
     * The nodes are removed from the clipboard first so a later paste cannot refer to them.
     */
    private void doDeleteNodes(DeleteProgressNode[] nodeArray) {
        clearClipBoardNodes(Arrays.asList(nodeArray));
        recursivelyDeleteNodes(nodeArray, 0, new ArrayList<TreePath>());
        setCurrentObjectTypes(null);
    }

    /**
     * Deletes nodeArray[fromIndex], and only in its success or failure callback moves on to the
     * next index. Nodes without a structure and locations are skipped; if checkUsage fails, this
     * node and all remaining ones are restored.
     */
    private void recursivelyDeleteNodes(final DeleteProgressNode[] nodeArray, final int fromIndex, final List<TreePath> restoredSelections) {
        if (fromIndex < nodeArray.length) {
            final DeleteProgressNode progressNode = nodeArray[fromIndex];
            final PersistenceStructureNode node = progressNode.getNodeToBeDeleted();
            final PersistenceStructureNode parent = progressNode.getParent();
            if (node.get() == null || node.get() instanceof PersistenceModel) {
                recursivelyDeleteNodes(nodeArray, fromIndex + 1, restoredSelections);
            } else {
                if (node.checkUsage()) {
                    progressNode.setProgressIndeterminate();
                    ((PersistenceContainer) parent.get()).remove(new VoidResultHandlerEventThread() {
                        @Override
                        protected void handleResult() {
                            recursivelyDeleteNodes(nodeArray, fromIndex + 1, restoredSelections);
                        }

                        @Override
                        protected void handleException(PersistenceException e) {
                            restoreOriginalNode(progressNode, restoredSelections);
                            ((GuiExceptionHandler) manager.getExceptionHandlerRegister()
                                .getHandler(((Object) e).getClass())).showOperationFailedDialog(
                                    persistenceModelTree, e,
                                    "Delete operation failed", "Could not delete object "
                                        + node.get().getName());
                            // A not-allowed failure restores every remaining node without trying
                            // them; other failures continue with the next node.
                            if (!(((Object) e) instanceof OperationNotAllowedException)) {
                                recursivelyDeleteNodes(nodeArray, fromIndex + 1, restoredSelections);
                            } else {
                                // Restore all remaining nodes since the delete was not allowed.
                                for (int i = fromIndex + 1; i < nodeArray.length; i++) {
                                    restoreOriginalNode(nodeArray[i], restoredSelections);
                                }
                            }
                        }
                    }, node.get(), null);
                } else {
                    for (int i = fromIndex; i < nodeArray.length; i++) {
                        restoreOriginalNode(nodeArray[i], restoredSelections);
                    }
                }
            }
        }
    }

    /**
     * Restores the real node and its expansion. If the current selection equals the nodes restored
     * so far, the restored node is added to that selection; otherwise the user's selection is put
     * back. With A already restored and selected, restoring B selects A and B.
     */
    private void restoreOriginalNode(final DeleteProgressNode progressNode, final List<TreePath> restoredSelections) {
        final boolean expand = progressNode.wasExpanded();
        final TreePath[] orgSelection = getSelectionPathsInSelectionOrder();

        final PersistenceStructureNode orgNode = progressNode.getNodeToBeDeleted();
        progressNode.restoreOriginalNode();

        if (expand) {
            expandNode(orgNode);
        }
        final boolean expectedSelection;
        if (orgSelection == null) {
            expectedSelection = restoredSelections.isEmpty();
        } else {
            expectedSelection = Arrays.asList(orgSelection).equals(restoredSelections);
        }

        restoredSelections.add(getPathForNode(orgNode));

        if (expectedSelection) {
            // maintain order of sub node selection restorations
            persistenceModelTree.setSelectionPaths(restoredSelections.toArray(new TreePath[0]));

        } else {
            persistenceModelTree.setSelectionPaths(orgSelection);
        }
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("navigator/navigator_16_n.png");
    }

    /**
     * Store the tree expansion, the selection, the recent searches and the
     * scroll position.
     * <p>
     * Confer {@link #setUserState(Serializable)}.
     */
    @Override
    public Serializable getUserState() {
        // While a restore started by setUserState is still pending, that state is returned
        // unchanged instead of a half-restored tree.
        if (settingState != null) {
            return settingState;
        }

        Map<String, Serializable> map = new HashMap<>();

        // Save all the nodes as ids
        List<List<String>> expansion = treeModel.getExpansionIdLists();

        // The expansion is stored as lists of id paths from the tree model.
        map.put(UKEY_TREE_EXPANSION, (Serializable) expansion);

        PersistenceStructure[] structures = getSelectedStructures();
        String[] ids = new String[structures.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = structures[i].getId();
        }
        map.put(UKEY_SELECTED_IDS, ids);

        // The latest search string is stored only while results are shown.
        if (isShowingResult) {
            map.put(UKEY_LATESTSEARCHSTRING, latestSearchString);
        }

        map.put(UKEY_RECENT_SEARCHES, new ArrayList<>(recentSearches));

        if (scroller != null) {
            // Only the vertical scroll position is stored.
            map.put(UKEY_SCROLL_POSITION, scroller.getViewport().getViewPosition().y);
        }

        return (Serializable) map;
    }

    /**
     * Confer {@link #getUserState()}.
     */
    @Override
    public void setUserState(Serializable state) {
        final Map<?, ?> map = (Map<?, ?>) state;

        if (map != null && map.containsKey(UKEY_TREE_EXPANSION)) {
            Edt.assertOn();
            settingState = state;
            Optional<String[]> idsToSelect = Optional.ofNullable((String[]) map.get(UKEY_SELECTED_IDS));
            final Integer scrollPosition;
            // The scroll position is restored for the main navigator or when no selection is
            // saved; otherwise the selection's own scrolling decides the view.
            if (isMainNavigator() || idsToSelect.isEmpty() || idsToSelect.get().length == 0) {
                scrollPosition = (Integer) map.get(UKEY_SCROLL_POSITION);
            } else {
                scrollPosition = null;
            }
            // The nested invokeLater runs the expansion two event-queue turns later, after work
            // already queued; selection and scrolling happen once every saved path is expanded.
            SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> expandIdPathList(
                (List<List<String>>) map.get(UKEY_TREE_EXPANSION),
                false,
                l -> {
                    selectIds(idsToSelect);
                    if (scrollPosition != null && scroller != null) {
                        scroller.getViewport()
                            .setViewPosition(new Point(
                                scroller.getViewport()
                                    .getViewPosition().x,
                                scrollPosition));
                    }
                    // Cleared only if no newer state was set meanwhile, so an older callback
                    // cannot release a newer pending state.
                    if (settingState == state) {
                        settingState = null;
                    }
                })));
        }

        // Saved recent searches replace the current list in their saved order.
        if (map != null && map.containsKey(UKEY_RECENT_SEARCHES)) {
            List<String> rc = (List<String>) map.get(UKEY_RECENT_SEARCHES);
            recentSearches = new LinkedList<>(rc);
        }
    }

    /**
     * True when this instance is one of the current workspace's navigators.
     */
    private boolean isMainNavigator() {
        for (final Navigator workspaceNavigator : getManager().getWorkspaceManager().getCurrentWorkspace()
            .getNavigators()) {
            if (workspaceNavigator == this) {
                return true;
            }
        }
        return false;
    }

    @Override
    public PersistenceStructure[] getCurrentStructures() {
        // Tree structures come in selection order; null when nothing is selected in the tree,
        // while the table branch returns the table's array.
        if (areaWithActiveSelection == SelectionOwner.PERSISTENCE_TREE) {
            TreePath[] paths = getSelectionPathsInSelectionOrder();
            if (paths != null) {
                List<PersistenceStructure> objList = new ArrayList<>();
                for (TreePath path : paths) {
                    PersistenceStructureNode node =
                        (PersistenceStructureNode) path.getLastPathComponent();
                    if (node.get() != null) {
                        objList.add(node.get());
                    }
                }
                return objList.toArray(new PersistenceStructure[objList.size()]);

            } else {
                return null;
            }

        } else {
            return resultTable.getSelectedStructures();
        }
    }

    /**
     * Get the objects selected by the user. This may force evaluation of lazy
     * objects.
     *
     */
    @Override
    public ClcObject[] getCurrentObjects() {
        return getCurrentObjects(false);

    }

    /**
     * Sorts the array from getSelectionPaths in place by recorded selection order; null when
     * nothing is selected.
     */
    private TreePath[] getSelectionPathsInSelectionOrder() {
        TreePath[] paths = persistenceModelTree.getSelectionPaths();
        if (paths != null) {
            Arrays.sort(paths, selectionOrderComparator);
            return paths;
        }
        return null;
    }

    private ClcObject[] getCurrentObjects(boolean mouseClick) {
        // A search-area selection is used only when it holds objects; otherwise the tree selection
        // is used.
        if (areaWithActiveSelection == SelectionOwner.FULL_TEXT_SEARCH_AREA) {
            ClcObject[] objs = resultTable.getSelectedObjects();
            if (objs != null && objs.length > 0) {
                return objs;
            }
        }
        TreePath[] paths = getSelectionPathsInSelectionOrder();

        if (paths != null) {
            List<PersistenceStructure> objList = new ArrayList<>();
            for (TreePath path : paths) {
                PersistenceStructureNode node =
                    (PersistenceStructureNode) path.getLastPathComponent();
                if (node.get() != null && !(node.get() instanceof PersistenceModelManager)) {
                    objList.add(node.get());
                }
            }

            final ArrayList<ClcObject> objArray = new ArrayList<>();
            MemoryUtil.MemoryHandler h =
                MemoryUtil.createMemoryHandler(getManager(),
                    "Operation consumed too much memory"); // FIXME:
                                                           // localize
            h.handle(() -> {
                Iterator<PersistenceStructure> iterator = objList.iterator();
                while (iterator.hasNext()) {

                    PersistenceStructure pElem = iterator.next();
                    try {
                        ClcObject object = pElem.getObject();
                        // For double clicks folders are left out, so a double click opens the
                        // selected elements rather than the folders.
                        if (mouseClick && (object instanceof FolderObject)) {
                            continue;
                        }
                        objArray.add(object);
                    } catch (UnrecognizedClassResolverException e) {
                        showUnrecognizedDataWarning(persistenceModelTree, pElem);
                    } catch (PersistenceExceptionUnchecked e) {
                        if (ApplicationContext.DEBUGMODE) {
                            LOGGER.error("", e);
                        }

                        if (e.getCause() instanceof ClassNotFoundException) {
                            showUnrecognizedDataWarning(persistenceModelTree, pElem);
                            continue;
                        }
                        SwingUtilities.invokeLater(() -> ClcMessages.showWarning(persistenceModelTree,
                            pElem.getName()
                                + " is missing or corrupt.", // TODO: localize
                            "Not found")); // TODO: localize

                    }
                }
            });

            return objArray.toArray(new ClcObject[0]);

        } else {
            return null;
        }

    }

    /**
     * Width 0 prevents horizontal scrolling, and the rectangle is moved down by half the viewport
     * height so the row ends near the middle. With a 400-pixel viewport and a row at y=1000, the
     * rectangle starts at 1200.
     */
    private void scrollPathToVisible(final TreePath path) {
        final Rectangle bounds = persistenceModelTree.getPathBounds(path);
        if (bounds != null) {
            bounds.width = 0; // do not scroll horizontally
            bounds.y += scroller.getViewport().getExtentSize().height / 2;
            persistenceModelTree.scrollRectToVisible(bounds);
        }
    }

    /**
     * Selects the given nodes and scrolls so the first of them is visible.
     */
    void setSelection(PersistenceStructureNode[] nodeArray) {
        TreePath[] treePaths = getPathsForNodes(nodeArray);
        persistenceModelTree.setSelectionPaths(treePaths);
        // Scroll to top selected path
        if (treePaths.length > 0) {
            scrollPathToVisible(treePaths[0]);
        }
    }

    /**
     * Builds the tree path from the root for each of the given nodes.
     */
    private static TreePath[] getPathsForNodes(PersistenceStructureNode[] nodeArray) {
        // Each node's path is built by walking parents to the root and reversing; a node C under B
        // under root R becomes [R, B, C].
        TreePath[] treePaths = new TreePath[nodeArray.length];

        for (int i = 0; i < nodeArray.length; i++) {
            PersistenceStructureNode persistenceStructureNode = nodeArray[i];
            List<PersistenceStructureNode> nodes = new ArrayList<>();
            for (; persistenceStructureNode != null; persistenceStructureNode =
                persistenceStructureNode.getParent()) {
                nodes.add(persistenceStructureNode);
            }

            PersistenceStructureNode[] path =
                new PersistenceStructureNode[nodes.size()];
            int cnt = nodes.size() - 1;
            for (PersistenceStructureNode persistenceModelNode : nodes) {
                path[cnt] = persistenceModelNode;
                cnt--;
            }

            // Only a null node gives an empty chain, and then its entry stays null.
            if (path.length != 0) {
                TreePath tpath = new TreePath(path);
                treePaths[i] = tpath;
            }
        }

        return treePaths;
    }

    TreePath getPathForNode(PersistenceStructureNode node) {
        final TreePath[] paths =
            getPathsForNodes(new PersistenceStructureNode[] { node });
        if (paths.length > 0) {
            return paths[0];
        }
        return null;
    }

    /**
     * The tree is used when it owns the selection or when true is passed; copy, delete-progress
     * and empty nodes are dropped. Search results become fresh nodes with no parent, cleaned up at
     * once.
     */
    final PersistenceStructureNode[] getSelectedNodes(
        boolean usePersistenceTree) {
        final boolean usePersistenceTreeResolved =
            areaWithActiveSelection == SelectionOwner.PERSISTENCE_TREE || usePersistenceTree;

        if (usePersistenceTreeResolved) {
            TreePath[] paths = getSelectionPathsInSelectionOrder();
            if (paths != null) {
                List<PersistenceStructureNode> tmpList = new ArrayList<>();
                for (TreePath path : paths) {
                    PersistenceStructureNode node =
                        (PersistenceStructureNode) path.getLastPathComponent();
                    if ((node.get() != null) && !(node instanceof CopyNode)
                        && !(node instanceof DeleteProgressNode)) {
                        tmpList.add(node);
                    }
                }
                return tmpList.toArray(new PersistenceStructureNode[tmpList
                    .size()]);
            }
            return new PersistenceStructureNode[0];

        } else {
            PersistenceStructure[] structs = resultTable.getSelectedStructures();
            PersistenceStructureNode[] nodes =
                new PersistenceStructureNode[structs.length];
            for (int i = 0; i < structs.length; i++) {
                PersistenceStructure struct = structs[i];
                PersistenceStructureNode node =
                    new PersistenceStructureNode(manager, null, struct, treeModel, this);
                node.cleanup();
                nodes[i] = node;
            }

            return nodes;
        }
    }

    /**
     * The first node in selection order, or null.
     */
    PersistenceStructureNode getFirstSelectedNode(boolean usePersistenceTree) {
        PersistenceStructureNode[] selNodes = getSelectedNodes(usePersistenceTree);
        if (selNodes.length > 0) {
            return selNodes[0];

        } else {
            return null;
        }
    }

    /**
     * Get the first selected node if it is a container. Get the first selected
     * node's parent otherwise. Without a selection, get the node of the default
     * location.
     *
     * @param usePersistenceTree
     * @return
     */
    PersistenceStructureNode getFirstSelectedContainer(boolean usePersistenceTree) {
        PersistenceStructureNode selNode = getFirstSelectedNode(usePersistenceTree);
        if (selNode != null) {
            if (selNode.get() instanceof PersistenceElement) {
                if (selNode.get() != null) {
                    selNode = selNode.getParent();
                }
            }
        } else {// without a selection the default location is used
            PersistenceModel defaultPersistenceModel = PersistenceModelManager
                .getInstance().getDefaultPersistenceModel();
            if (defaultPersistenceModel == null) {
                throw new IllegalStateException(
                    "Default location could not be found, please verify if it is still present in your file system and permissions are correct");
            }
            if (treeModel == null) {
                throw new IllegalStateException("treeModel was null");
            }
            List<PersistenceStructureNode> models = treeModel
                .getPersistenceModelNodes();
            if (models != null) {

                for (PersistenceStructureNode node : models) {
                    if (node != null) {
                        if (node.get() != null) {
                            if (node
                                .get()
                                .getId()
                                .equals(defaultPersistenceModel.getId())) {
                                return node;
                            }
                        }
                    }
                }
            }

        }
        return selNode;
    }

    /**
     * Get the currently cached clipboard-nodes
     */
    @Override
    public List<PersistenceStructureNode> getClipboardNodes() {
        // Reads the clipboard nodes kept by the transfer handler.
        return transferHandler.getClipBoardNodes();
    }

    /**
     * Ends all cut operations.
     */
    private void setClipBoardNodesUnCut() {
        transferHandler.setClipboardObjectsUncut();
    }

    /**
     * Removes certain nodes from the clipboard.
     */
    private void clearClipBoardNodes(List<PersistenceStructureNode> nodeList) {
        transferHandler.clearClipboardObjects(nodeList);
    }

    /**
     * Paints the whole tree at once instead of queueing a repaint.
     */
    void repaint() {
        persistenceModelTree.paintImmediately(persistenceModelTree.getBounds());
    }

    @Override
    public void transferExportDone() {
        super.transferExportDone();
        setClipBoardNodesUnCut();
    }

    /**
     * All three cursor modes only repaint the tree here.
     */
    void setCursorCopyMode() {
        repaint();
    }

    void setCursorMoveMode() {
        repaint();
    }

    void setCursorNormalMode() {
        repaint();
    }

    /**
     * Same parent walk as getPathsForNodes for one node, but returns null for a null node.
     */
    private static TreePath node2Path(PersistenceStructureNode node) {
        List<PersistenceStructureNode> pathList = new ArrayList<>();
        for (; node != null; node = node.getParent()) {
            pathList.add(node);
        }
        Collections.reverse(pathList);

        PersistenceStructureNode[] nodePath = new PersistenceStructureNode[pathList
            .size()];
        int counter = 0;
        for (PersistenceStructureNode persistenceStructureNode : pathList) {
            nodePath[counter] = persistenceStructureNode;
            counter++;
        }

        if (counter > 0) {
            return new TreePath(nodePath);
        }
        return null;
    }

    @Override
    public boolean canImportInCurrentState() {
        PersistenceStructureNode node = getFirstSelectedContainer(true);
        // Import needs a container that is not recycled and belongs to an active location; the
        // root container gives no location and is refused.
        if (node == null || PersistenceUtil.isRecycled(node.get())) {
            return false;
        }
        PersistenceStructure s = node.get();
        PersistenceModel pm = s instanceof PersistenceModelManager ? null :
            s.getPersistenceModel();
        return pm != null && pm.isActive();
    }

    @Override
    public void setSelectedId(String persistenceId) {
        // Editing is cancelled first so a rename in progress does not interfere; ids that do not
        // exist do nothing and fetch failures are logged.
        persistenceModelTree.cancelEditing();
        if (PersistenceModelManager.getInstance().exists(persistenceId)) {
            PersistenceStructure elem = null;
            try {
                elem = PersistenceModelManager.getInstance().fetch(persistenceId);
                setSelectedStructure(elem);
            } catch (PersistenceException e) {
                LOGGER.error("", e);
            }

        }
    }

    @Override
    public void setSelectedStructure(PersistenceStructure elem) {

        // The single id path runs from the root to the structure; each level is selected as it
        // expands, so the final selection is the structure.
        List<String> idPath = getIdPath(elem);
        List<List<String>> idPathList = new ArrayList<>();
        idPathList.add(idPath);
        expandIdPathList(idPathList, true, l -> {});
    }

    /**
     * Returns the structure held by the loaded node with the same id as ps, or null when that node
     * is not loaded.
     */
    public PersistenceStructure getPersistenceStructureInNavigator(PersistenceStructure ps) {
        final PersistenceStructureNode node = getNode(ps);
        if (node != null) {
            return node.get();
        }
        return null;
    }

    /**
     * Set the selection in the tree to the already loaded nodes with the given ids.
     */
    private void setSelectedIds(String[] ids) {
        // Only nodes already loaded in the tree can be found; missing ids are skipped, and the
        // selection stays unchanged when none is found.
        persistenceModelTree.cancelEditing();
        List<PersistenceStructureNode> foundNodes = new ArrayList<>();

        for (String id : ids) {
            PersistenceStructureNode foundNode = getNode(id);
            if (foundNode != null) {
                foundNodes.add(foundNode);
            }
        }

        PersistenceStructureNode[] selectedNodes =
            foundNodes.toArray(new PersistenceStructureNode[foundNodes.size()]);
        final TreePath[] paths = getPathsForNodes(selectedNodes);

        if (paths.length > 0) {
            persistenceModelTree.setSelectionPaths(paths);
            // Scroll to top selected path
            scrollPathToVisible(paths[0]);
        }
    }

    final PersistenceStructureNode getNode(PersistenceStructure ps) {
        List<String> path = getIdPath(ps);
        // Searches the tree by ps's own id, the last entry of its path; a null structure gives an
        // empty path and null.
        if (!path.isEmpty()) {
            final String id = path.get(path.size() - 1);
            return getNode(id);
        }
        return null;
    }

    /**
     * Root first: element e in folder f in location L under root R gives [R, L, f, e].
     */
    private static List<String> getIdPath(PersistenceStructure pst) {
        List<String> res = new ArrayList<>();
        for (; pst != null; pst = pst.getParent()) {
            res.add(pst.getId());
        }
        Collections.reverse(res);
        return res;
    }

    /**
     * Searches the loaded nodes from the root down.
     */
    private PersistenceStructureNode getNode(String id) {
        return ((PersistenceStructureNode) treeModel.getRoot()).findNodeRecursively(id);
    }

    /**
     * Expands the path built from the node's parent chain.
     */
    void expandNode(PersistenceStructureNode node) {
        persistenceModelTree.expandPath(getPathForNode(node));
    }

    void collapseNode(PersistenceStructureNode node) {
        persistenceModelTree.collapsePath(getPathForNode(node));
    }

    /**
     * Expands fromNode, then waits until its children are ready before moving to the next id. For
     * path [R, L, f], R is expanded, L is found among R's children and the call recurses with [L,
     * f]; the notifier gets the last node reached.
     */
    private void expandIdPath(final PersistenceStructureNode fromNode,
        final List<String> idPath, final ExpansionNotifier notifier, boolean setSelection) {
        final TreePath path = node2Path(fromNode);
        persistenceModelTree.expandPath(path);
        if (setSelection) {
            persistenceModelTree.setSelectionPath(path);
            // Scroll to selected path
            scrollPathToVisible(path);
        }
        fromNode.invokeOnNodeReady(() -> {
            // if we've got more deep nodes to expand
            if (idPath.size() > 1) {
                // continue the expansion from the next node on the path
                String id = idPath.get(1);
                PersistenceStructureNode childNode = fromNode.findChildNode(id);
                if (childNode != null) {
                    expandIdPath(childNode, idPath.subList(1, idPath.size()), notifier, setSelection);
                } else { // Already gone
                    notifier.expansionDone(childNode);
                }
            } else {
                // the last node reached
                notifier.expansionDone(fromNode);
            }
        });
    }

    /**
     * Resolves each id now and returns those that failed; expansion and selection happen later on
     * the event thread.
     */
    @Override
    public List<String> expandIds(List<String> idList) {
        List<List<String>> pathList = new ArrayList<>();
        List<String> notFound = new ArrayList<>();
        for (String id : idList) {
            try {
                final Optional<ClcObjectUrl> optionalUrl = isClcObjectUrl(id);
                PersistenceStructure structure;
                if (optionalUrl.isPresent()) {
                    structure = ClcUrlFactory.getPersistenceStructureFrom(manager, optionalUrl.get());
                } else {
                    structure = PersistenceModelManager.getInstance().fetch(id);
                }
                List<String> path = getIdPath(structure);
                pathList.add(path);
            } catch (Exception e) {
                notFound.add(id);
            }
        }

        // The nested invokeLater delays expansion by two event-queue turns; once all paths are
        // expanded, the reached nodes are selected.
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> expandIdPathList(pathList, false, leafs -> setSelectedStructures(leafs))));
        return notFound;
    }

    private void setSelectedStructures(List<PersistenceStructureNode> leafs) {
        final PersistenceStructureNode[] notesToBeSelected = leafs.toArray(new PersistenceStructureNode[leafs.size()]);
        final TreePath[] pathsToBeSelected = getPathsForNodes(notesToBeSelected);
        if (pathsToBeSelected.length > 0) {
            persistenceModelTree.setSelectionPaths(pathsToBeSelected);
            // Scroll to top selected path
            scrollPathToVisible(pathsToBeSelected[0]);
        }
    }

    /**
     * An empty Optional for strings that do not parse as a URL or parse to another kind of URL.
     */
    private Optional<ClcObjectUrl> isClcObjectUrl(final String id) {
        try {
            final ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(id);
            if (clcUrl instanceof ClcObjectUrl) {
                return Optional.of((ClcObjectUrl) clcUrl);
            }
            return Optional.empty();
        } catch (InvalidClcUrlException e) {
            return Optional.empty();
        }
    }

    /**
     * Expands each of the given id paths from the root.
     *
     * @param idPathList A list of IDs representing the path to expand for each
     *            element.
     * @param setSelection whether to select the nodes along the way
     * @param notifier Called when all paths are expanded, with a list of the
     *            reached nodes.
     */
    private void expandIdPathList(List<List<String>> idPathList,
        final boolean setSelection, MultiPathExpansionsNotifier notifier) {
        final PersistenceStructureNode root = (PersistenceStructureNode) treeModel.getRoot();
        final List<PersistenceStructureNode> leafs = new ArrayList<>();

        if (idPathList.size() > 0) {
            AtomicInteger elementsLeftToExpand = new AtomicInteger(idPathList.size());
            for (List<String> idPath : idPathList) {
                expandIdPath(root, idPath, leaf -> {
                    leafs.add(leaf);
                    if (elementsLeftToExpand.decrementAndGet() == 0) {
                        notifier.expansionDone(leafs);
                    }
                }, setSelection);
            }
        } else {
            notifier.expansionDone(leafs);
        }
    }

    /**
     * @return null if none are selected
     */
    @Override
    public PersistenceModel getCurrentPersistenceModel() {
        // The models come from a HashSet, so with several selected locations the one returned is
        // not determined by selection order.
        Collection<PersistenceModel> col = getCurrentPersistenceModels();

        if (col != null && col.size() > 0) {
            return col.iterator().next();
        }

        return null;
    }

    @Override
    public PersistenceStructure[] getCurrentPersistenceStructures() {
        return getCurrentStructures();

    }

    /**
     * @return Returns the selected persistence models
     */
    Collection<PersistenceModel> getCurrentPersistenceModels() {

        // Selecting the root container gives an empty set; nodes without a location are logged and
        // left out.
        PersistenceStructureNode[] nodes = getSelectedNodes(true);

        Set<PersistenceModel> res = new HashSet<>();
        for (PersistenceStructureNode node : nodes) {
            PersistenceStructure persistenceStructure = node.get();
            if (persistenceStructure instanceof PersistenceModelManager) {
                return Collections.emptySet();
            }
            PersistenceModel pm = persistenceStructure.getPersistenceModel();
            if (pm != null) {
                res.add(pm);
            } else {
                Exception e = new NullPointerException();
                LOGGER.error("PersistenceModel of selected node (" + persistenceStructure.getName() + ") was null", e);
            }
        }
        return res;
    }

    /**
     * Counts all results and those passing the restrictor, then reports both. With 20 hits of
     * which 12 pass, resultReady gets 20 and 12; any page after the first counts as found even if
     * empty, so the paging controls stay visible.
     */
    private void handleResultInner(
        final SearchResultPageController.ResultDoneHandler doneHandler,
        final Iterator<PersistenceStructure> res, final int from)
    {
        resultTable.removeAllRows();

        boolean resFound = false;

        int resCounter = 0;
        int visiCounter = 0;
        PersistenceStructure structure;
        while (res.hasNext()) {
            structure = res.next();
            if (getTypeRestrictor() == null || getTypeRestrictor()
                .persistenceStructureSelected(structure)) {
                resultTable.addObject(structure);
                visiCounter++;
                resFound = true;
            }
            resCounter++;
        }

        if (from > 0) {
            resFound = true;
        }
        if (resFound) {
            fullTextPanel.remove(searchingPanel);
            ceLabel.setState(false, true);
        } else {
            fullTextPanel.remove(searchingPanel);
            noResultsPanel.update();
            fullTextPanel.add(noResultsPanel, BorderLayout.CENTER);
            ceLabel.setState(false, false);
        }

        isShowingResult = true;
        fullTextPanel.revalidate();
        fullTextPanel.repaint();

        if (doneHandler != null) {
            doneHandler.resultReady(resCounter, visiCounter);
        }
    }

    public void showRecycleBinsChanged(final String pmId) {
        // pmId must belong to a loaded node; the location's subtree is flushed and then updated.
        PersistenceStructureNode persistenceModelNode = getNode(pmId);
        persistenceModelNode.flushRecursively();
        persistenceModelNode.updateRecursively();
    }

    /**
     * Replace a cached copy node
     */
    void replaceCachedNode(String id, PersistenceStructureNode newNode) {
        // Points the transfer handler's cached copy entry for id at the replacement node.
        transferHandler.replaceCached(id, newNode);
    }

    private void selectIds(Optional<String[]> ids) {
        // If none of the saved ids can be selected, the parents of those ids are selected instead;
        // fetch failures for single ids are ignored.
        if (!onlyAllowUserSelection) {
            if (ids.isPresent()) {
                setSelectedIds(ids.get());

                // Select parent if children couldn't be found
                if (getSelectedStructures().length == 0) {
                    Set<String> idsParents = new HashSet<>();
                    for (String id : ids.get()) {
                        PersistenceStructure ps;
                        try {
                            ps = PersistenceModelManager.getInstance().fetch(id);
                            if (ps.getParent() != null) {
                                idsParents.add(ps.getParent().getId());
                            }
                        } catch (PersistenceException e) {
                            // ignore
                        }
                    }
                    setSelectedIds(idsParents.toArray(new String[idsParents.size()]));
                }
            }
        }
    }

    /**
     * Compare the selection order of two tree paths
     */
    private class SelectionOrderComparator implements Comparator<TreePath> {
        /**
         * Orders paths by their recorded selection numbers, with Null.compare handling paths that
         * have none.
         */
        @Override
        public int compare(TreePath o1, TreePath o2) {

            Integer order1 = pathToSelectionOrder.get(o1);
            Integer order2 = pathToSelectionOrder.get(o2);
            return Null.compare(order1, order2);
        }
    }

    static void showUnrecognizedDataWarning(Component parent,
        PersistenceStructure pElem) {
        // Shown on a later event so it can be called from code that is still looping over objects.
        SwingUtilities.invokeLater(() -> ClcMessages.showWarning(parent,
            pElem.getName()
                + " contains unrecognized data. The most likely cause of the problem is a missing plugin.", // TODO:
                                                                                                            // localize
            "Unrecognized data")); // TODO: localize
    }

    /**
     * Vetoes logout while the shared counter of running server deletions is above zero.
     */
    static final class VetoOnDeleteLogoutListener implements LogoutListener {

        public LogOutVeto logoutImminent(CLCClientSession clientSession) {
            if (DeleteProgressNode.SERVER_DELETIONS_IN_PROGRESS.get() > 0) {
                return new LogOutVeto(true, "Deletion on server in progress.");
            }
            return LogOutVeto.noVeto();
        }

        public void logoutSucceeded() {
        }

        public void logoutFailed(Throwable caught) {
        }
    }

    /**
     * Action for increasing the current font size in the tree navigator.
     */
    private static final class IncreaseFontAction extends DefaultClcAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void init(WorkbenchManager man) {
            super.init(man);
        }

        @Override
        public String getName() {
            return "Increase Font Size"; // TODO: localize
        }

        @Override
        protected void execute(ActionEvent e) {
			// The font-size listener picks up the change and updates the renderer and both
			// actions.
			TreeNavigatorFontSettings.getInstance().increaseFontSize();
        }

        @Override
        public ClcIcon createIcon() {
            return new DefaultClcIcon("navigator/fontlarger");
        }

        @Override
        public String getClassKey() {
            return "pm_tree_increase_font_size";
        }
    }

    /**
     * Action for decreasing the current font size in the tree navigator.
     */
    private static final class DecreaseFontAction extends DefaultClcAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void init(WorkbenchManager man) {
            super.init(man);
        }

        @Override
        public String getName() {
            return "Decrease Font Size"; // TODO: localize
        }

        @Override
        protected void execute(ActionEvent e) {
        	TreeNavigatorFontSettings.getInstance().decreaseFontSize();
        }

        @Override
        public ClcIcon createIcon() {
            return new DefaultClcIcon("navigator/fontsmaller");
        }

        @Override
        public String getClassKey() {
            return "pm_tree_decrease_font_size";
        }
    }

    /**
     * Registers itself with the font settings on construction and copies the current size into the
     * renderer; later changes re-render the tree and update the enabled state of both font
     * actions.
     */
    private final class FontSizeListenerImpl implements TreeNavigatorFontSettings.FontSizeListener, Cleanupable {

        FontSizeListenerImpl() {
            final TreeNavigatorFontSettings fontSettings = TreeNavigatorFontSettings.getInstance();
            fontSettings.addFontSizeListener(this);
            treeCellRenderer.setFontSize(fontSettings.getFontSize());
        }

        @Override
        public void fontSizeChanged(float size) {
            PersistenceModelNavigator.this.treeCellRenderer.setFontSize(size);
            persistenceModelTree.fireCellRendererChanged();

            if (increaseFontAction != null) {
                increaseFontAction.setEnabled(TreeNavigatorFontSettings.getInstance().canIncreaseFontSize());
            }
            if (decreaseFontAction != null) {
                decreaseFontAction.setEnabled(TreeNavigatorFontSettings.getInstance().canDecreaseFontSize());
            }
        }

        @Override
        public void cleanup() {
        	TreeNavigatorFontSettings.getInstance().removeFontSizeListener(this);
        }
    }
    /**
     * Created in initPersistenceModelTree and set to null by cleanup after unregistering.
     */
    private FontSizeListenerImpl fontListener;
    /**
     * Shared by the cell renderer and cell editor of the tree; its font size follows the font
     * settings.
     */
    private PersistenceModelTreeRenderer treeCellRenderer;


    /**
     * Focus listener which on the first activation focus gained requests focus on the tree. The listener will not respond to subsequent focus events
     */
    private class SwitchToTreeOnFirstTimeFocusListener extends FocusAdapter {
        /**
         * Once the redirect has happened, later focus events on the search field are ignored.
         */
        private boolean firstTimeActivation = true;

        @Override
        public void focusGained(FocusEvent e) {
            if (!firstTimeActivation) {
                return;
            }
            final FocusEvent.Cause cause = e.getCause();
            // Only a focus gain caused by window activation counts; focus by click or tab leaves
            // the flag set so the redirect still waits for the first activation.
            if (FocusEvent.Cause.ACTIVATION != cause) {
                return;
            }
            persistenceModelTree.requestFocusInWindow();
            firstTimeActivation = false;
        }
    }
}

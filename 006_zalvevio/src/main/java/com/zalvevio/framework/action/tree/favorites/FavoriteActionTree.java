/*
 * Swing tree that shows a "Frequently used" group followed by a "Favorites" group, both rebuilt
 * from the workspace's favorite actions. The constructor runs doInit, which registers listeners
 * for action-list and favorites changes; each change queues at most one rebuild on the Swing event
 * thread. buildTree recreates both groups, restores expansion by class key and maps the old
 * selection onto the new nodes by their display text. Dropping dragged plugin actions onto the
 * Favorites node inserts them into the workspace favorites at a position derived from the drop
 * index. The context menu offers execute, remove and nested add menus built from the toolbox top
 * group, and cleanup removes the listeners that doInit registered.
 */
package com.zalvevio.framework.action.tree.favorites;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.clc.framework.action.tree.AbstractActionTreeContextAction;
import com.zalvevio.api.clc.framework.action.tree.ActionGroupTreeNode;
import com.zalvevio.api.clc.framework.action.tree.ActionTree;
import com.zalvevio.api.clc.framework.action.tree.ActionTreeNode;
import com.zalvevio.api.clc.framework.action.tree.ToolBoxExecuteAction;
import com.zalvevio.api.clc.framework.action.tree.TreeNodeForActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.FavoriteActionEntry;
import com.zalvevio.api.free.actions.framework.FavoriteActions;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.action.ActionManagerImpl;
import com.zalvevio.framework.action.tree.CommonActionTree;
import com.zalvevio.framework.workspace.WorkspaceImpl;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DropMode;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

public class FavoriteActionTree extends CommonActionTree implements UserSettingsStateable {

	private static final long serialVersionUID = 673651694971010225L;
	/**
	 * Static, so the first tree instance creates it and initialises it with its own manager; every
	 * later instance reuses that object.
	 */
	private static ToolBoxAddToFavoritesAction toolBoxAddToFavoritesAction;
	/**
	 * True while a rebuild is queued; refreshLater uses compareAndSet on it so a burst of change
	 * events yields one rebuild.
	 */
	private AtomicBoolean refreshInQueue = new AtomicBoolean(false);

	// Listener used to relay 'enable' events from actions to the tree.
	private ClcAction.EnableListener eListener;
	/**
	 * Stays null until the first buildTree, which uses that null to detect its first run; each
	 * rebuild assigns a new instance, and isFavoritesSubtreeRoot compares tree nodes against the
	 * current one.
	 */
	private ActionGroup favoritesGroup;
	private ActionGroup frequentGroup;
	private ActionManagerImpl.ActionListListener actionListListener;
	private ChangeListener favoritesChangeListener;
	private WorkspaceImpl workspace;

	/**
	 * Public constructor.
	 */
	public FavoriteActionTree(final WorkbenchManager manager, Workspace workspace) {
		super(manager);
		// Requires a WorkspaceImpl, since favorites listeners and the add and remove calls are
		// made on it; any other Workspace implementation throws ClassCastException here.
		this.workspace = (WorkspaceImpl) workspace;
		// Runs after workspace is assigned, because the setup in doInit registers a listener on it
		// and the tree build reads its favorites.
		doInit();
	}

@ Override
	protected final void init() {
		// the init from CommonActionTree is run from doInit once this tree is set up,
		// so we have this empty init here to prevent CommonActionTree from running init too early
	}

	private final void doInit() {
		// Repaint the tree when the enabled state of an action changes.
		eListener = new ClcAction.EnableListener() {

@ Override
			public void enabled(final boolean enabled) {
				// Only a repaint, because an enabled change alters how nodes are drawn but not the
				// tree structure.
				repaint();
			}
		};

		// Created only when the static field is still null, so it exists once per loaded class
		// rather than once per tree.
		if (toolBoxAddToFavoritesAction == null) {
			toolBoxAddToFavoritesAction = new ToolBoxAddToFavoritesAction();
			toolBoxAddToFavoritesAction.init(getManager());
		}

		// Called only after eListener and workspace are set, since getActions and buildTree in
		// this class read them.
		super.init();
		this.setDragEnabled(true);
		setTransferHandler(new FavoriteActionTreeActionHandler());

		ActionManager actionManager = getManager().getActionManager();
		// Only ActionManagerImpl accepts action-list listeners; with any other manager,
		// actionListListener stays null and cleanup skips its removal.
		if (actionManager instanceof ActionManagerImpl) {
			ActionManagerImpl actionManagerImpl = (ActionManagerImpl) actionManager;
			actionListListener = e -> refreshLater();
			actionManagerImpl.addActionListListener(actionListListener);
		}

		favoritesChangeListener = e -> refreshLater();
		// Favorites edits made through the workspace, including those from drops and menu actions,
		// reach the tree through this listener as a queued rebuild.
		workspace.addFavoritesChangeListener(favoritesChangeListener);
	}

	private class FavoriteActionTreeActionHandler extends ActionTree.ActionTreeTransferHandler {

		private static final long serialVersionUID = 1L;

		private FavoriteActionTreeActionHandler() {
			super();
		}

		@Override
		public boolean canImport(TransferHandler.TransferSupport support) {

			if (support.isDataFlavorSupported(ClcDataFlavors.ClcPluginFlavor)) {
				// accept drop at all levels of favorites subtree as insert event
				setDropMode(DropMode.INSERT);

				// ensure that the dragged plugins are actions that can be added as favorites
				ClcPlugin[] plugins = getPlugins(support);
				// Every dragged plugin must be a ClcAction and at least one must be present; an
				// empty or mixed drag is rejected.
				if (plugins.length > 0 && Arrays.stream(plugins).allMatch(ClcAction.class::isInstance)) {
					JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
					TreePath path = dropLocation.getPath();
					Object node = path.getLastPathComponent();
					// Only a drop directly on the Favorites root node qualifies; drops inside a
					// wrapped group or in "Frequently used" fall through to false.
					if (isFavoritesSubtreeRoot(node)) {
						TreeNodeForActionGroup favoritesNode = (TreeNodeForActionGroup) node;

						int childIndex = dropLocation.getChildIndex();
						// Index -1 (drop on the node) and 0 (before the first child) always pass;
						// otherwise the child just before the gap must be an action node, so
						// importData can look up its class key. For example, index 3 with child 2
						// being a wrapped group is rejected.
						return childIndex <= 0 || favoritesNode.getChildAt(childIndex - 1)  instanceof ActionTreeNode;
					}
				}

				return false;
			}

			// accept all other kind import (for internal import) the default way
			setDropMode(DropMode.USE_SELECTION);
			// Other flavors use the selection-based drop mode and the inherited checks.
			return super.canImport(support);
		}

		@Override
		public boolean importData(TransferHandler.TransferSupport support) {
			if (support.isDataFlavorSupported(ClcDataFlavors.ClcPluginFlavor)) {
				JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();

				TreePath path = dropLocation.getPath();
				Object node = path.getLastPathComponent();
				// The cast holds because canImport accepts this flavor only on the Favorites root.
				TreeNodeForActionGroup favoritesNode = (TreeNodeForActionGroup) node;

				// insert position in the "Favorites" container (list)
				int insertIndex;

				int childIndex = dropLocation.getChildIndex();
				// A negative index means the drop was on the node itself, so the actions are
				// appended to the end of the workspace list.
				if (childIndex < 0) {
					// insert at the end of the list
					insertIndex = workspace.getFavoriteActions().getFavoriteEntries().size();
				} else if (childIndex == 0) {
					// insert at the very beginning of the list
					insertIndex = 0;
				} else {
					// Class key of the action node just before the gap; canImport has already
					// ensured that node is an ActionTreeNode.
					String insertAfter = ((ActionTreeNode) favoritesNode.getChildAt(childIndex - 1)).getAction().getClassKey();
					List<FavoriteActionEntry> favoriteEntries = workspace.getFavoriteActions().getFavoriteEntries();

					insertIndex = 0;
					// Tree position and list position can differ because createFavoritesGroup
					// skips entries it cannot resolve, so the index is found by key. For entries
					// [A, X, B] with X unresolved, the tree shows A, B; a drop at index 2 follows
					// B and gives insertIndex 3. If no entry matches, insertIndex stays 0.
					for (int i = 0; i < favoriteEntries.size(); i++) {
						FavoriteActionEntry favEntry = favoriteEntries.get(i);

						// Only action entries are compared; group entries never match the key.
						if (!favEntry.isGroup() && favEntry.getClassKey().equals(insertAfter)) {
							insertIndex = i + 1;
							break;
						}
					}
				}

				ClcAction[] actions = Arrays.stream(getPlugins(support))
						.map(ClcAction.class::cast)
						.toArray(ClcAction[]::new);
				// The dragged actions are inserted starting at insertIndex; the resulting
				// favorites change rebuilds the tree through the registered listener.
				workspace.addActionsAsFavorite(insertIndex, true, actions);
			}

			// The inherited import runs for every flavor, including after the favorites insertion
			// above, and its result is returned.
			return super.importData(support);
		}

		private ClcPlugin[] getPlugins(TransferHandler.TransferSupport support) {
			try {
				Transferable transferable = support.getTransferable();
				return (ClcPlugin[]) transferable.getTransferData(ClcDataFlavors.ClcPluginFlavor);
			} catch (UnsupportedFlavorException | IOException e) {
				// Wraps the checked failures in an unchecked exception, so it propagates out of
				// canImport and importData.
				throw new RuntimeException("Couldn't get drag data", e);
			}
		}
	}

	/**
	 * Returns the list of action groups that the tree should contain.
	 */
	protected List<ActionGroup> getGroups() {
		// List.of rejects null elements, so this throws NullPointerException until buildTree has
		// assigned both groups.
		return getDefaultOrderedGroups(favoritesGroup, frequentGroup);
	}

	public static List<ActionGroup> getDefaultOrderedGroups(ActionGroup favoritesGroup, ActionGroup frequentGroup) {
		return List.of(frequentGroup, favoritesGroup);
	}

	private static ActionGroup createBaseContainer(String name) {
		// For example, the name "Favorites" gives the class key "FavoriteTree.Favorites".
		String classkey = "FavoriteTree." + name;
		ActionGroup actionGroup = new ActionGroup(null, classkey, name, ActionGroup.SUBMENUTYPE, null);
		// Insertion order keeps the tree children in the same order as the workspace list.
		actionGroup.setChildOrder(ActionGroup.ChildOrder.BY_ORDER_ADDED);

		return actionGroup;
	}

	public static ActionGroup createFavoritesGroup(ActionManager actionManager, Iterable<FavoriteActionEntry> favorites) {
		ActionGroup group = createBaseContainer("Favorites");
		group.setToolTip("Contains tools selected as favorites");

		// Entries whose group or action cannot be found are skipped without notice, which makes
		// tree indexes differ from list indexes.
		for (FavoriteActionEntry favoriteActionItem : favorites) {
			if (favoriteActionItem.isGroup()) {
				ActionGroup existingActionGroup = actionManager.findActionGroup(favoriteActionItem.getClassKey());
				if (existingActionGroup != null) {
					// The "fav/" prefix keeps the wrapper key distinct from the real group key;
					// the remove action maps it back through getWrappedClasskey.
					String classKey = "fav/" + favoriteActionItem.getClassKey();
					// The instance is not stored here; remove and enable checks later reach it
					// through favoritesGroup.getChildGroup, via the parent passed in.
					new ActionGroupWrapper(existingActionGroup, classKey, group);
				}
			} else {
				ClcAction existingAction = actionManager.getAction(favoriteActionItem.getClassKey());

				if (existingAction != null) {
					group.addAction(existingAction);
				}
			}
		}

		return group;
	}

	public static ActionGroup createFrequentlyUsedGroup(ActionManager actionManager, List<String> frequentActionsClassKeys) {
		ActionGroup group = createBaseContainer("Frequently used");
		group.setToolTip("A list of most frequently used tools");

		// Keys are added in list order, and the group keeps that order when listing children.
		for (int i = 0; i < frequentActionsClassKeys.size(); i++) {
			String classKey = frequentActionsClassKeys.get(i);

			ClcAction existingAction = actionManager.getAction(classKey);
			group.addAction(existingAction);
		}

		return group;
	}

	/** Wrapper for favorite ActionGroups, includes the original class key */
	private static class ActionGroupWrapper extends ActionGroup {
		private final String orgClassKey;

		public ActionGroupWrapper(ActionGroup actionGroup, String classKey, ActionGroup parent) {
			// Copies the name, type and icons of the real group and attaches the copy to the given
			// parent under the new class key.
			super(null, classKey, actionGroup.getName(), actionGroup.getType(), parent, actionGroup.getOpenIcon(),
					actionGroup.getCloseIcon());

			// The same action and child-group objects are added, so the wrapper shows the real
			// group's contents under the favorites node.
			for (ClcAction action : actionGroup.getContainedActions()) {
				addAction(action);
			}

			for (ActionGroup childActionGroup : actionGroup.getChildGroups()) {
				addActionGroup(childActionGroup);
			}

			// The original key is kept because removal from the workspace uses it, not the "fav/"
			// key.
			orgClassKey = actionGroup.getClassKey();
		}

		public String getWrappedClasskey() {
			return orgClassKey;
		}
	}

	/**
	 * Returns a list of actions to use.
	 */
	protected List<ClcAction> getActions() {
		// ensure that enabled listener listens on all
		List<ClcAction> allActions = StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.getContainedActionsDeep();

		// add the enable listeners only once per action
		for (ClcAction action : allActions) {
			// Removing before adding keeps a single registration per action, since buildTree can
			// run getActions many times.
			action.removeEnableListener(eListener);
			action.addEnableListner(eListener);
		}

		// Tree content comes only from getGroups; this call is made to attach enable listeners.
		return Collections.emptyList();
	}

	/**
	 * Reselects the tree nodes.
	 */
	public void setUserState(final Serializable s) {
		// The tree is rebuilt first so the restored state applies to the current nodes.
		buildTree();

		super.setUserState(s);
	}

	/**
	 * Generates a ActionGroup.PopUp to be used for 'favourite popups'
	 *
	 * @return A popup menu.
	 */
	protected JPopupMenu getActionPopup() {
		String selectedClasskey = getSelectedClasskey();
		// True when the selection is the Favorites root or lies anywhere beneath it.
		boolean inFavoritesSubtree = isInFavoritesSubtree(getSelectionPath());

		// create base menu
		ActionGroup favoritesActionGroup = new ActionGroup(getManager(), "toolbox.favorites", "Favorites",
				ActionGroup.VOIDTYPE, null);

		// add sub menu to execute tool
		ActionGroup executeActionGroup = new ActionGroup(getManager(), "id", "name", ActionGroup.AREATYPE,
				favoritesActionGroup);

		AbstractActionTreeContextAction executeAction = new ToolBoxExecuteAction(executeActionGroup);
		executeAction.init(getManager());
		// The execute entry is bound to the class key of the selected node.
		executeAction.setContext(selectedClasskey, this);

		// add sub menu for modifying the favorites state of tool
		ActionGroup favoritesModifyActionGroup = new ActionGroup(getManager(), "id", "name", ActionGroup.AREATYPE,
				favoritesActionGroup);

		FavoriteTreeContextAction removeAction = buildRemoveAction();

		removeAction.init(getManager());
		// The subtree flag is passed so that isEnabled can refuse selections outside Favorites.
		removeAction.setContext(selectedClasskey, this, inFavoritesSubtree);
		favoritesModifyActionGroup.addAction(removeAction);

		// the toolbox root group the add menus are built from
		ActionGroup realActionGroup = StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP;

		// add sub menu to add new favorites
		ActionGroup favoritesAddActionGroup = new ActionGroup(getManager(), "id", "name", ActionGroup.AREATYPE,
				favoritesActionGroup);

		// Adding is allowed only when the Favorites root itself or a top-level favorite action is
		// selected; for example, a node inside a wrapped group disables both add menus.
		boolean addEnabled = (selectedClasskey != null && inFavoritesSubtree)
				&& (favoritesGroup.getClassKey().equals(selectedClasskey) || isTopLevelFavoriteAction(selectedClasskey));

		// add all favorites that might be added
		ActionGroup favoritesAddToolActionGroup = new ActionGroup(getManager(), "toolbox.favorites.add", "Add tool",
				ActionGroup.SUBMENUTYPE, favoritesAddActionGroup);
		favoritesAddToolActionGroup.setEnabled(addEnabled);

		// Builds the add-tool submenus recursively from the toolbox top group.
		buildAddActionMenu(favoritesAddToolActionGroup, realActionGroup);

		// add all favorite groups that might be added
		ActionGroup favoritesAddGroupActionGroup = new ActionGroup(getManager(), "toolbox.favorites.add",
				"Add group of tools", ActionGroup.SUBMENUTYPE, favoritesAddActionGroup);
		favoritesAddGroupActionGroup.setEnabled(addEnabled);

		// Builds the add-group menu from the same source tree in a separate section.
		buildAddActionGroupMenu(favoritesAddGroupActionGroup, realActionGroup);

		return favoritesActionGroup.getPopup();
	}

	private FavoriteTreeContextAction buildRemoveAction() {
		FavoriteTreeContextAction removeAction = new FavoriteTreeContextAction() {
			private static final long serialVersionUID = 1L;
			private final String string = "Remove from favorites";

			@Override
			public String getClassKey() {
				return "favorites_remove";
			}

			@Override
			public String getName() {
				return string;
			}

			@Override
			public int getPreferredMenuLocation() {
				return 30;
			}

			protected void execute(final ActionEvent e) throws Exception {
				String orgClassKey;

				// A top-level action's key is the workspace key itself; any other enabled
				// selection is a wrapped group whose "fav/" key is mapped back to the original.
				if (isTopLevelFavoriteAction(classkey)) {
					orgClassKey = classkey;
				} else {
					// The cast holds because createFavoritesGroup creates child groups of
					// favoritesGroup only as ActionGroupWrapper instances.
					orgClassKey = ((ActionGroupWrapper) favoritesGroup.getChildGroup(classkey)).getWrappedClasskey();
				}

				workspace.removeFavorite(orgClassKey);
			}

			/**
			 * Return true when the selected node exists as a favorite
			 */
			@Override
			public boolean isEnabled() {
				// The null check comes first because isTopLevelFavoriteAction calls equals on the
				// key.
				if (!isFavoritesSubtree() || classkey == null) {
					return false;
				}

				// Actions nested inside a wrapped group are neither top-level actions nor child
				// groups, so the remove entry is disabled for them.
				return isTopLevelFavoriteAction(classkey) || favoritesGroup.getChildGroup(classkey) != null;
			}
		};
		return removeAction;
	}

	private void buildAddActionGroupMenu(final ActionGroup parentActionGroup, final ActionGroup realActionGroup) {
		// get all root nodes of the real action-group
		List<ActionGroup> containedGroups = realActionGroup.getChildGroups();

		// first add all ActionGroups that might be added with the AddActionGroupWrapper constructor
		ActionGroup addGroup = new ActionGroup(getManager(), "id", "name", ActionGroup.AREATYPE, parentActionGroup);
		// The first section lists one add entry per toolbox group at this level.
		for (ActionGroup containedGroup : containedGroups) {
			if (!containedGroup.isInToolbox()) {
				continue;
			}

			AddActionGroupWrapper groupWrapper = new AddActionGroupWrapper(containedGroup);
			groupWrapper.init(getManager());
			addGroup.addAction(groupWrapper);
		}

		// add all sub groups that might be added with the AddActionGroupWrapper constructor
		ActionGroup subMenuGroup = new ActionGroup(getManager(), "id", "name", ActionGroup.AREATYPE, parentActionGroup);
		for (ActionGroup containedGroup : containedGroups) {
			// skip all 'black-listed' groups and groups without any sub groups
			if (!containedGroup.isInToolbox() || containedGroup.getChildGroups().size() <= 0) {
				continue;
			}

			// The "group" type keeps these submenu keys apart from those built by
			// buildAddActionMenu for the same source group.
			ActionGroup subGroup = createAddSubGroup(subMenuGroup, containedGroup, "group");
			// rec to add sub group
			buildAddActionGroupMenu(subGroup, containedGroup);
		}
	}

	/**
	 * Submenus for child groups are added first and filled recursively, then add entries for this
	 * group's own actions follow.
	 */
	private void buildAddActionMenu(ActionGroup parentActionGroup, ActionGroup realActionGroup) {
		// get all the root nodes of the real action-group
		List<ActionGroup> containedGroups = realActionGroup.getChildGroups();

		// first add all sub menu groups
		for (ActionGroup containedGroup : containedGroups) {
			// skip all 'black-listed' groups
			if (!containedGroup.isInToolbox()) {
				continue;
			}

			// create new sub group
			ActionGroup subGroup = createAddSubGroup(parentActionGroup, containedGroup, "action");

			// rec to add sub group
			buildAddActionMenu(subGroup, containedGroup);
		}

		// get all the contained actions of the real action-group
		List<ClcAction> containedActions = realActionGroup.getContainedActions();

		// add all action that might be added with the AddClcActionWrapper constructor
		for (ClcAction action : containedActions) {
			// Actions not shown in the action tree are not offered as favorites.
			if (!action.isInActionTree()) {
				continue;
			}

			AddClcActionWrapper actionWrapper = new AddClcActionWrapper(action);
			actionWrapper.init(getManager());
			parentActionGroup.addAction(actionWrapper);
		}
	}

	private ActionGroup createAddSubGroup(ActionGroup parentActionGroup, ActionGroup containedGroup, String typeStr) {
		// create a new wrapped ActionGroup to avoid all 'black-listed' or unnecessary actions
		String subGroupName = containedGroup.getName();

		// For example, source key "K" with type "action" gives the key
		// "favorites_actiongroup_action_K".
		ActionGroup subGroup = new ActionGroup(getManager(),
				"favorites_actiongroup_" + typeStr + "_" + containedGroup.getClassKey(), subGroupName,
				ActionGroup.SUBMENUTYPE, parentActionGroup);

		subGroup.setPreferredMenuLocation(containedGroup.getPreferredMenuLocation());
		subGroup.setToolTip(containedGroup.getToolTip());
		subGroup.setOpenIcon(containedGroup.getOpenIcon());
		subGroup.setCloseIcon(containedGroup.getCloseIcon());

		return subGroup;
	}

	/**
	 * Wrapper class for ActionGroup that can be added to the Favorites group
	 */
	private class AddActionGroupWrapper extends ClcAction {
		private static final long serialVersionUID = 1L;
		private final ActionGroup group;

		/**
		 * Public constructor
		 *
		 * @param group
		 */
		public AddActionGroupWrapper(final ActionGroup group) {
			this.group = group;
		}

		public double getVersion() {
			return 1.0;
		}

@ Override
		public String getClassKey() {
			// Prefixed so the menu entry's key never equals the wrapped group's own key.
			return "favorites_add_group_" + group.getClassKey();
		}

@ Override
		public boolean appliesTo(final Class<?>[] typeList) {
			// Offered for any selection type.
			return true;
		}

@ Override
		public String getName() {
			return "Add group \"" + group.getName() + "\"";
		}

@ Override
		public String getToolTip() {
			return group.getToolTip();
		}

@ Override
		public int getPreferredMenuLocation() {
			return group.getPreferredMenuLocation();
		}

		public boolean isInToolBar() {
			return false;
		}

@ Override
		public boolean isInMenu() {
			return true;
		}

		protected ClcIcon createIcon() {
			return group.getIcon();
		}

		protected void execute(final ActionEvent e) throws Exception {
			// The workspace change fires the favorites listener, which queues the tree rebuild.
			workspace.addActionGroupAsFavorite(group);
		}
	}

	/**
	 * Wrapper class for ClcAction that can be added to the Favorites group
	 */
	private class AddClcActionWrapper extends ClcAction {
		private static final long serialVersionUID = 1L;

		private final ClcAction action;

		/**
		 * Public constructor
		 *
		 * @param action
		 */
		public AddClcActionWrapper(final ClcAction action) {
			this.action = action;
		}

		public double getVersion() {
			return 1.0;
		}

@ Override
		public String getClassKey() {
			return "favorites_add_action_" + action.getClassKey();
		}

@ Override
		public boolean appliesTo(final Class<?>[] typeList) {
			return true;
		}

@ Override
		public String getName() {
			return "Add \"" + action.getName() + "\"";
		}

@ Override
		public String getToolTip() {
			return action.getToolTip();
		}

@ Override
		public int getPreferredMenuLocation() {
			return action.getPreferredMenuLocation();
		}

		public boolean isInToolBar() {
			return false;
		}

@ Override
		public boolean isInMenu() {
			return action.isInMenu();
		}

		protected ClcIcon createIcon() {
			return action.getIcon();
		}

@ Override
		public boolean isEnabled() {
			// The entry is enabled only when both the wrapper and the wrapped action are enabled.
			return super.isEnabled() && action.isEnabled();
		}

		protected void execute(final ActionEvent e) throws Exception {
			// Adds the wrapped action itself, not this wrapper, to the favorites.
			workspace.addActionAsFavorite(action);
		}
	}

@Override
protected boolean hasReadyToUseWorkflows() {
	return false;
}

@ Override
	protected void buildTree() {
		// Expansion and selection are read before the rebuild, because super.buildTree replaces
		// every node.
		Set<String> expansionClasskeys = getExpansionActionGroupClasskeys();
		TreePath[] selectionPaths = getSelectionPaths();

		// Null only before the first build, since each build assigns the group.
		boolean firstBuild = favoritesGroup == null;

		FavoriteActions favoriteActions = workspace.getFavoriteActions();
		// Both groups are recreated from the workspace on every build, so getGroups returns fresh
		// instances.
		favoritesGroup = FavoriteActionTree.createFavoritesGroup(getManager().getActionManager(), favoriteActions.getFavoriteEntries());
		frequentGroup = FavoriteActionTree.createFrequentlyUsedGroup(getManager().getActionManager(), favoriteActions.getFrequentlyUsedActions());

		if (firstBuild) {
			// keep favorites and frequent expanded at first build
			expansionClasskeys.add(favoritesGroup.getClassKey());
			expansionClasskeys.add(frequentGroup.getClassKey());
		}

		super.buildTree();

		expandActionGroupClasskeys(expansionClasskeys);

		// reselect old nodes (the rebuilt tree contains other TreeNode instances)
		if (selectionPaths != null) {
			// Each old path is mapped onto the new nodes; paths with no match are dropped instead
			// of leaving stale nodes selected.
			TreePath[] newSelectionPaths = Arrays
					.stream(selectionPaths)
					.map(this::getNewPath)
					.filter(Objects::nonNull)
					.toArray(TreePath[]::new);

			setSelectionPaths(newSelectionPaths);
		}
	}

	protected ClcPlugin pathAsAction(final TreePath path) {
		Object lastPathComponent = path.getLastPathComponent();

		boolean isActionTreeLeaf = lastPathComponent instanceof ActionTreeNode;

		// Only action leaves map to a plugin; group nodes yield null.
		if (isActionTreeLeaf) {
			ClcAction action = ((ActionTreeNode) lastPathComponent).getAction();
			return action;
		}

		return null;
	}

	private void refreshLater()
	{
		// Only the caller that flips the flag from false to true queues a rebuild; others return
		// at once.
		if (refreshInQueue.compareAndSet(false, true)) {
			// only one refresh is queued at a time
			SwingUtilities.invokeLater(() -> {
				// The flag is cleared before the rebuild, so events arriving during it queue
				// another.
				refreshInQueue.set(false);
				refreshTree(this);
			});
		}
	}

@ Override
	public void cleanup() {
		super.cleanup();

		ActionManager actionManager = getManager().getActionManager();
		// The null check mirrors doInit, where this listener is created only for an
		// ActionManagerImpl.
		if (actionManager instanceof ActionManagerImpl && actionListListener != null) {
			ActionManagerImpl actionManagerImpl = (ActionManagerImpl) actionManager;
			actionManagerImpl.removeActionListListener(actionListListener);
		}

		workspace.removeFavoritesChangeListener(favoritesChangeListener);
	}

	private boolean isInFavoritesSubtree(TreePath path) {
		// Walks from the node up through its ancestors until it meets the Favorites root or passes
		// the root.
		while (path != null) {
			if (isFavoritesSubtreeRoot(path.getLastPathComponent())) {
				return true;
			}

			path = path.getParentPath();
		}

		return false;
	}

	private boolean isFavoritesSubtreeRoot(Object node) {
		return node instanceof TreeNodeForActionGroup &&
				((TreeNodeForActionGroup) node).getActionGroup().equals(favoritesGroup);
	}

	private boolean isTopLevelFavoriteAction(String classKey) {
		// Checks only actions directly under Favorites, not those inside wrapped groups; a null
		// classKey throws NullPointerException.
		return favoritesGroup
			.getContainedActions()
			.stream()
			.anyMatch(rootAction -> classKey.equals(rootAction.getClassKey()));
	}

	private TreePath getNewPath(TreePath oldPath) {
		// A path of length one is the root, which maps to the new model root.
		if (oldPath.getParentPath() == null) {
			// first level is the root node
			return new TreePath(getDefaultModel().getRoot());
		}

		TreePath newParentPath = getNewPath(oldPath.getParentPath());
		if (newParentPath != null) {
			Object oldNode = oldPath.getLastPathComponent();

			ActionGroupTreeNode newGroupNode =
					(ActionGroupTreeNode) newParentPath.getLastPathComponent();

			for (int i = 0; i < newGroupNode.getChildCount(); i++) {
				// Nodes are matched by display text, so of two siblings with the same text the
				// first one is chosen.
				if (oldNode.toString().equals(newGroupNode.getChildAt(i).toString())) {
					return newParentPath.pathByAddingChild(newGroupNode.getChildAt(i));
				}
			}
		}

		// Null when the parent could not be mapped or no child has matching text.
		return null;
	}


	private abstract class FavoriteTreeContextAction extends AbstractActionTreeContextAction {

		private static final long serialVersionUID = 1L;
		/**
		 * Set only by the three-argument setContext; read by the remove action's isEnabled.
		 */
		private boolean favoritesSubtree;

		public void setContext(String classkey, Object source, boolean favoritesSubtree) {
			this.favoritesSubtree = favoritesSubtree;
			setContext(classkey, source);
		}

		public boolean isFavoritesSubtree() {
			return favoritesSubtree;
		}
	}
}

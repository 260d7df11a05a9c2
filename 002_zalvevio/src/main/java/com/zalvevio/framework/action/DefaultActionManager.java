/*
 * Registers actions by class key and groups by id, and relays events to two kinds of listener:
 * perform listeners and registration listeners. The constructor builds the default groups, the
 * memory handler and the policy's denied keys. initListeners must then be called to hook container
 * changes. After that, ContainerChangeListener and ObjectTypesListener call applyCurrentContainer,
 * which sets each action's enabled state and moves the undo listener onto the editor's current
 * objects. The class also keeps a capped action log, saves and restores per-action user state, and
 * lists execution environments per action key.
 */
package com.zalvevio.framework.action;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.ClcActionPerformListener;
import com.zalvevio.api.free.actions.framework.ClcSearchAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardAction;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.RedoAction;
import com.zalvevio.plugins.actions.UndoAction;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.slf4j.Logger;

/**
 * Default implementation of the action manager interface. The action manager is
 * the central point of registration of ClcAction objects. It also keeps the
 * ClcActionPerformListener objects added with addActionPerformedListener(),
 * which are notified whenever a registered ClcAction is performed.
 */
public class DefaultActionManager implements ActionManager {
	static private final Logger logger = ClcLogger.LifeCycle;
	/**
	 * With 60 entries held, adding a 61st drops the oldest, so the log never grows beyond 60.
	 */
	private static final int MAX_ACTION_LOG_SIZE = 60;
	private final DateFormat timeFormat = DateFormat.getTimeInstance();
	/**
	 * One action per class key; registering another action with the same key replaces the earlier
	 * one.
	 */
	private final Map<String, ClcAction> actionsByKey = new HashMap<>();

	final WorkbenchManager workbenchManager;
	private Map<String, ActionGroup> defaultGroups;
	private final List<ClcActionPerformListener> performListeners = new ArrayList<>();
	/**
	 * LinkedHashMap keeps registration order, which sets the search order in findActionGroup.
	 */
	private final Map<String, ActionGroup> registeredTopGroups = new LinkedHashMap<String, ActionGroup>();
	/**
	 * Flat index of every known group by id: the default top groups plus each group passed to
	 * registerActionGroup, whether top level or nested.
	 */
	private final Map<String, ActionGroup> allGroups = new LinkedHashMap<String, ActionGroup>();

	/* Forwards performed events of registered actions to the perform listeners */
	private final ClcActionPerformListener actionPerformListener = (action, e) -> DefaultActionManager.this.firePerformed(action, e);
	/**
	 * Package-private so ContainerChangeListener can add and remove this same instance on
	 * navigators; created once in installNavigationListeners.
	 */
	NavigatorListener navigatorListener;
	private MemoryUtil.MemoryHandler memoryHandler;

	/**
	 * The latest logged actions, newest first. A new entry from the same object
	 * as the newest entry replaces that entry.
	 */
	private final LinkedList<Pair<Object, String>> actionLog = new LinkedList<>();
	/**
	 * Class keys that registerAction refuses; read from the policy in initializeDefaults, so it is
	 * set before any registration.
	 */
	@SuppressWarnings("deprecation")
	private List<String> deniedKeys;

	/**
	 * @return the memory handler shared by the actions
	 */
	public MemoryUtil.MemoryHandler getSharedActionMemoryHandler() {
		return memoryHandler;
	}

	public DefaultActionManager(final WorkbenchManager wm) {
		this.workbenchManager = wm;
		initializeDefaults();
	}

	/**
	 * Logs an action with a time stamp. If the newest log entry came from the
	 * same object, it is replaced by this one.
	 *
	 * @param object
	 *            the object the action was performed for, or null
	 * @param s
	 *            the text describing the action
	 */
	@Override
	public void logAction(Object object, String s) {
		// Compared by identity. Logging "A" then "B" for the same object leaves only "B" at the
		// head, while null-object entries never replace one another.
		if (object != null && !actionLog.isEmpty() && actionLog.getFirst().left() == object) {
			actionLog.removeFirst();
		}
		final String msg = timeFormat.format(new Date()) + ": " + s;
		if (ApplicationContext.DEBUGMODE) {
			System.out.println(msg);
		}
		actionLog.addFirst(Pair.of(object, msg));
		// Only the oldest entry is dropped, since new entries go to the front.
		if (actionLog.size() > MAX_ACTION_LOG_SIZE) {
			actionLog.removeLast();
		}
	}

	/**
	 * Log an action where there is no object, for which to do the cleanup
	 *
	 * @param s
	 *            the name of the action to log
	 * @see #logAction(Object, String)
	 */
	@Override
	public void logAction(String s) {
		logAction(null, s);
	}

	/**
	 * Return an array list of actions which was registered with the method
	 * logAction(Object, String)
	 *
	 * @return an array list of actions which was registered with the method
	 *         logAction(Object, String)
	 */
	public List<String> getActionLog() {
		// A fresh list of the message texts, newest first, so callers cannot change the log.
		return new ArrayList<>(Pair.getRightCollection(actionLog));
	}

	/**
	 * Each of the four clipboard actions re-evaluates its enabled state. The casts require the
	 * actions registered under these keys to be ClipBoardAction instances.
	 */
	@Override
	public void updateClipBoardActions() {
		((ClipBoardAction) getCopyAction()).updateEnabled(null);
		((ClipBoardAction) getCutAction()).updateEnabled(null);
		((ClipBoardAction) getPasteAction()).updateEnabled(null);
		((ClipBoardAction) getDeleteAction()).updateEnabled(null);
	}

	@Override
	public void registerAction(ClcAction action) {
		// A denied action is never stored, never gets the forwarding listener and raises no ADDED
		// event.
		if (deniedKeys.contains(action.getClassKey())) {
			logger.info("Action: " + action.getClassKey() + " is denied by policy");
			return;
		}
		// Duplicate keys are only logged here; the put below then overrides the earlier action.
		if (actionsByKey.containsKey(action.getClassKey())) {
			String msg = "Action: " + action.getClassKey() + " is overloaded by " + action.getClass().getName();
			ClcLogger.LifeCycle.info(msg);
		}
		actionsByKey.put(action.getClassKey(), action);
		// From now on, performing this action reaches every perform listener through
		// firePerformed.
		action.addActionPerformedListener(actionPerformListener);
		notifyListeners(new ActionRegistrationEvent(action, ActionRegistrationEvent.ADDED));
	}

	@Override
	public Collection<ClcAction> getAllActions() {
		// Live view of the registry, so later registrations and removals show through it.
		return actionsByKey.values();
	}

	/**
	 * Goes through all registered actions and feeds them the workbench manager
	 * (needed by some actions)
	 */
	@Override
	public void initActions() {
		// Each action is initialised on its own, so one that throws is logged and the rest still
		// get the workbench manager.
		for (ClcAction a : actionsByKey.values()) {
			try {
				a.init(workbenchManager);
			} catch (Exception e) {
				logger.error("Failed to initialize action " + a.getClassKey(), e);
			}
		}
	}

	/**
	 * New list of every registered action that is a ClcSearchAction, in hash map order.
	 */
	public List<ClcSearchAction> getSearchActions() {
		List<ClcSearchAction> searchActions = new ArrayList<>();
		for (ClcAction a : actionsByKey.values()) {
			if (a instanceof ClcSearchAction) {
				searchActions.add((ClcSearchAction) a);
			}
		}
		return searchActions;
	}

	public void deRegisterAction(String classKey) {
		final ClcAction action = actionsByKey.remove(classKey);
		if (action != null) {
			action.removeActionPerformedListener(actionPerformListener);
			notifyListeners(new ActionRegistrationEvent(action, ActionRegistrationEvent.REMOVED));
		}
		// Environments are dropped for the key even when no action was registered under it.
		executionEnvironments.remove(classKey);
	}

	@Override
	public void removeActionByClass(String fullClassName) {
		// Matches are gathered first and removed afterwards, because removing entries while
		// iterating the key set would throw ConcurrentModificationException.
		final Set<String> keys = actionsByKey.keySet();
		List<String> keysToRemove = new ArrayList<>();
		List<ClcAction> actionsToRemove = new ArrayList<>();
		for (String key : keys) {
			final ClcAction action = actionsByKey.get(key);
			if (action.getClass().getName().equals(fullClassName)) {

				keysToRemove.add(key);
				actionsToRemove.add(action);
				String msg = "Action: " + fullClassName + " found, and unregistered because of overloading";
				ClcLogger.LifeCycle.info(msg);
			}
		}
		// Removing from the key set view removes the mappings from actionsByKey itself.
		keys.removeAll(keysToRemove);
		for (ClcAction action : actionsToRemove) {
			notifyListeners(new ActionRegistrationEvent(action, ActionRegistrationEvent.REMOVED));
		}
	}

	/**
	 * @param classKey
	 *            the class key for the action to look up
	 * @return the action associated with the given class key. If the action was
	 *         not found, null is returned
	 */
	@Override
	public ClcAction getAction(String classKey) {

		// Unknown keys give null, which callers such as setUserState rely on.
		if (actionsByKey.containsKey(classKey)) {
			return actionsByKey.get(classKey);
		}
		return null;
	}

	@Override
	public ClcAction getCopyAction() {
		return getAction("copyaction");
	}

	@Override
	public ClcAction getPasteAction() {
		return getAction("pasteaction");
	}

	@Override
	public ClcAction getDeleteAction() {
		return getAction("delete_action");
	}

	@Override
	public ClcAction getCutAction() {
		return getAction("cutaction");
	}

	@Override
	public ClcAction getExportAction() {
		return getAction("exportv2_action");
	}

	@Override
	public ClcAction getImportAction() {
		return getAction("clcImporter");
	}

	/**
	 * The cast requires the action under this key to be an UndoAction; the same holds for
	 * RedoAction below.
	 */
	private UndoAction getUndoAction() {
		return (UndoAction) getAction("undoaction");
	}

	private RedoAction getRedoAction() {
		return (RedoAction) getAction("redoaction");
	}

	/**
	 * Refreshes the undo and redo actions.
	 */
	@Override
	public void refreshUndoRedo() {
		// Both actions are refreshed because one undoable edit changes what can be undone and what
		// can be redone.
		getUndoAction().refreshUndoRedo();
		getRedoAction().refreshUndoRedo();
	}

	@Override
	public Serializable getUserState() {
		State s = new State();
		// Builds one State entry per UserSettingsStateable action, keyed by its class key.
		for (ClcAction a : actionsByKey.values()) {
			if (a instanceof UserSettingsStateable) {
				// An action that fails is logged and left out, so the others are still saved.
				try {
					s.put(a.getClassKey(), ((UserSettingsStateable) a).getUserState());
				} catch (Exception e) {
					logger.error("Failed to extract user state from action " + a.getClassKey(), e);
				}
			}
		}
		return s.asSerializable();
	}

	@Override
	public void setUserState(Serializable state) {
		if (state != null) {
			State s = State.fromSerializable(state);
			Map<?, ?> map = s.asMap();
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				// A key with no registered action gives null, which fails the instanceof test and
				// is skipped.
				ClcAction a = getAction((String) entry.getKey());
				if (a instanceof UserSettingsStateable) {
					try {
						((UserSettingsStateable) a).setUserState((Serializable) entry.getValue());
					} catch (Exception e) {
						logger.error("Failed to set user state on action " + a.getClassKey(), e);
					}
				}
			}
		}
	}

	@Override
	public Serializable getUserStateKey() {
		// Constant key under which the user settings framework stores this manager's state.
		return "actionmanager";
	}

	/**
	 * Call once after construction; each call adds another container listener to the workspace
	 * manager.
	 */
	public void initListeners() {
		installNavigationListeners();
	}

	/**
	 * Keeps the enabled state of the actions in step with the current object
	 * container and, for navigators, with their current object types.
	 */
	private void installNavigationListeners() {
		// Created lazily and kept, so the same instance is added to and removed from navigators.
		if (navigatorListener == null) {
			navigatorListener = new ObjectTypesListener(this);
		}
		CurrentContainerListener currentContainerListener = new ContainerChangeListener(DefaultActionManager.this);
		workbenchManager.getWorkspaceManager().addCurrentContainerListener(currentContainerListener);
	}

	/**
	 * Values from the last applyCurrentContainer call, compared by reference to detect changes.
	 */
	private Class<?>[] currentObjectTypes = null;
	private ClcObject[] currentObjects = null;
	/**
	 * Any undoable edit on a current editor object refreshes the undo and redo actions.
	 */
	private final UndoableEditListener undoListener = new UndoableEditListener() {
		@Override
		public void undoableEditHappened(UndoableEditEvent e) {
			workbenchManager.getActionManager().refreshUndoRedo();
		}
	};

	/**
	 * Sets each action's enabled state from the container's current object types, then moves
	 * undoListener from the previous editor objects to the new ones. A null container leaves
	 * enablement and currentObjectTypes as they were but detaches the undo listener.
	 */
	void applyCurrentContainer(CurrentObjectsContainer container) {
		ClcObject[] objects = null;
		if (container != null) {
			Set<String> keys = actionsByKey.keySet();
			Class<?>[] objs = container.getCurrentObjectTypes();
			// Reference comparison: enablement is recomputed only when the container returns a
			// different array instance.
			if (currentObjectTypes != objs) {
				for (String key : keys) {
					ClcAction a = actionsByKey.get(key);
					a.setEnabled(a.appliesTo(objs));
				}
			}
			currentObjectTypes = objs;
			// Only editors get undo tracking; any other container leaves objects null.
			if (container instanceof Editor) {
				objects = container.getCurrentObjects();
			}
		}

		// For example, switching from an editor showing object A to a navigator detaches
		// undoListener from A and sets currentObjects to null.
		if (objects != currentObjects) {
			if (currentObjects != null) {
				for (int i = 0; i < currentObjects.length; i++) {
					currentObjects[i].getUndoSupport().removeUndoableEditListener(undoListener);
				}
			}
			if (objects != null) {
				for (int i = 0; i < objects.length; i++) {
					objects[i].getUndoSupport().addUndoableEditListener(undoListener);
				}
			}
			currentObjects = objects;
		}
	}

	private void initializeDefaults() {
		// The steps run in this order: memory handler, then default groups, then listener
		// registrations, then denied keys.
		memoryHandler = MemoryUtil.createMemoryHandler(workbenchManager, "Action used too much memory");
		defaultGroups = StaticActionGroupDefinitions.createDefaultActionGroups(workbenchManager);
		// Copies the default top groups into the flat index so findActionGroup's final lookup
		// finds them.
		allGroups.putAll(defaultGroups);

		/* Start listening to the workbench manager */
		workbenchManager.getUserSettingsManager().addUserSettingsSupportObj(this);
		workbenchManager.addLaunchObserver(new LaunchListener(DefaultActionManager.this));
		deniedKeys = Policy.getInstance().getDeniedActionClassKeyList();

	}

	@Override
	public ActionGroup findActionGroup(String idString) {
		// Depth-first search of the default trees first, then of the registered top groups, so a
		// default group wins over a registered one with the same id.
		for (ActionGroup ag : defaultGroups.values()) {
			ActionGroup result = findGroupIn(ag, idString);
			if (result != null) {
				return result;
			}
		}
		for (ActionGroup ag : registeredTopGroups.values()) {
			ActionGroup result = findGroupIn(ag, idString);
			if (result != null) {
				return result;
			}
		}
		// Finds registered nested groups that are not reachable through any child list.
		return allGroups.get(idString);
	}

	public Collection<ActionGroup> getTopActionGroups() {
		// Only the default top groups; groups registered with registerActionGroup are not
		// included.
		return this.defaultGroups.values();
	}

	/**
	 * Returns the first match in pre-order: the group itself, then each child subtree in turn, or
	 * null.
	 */
	private ActionGroup findGroupIn(ActionGroup group, String idString) {
		if (group.getClassKey().equals(idString)) {
			return group;
		}
		for (ActionGroup child : group.getChildGroups()) {
			ActionGroup result = findGroupIn(child, idString);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	@Override
	public void addActionPerformedListener(ClcActionPerformListener apl) {
		performListeners.add(apl);
	}

	public void removeActionPerformedListener(ClcActionPerformListener apl) {
		performListeners.remove(apl);
	}

	private void firePerformed(ClcAction action, ActionEvent e) {
		// Listeners are called synchronously, in the order they were added.
		for (Iterator<ClcActionPerformListener> iter = performListeners.iterator(); iter.hasNext();) {
			ClcActionPerformListener listener = iter.next();
			listener.clcActionPerformed(action, e);
		}
	}

	@Override
	public void registerActionGroup(ActionGroup group) {
		// Only parentless groups become top groups; every group goes into the flat index, and a
		// repeated id replaces the earlier entry.
		if (group.getParentGroup() == null) {
			registeredTopGroups.put(group.getClassKey(), group);
		}
		allGroups.put(group.getClassKey(), group);
	}

	@SuppressWarnings("serial")
	@Override
	public Iterator<ClcAction> getDesktopActions() {
		// Snapshot of the desktop actions; the returned iterator consumes this list.
		final List<ClcAction> dActions = new ArrayList<>();
		for (ClcAction action : actionsByKey.values()) {
			if (action.isInDesktop()) {
				dActions.add(action);
			}
		}
		return new Iterator<ClcAction>() {
			@Override
			public boolean hasNext() {
				try {
					return dActions.size() > 0;
				} catch (IllegalArgumentException iae) {
					throw iae;
				}
			}

			@Override
			public ClcAction next() {
				// Picks the lowest desktop index, taking the first found on ties. For indexes 3, 1
				// and 2, the calls return 1, 2 and 3.
				ClcAction least = null;
				for (ClcAction action : dActions) {
					try {
						if (least == null || action.getDesktopIndex() < least.getDesktopIndex()) {
							least = action;
						}
					} catch (IllegalArgumentException iae) {
						throw iae;
					}
				}
				// Removing the pick drives hasNext to false. Once the list is empty, next returns
				// null.
				dActions.remove(least);
				return least;
			}

			@Override
			public void remove() {
				// The iterator does not support removal through remove().
				throw new IllegalArgumentException("Iterator not removable");
			}
		};
	}

	/**
	 * Removes a group in both top level and sub group level
	 */
	@Override
	public void removeGroupById(String id) {
		// Top groups with a matching id are collected first and removed after the loop, since
		// removing them during iteration would break the map iteration.
		List<ActionGroup> groupsToRemove = new ArrayList<>();
		for (ActionGroup topGroup : registeredTopGroups.values()) {
			topGroup.removeGroupsByIdRecursively(id);
			if (topGroup.getClassKey().equals(id)) {
				groupsToRemove.add(topGroup);
			}
		}
		for (ActionGroup actionGroup : groupsToRemove) {
			registeredTopGroups.remove(actionGroup.getClassKey());
		}

		// Default trees only lose matching subgroups; the default top groups themselves stay.
		for (ActionGroup topGroup : defaultGroups.values()) {
			topGroup.removeGroupsByIdRecursively(id);
		}
	}

	/**
	 * Execution environments per action class key; lists are created on first attach.
	 */
	private final Map<String, List<AlgoExecutionEnvironment>> executionEnvironments = new HashMap<String, List<AlgoExecutionEnvironment>>();

	public void unattachExecutionEnvironmentForAction(String classKey, AlgoExecutionEnvironment env) {
		if (executionEnvironments.containsKey(classKey)) {
			List<AlgoExecutionEnvironment> list = executionEnvironments.get(classKey);
			// List.remove drops only the first equal entry.
			list.remove(env);
			executionEnvironments.put(classKey, list);
		}

	}

	public void attachExecutionEnvironmentForAction(String classKey, AlgoExecutionEnvironment env) {
		List<AlgoExecutionEnvironment> list;
		if (executionEnvironments.containsKey(classKey)) {
			list = executionEnvironments.get(classKey);
		} else {
			list = new ArrayList<AlgoExecutionEnvironment>();
			executionEnvironments.put(classKey, list);
		}
		// No duplicate check, so the same environment can be attached more than once.
		list.add(env);
	}

	public List<AlgoExecutionEnvironment> getExecutionEnvironmentsForAction(String classKey) {
		if (executionEnvironments.containsKey(classKey)) {
			// Read-only view of the live list, or an empty list for an unknown key.
			return Collections.unmodifiableList(executionEnvironments.get(classKey));
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Copy-on-write, so a listener may add or remove listeners while being notified without a
	 * ConcurrentModificationException.
	 */
	private final List<ActionManagerListener> actionManagerListeners = new CopyOnWriteArrayList<>();

	public void addActionManagerListener(ActionManagerListener listener) {
		actionManagerListeners.add(listener);
	}

	public void removeActionManagerListener(ActionManagerListener listener) {
		actionManagerListeners.remove(listener);
	}

	/**
	 * Prints every registered action's name and icon to standard output.
	 */
	public void printActionIcons() {
		System.out.println("### Printing action icons ###");
		for (ClcAction action : actionsByKey.values()) {
			System.out.println("Action: \"" + action.getName() + "\" Icon: " + action.getIcon());
		}
	}

	public void printActionGroupIcons() {
		System.out.println("### Printing action group icons ###");
		for (ActionGroup group : defaultGroups.values()) {
			printGroupIcons(group);
		}
		for (ActionGroup group : registeredTopGroups.values()) {
			printGroupIcons(group);
		}
	}

	/**
	 * Prints only groups that have an icon, but still recurses into the children of groups without
	 * one.
	 */
	private void printGroupIcons(ActionGroup group) {
		if (group.getIcon() != null) {
			System.out.println("Action group: \"" + group.getName() + "\" Icon: " + group.getIcon());
		}
		for (ActionGroup subGroup : group.getChildGroups()) {
			printGroupIcons(subGroup);
		}
	}

	/**
	 * Listeners run synchronously on the caller's thread.
	 */
	private void notifyListeners(ActionRegistrationEvent e) {
		for (ActionManagerListener l : actionManagerListeners) {
			l.onActionRegistrationChanged(e);
		}
	}

	/**
	 * Event class for action registration changes.
	 */
	public static final class ActionRegistrationEvent extends EventObject {

		private static final long serialVersionUID = 884914689447705962L;
		/**
		 * Values returned by getType; the event source is the action concerned.
		 */
		public static final int REMOVED = 0;
		public static final int ADDED = 1;

		private final int type;

		public ActionRegistrationEvent(ClcAction source, int type) {
			super(source);
			this.type = type;
		}

		public int getType() {
			return type;
		}

	}

	/**
	 * Listener that is synchronously notified when an action is registered or
	 * removed.
	 */
	public interface ActionManagerListener extends EventListener {

		public void onActionRegistrationChanged(ActionRegistrationEvent e);

	}

}

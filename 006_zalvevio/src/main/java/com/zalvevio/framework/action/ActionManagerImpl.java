/*
 * Keeps the workbench's registry of actions keyed by class key, together with action groups,
 * listeners, saved user settings, a short action log and per-action execution environments.
 * registerAction drops keys denied by policy and lets a later registration replace an earlier one.
 * It then applies any previously restored user state, routes the action's perform events to this
 * manager's listeners and tells ActionListListeners about the addition. Once initContainerSystem
 * has run, a change of current container or object types recomputes every action's enabled flag.
 * It also moves the undo listener onto the editor's current objects, so edits refresh undo/redo.
 * The constructor runs init first because registerAction reads the policy list set there.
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
import com.zalvevio.api.free.framework.navigation.Navigator;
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

public class ActionManagerImpl implements ActionManager {

    /**
     * Event to announce that an action has been added or deleted.
     * Note that the source object is the modified action.
     */
    public static final class ActionListEvent extends EventObject {

        private static final long serialVersionUID = 884914689447705962L;

        /**
         * Values returned by getType, which tell listeners whether the source action was removed
         * or added.
         */
        public final static int REMOVED = 0, ADDED = 1;

        private final int type;

        public ActionListEvent(ClcAction source, int type) {
            super(source);
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * A listener for catching changes to the list of actions.
     */
    public interface ActionListListener extends EventListener {

        public void actionListChanged(ActionListEvent e);
    }

    public interface NavigateToActionListener {
        public void navigateToAction(String classKey);
    }

    private static final Logger LOGGER = ClcLogger.LifeCycle;
    private static final Logger LOGGER_DEVELOPMENT = ClcLogger.Development;
    /**
     * DateFormat instances are not thread-safe, and this one is shared by every logAction call.
     */
    private final DateFormat df =
            DateFormat.getTimeInstance();

    /**
     * Maps a class key to its action; registering a second action under the same key replaces the
     * first.
     */
    private final Map<String, ClcAction> actions = new HashMap<>();
    private final WorkbenchManager manager;
    /**
     * Default groups built in init. customTopGroups holds registered groups that have no parent,
     * and allGroups holds both default and registered groups.
     */
    private Map<String, ActionGroup> topActionGroups;
    private final List<ClcActionPerformListener> actionPerformedListeners =
            new ArrayList<>();
    private final Map<String, ActionGroup> customTopGroups =
            new LinkedHashMap<>();
    private final Map<String, ActionGroup> allGroups =
            new LinkedHashMap<>();

    /**
     * One listener instance is kept so that deRegisterAction removes exactly the instance
     * registerAction added.
     */
    private final ClcActionPerformListener fireActionPerformedListener =
            this::fireActionPerformed;

    private NavigatorListener navigatorListener;
    /**
     * In current implementation the memory handler is shared in all actions.
     */
    private MemoryUtil.MemoryHandler memHandler;

    /**
     * Newest entry first, capped at ACTIONLOGSIZE. The left value is the source, used to collapse
     * consecutive entries from the same source.
     */
    private final LinkedList<Pair<Object, String>> actionLog =
            new LinkedList<>();

    private static final int ACTIONLOGSIZE = 60;

    private List<String> policyDeniedActions;
    private final Map<String, List<AlgoExecutionEnvironment>> executeEnvironments =
            new HashMap<>();

    private final List<ActionListListener> actionListenerList =
            new CopyOnWriteArrayList<>();

    private final List<NavigateToActionListener> navigateToActionListenerList =
            new CopyOnWriteArrayList<>();

    /**
     * The last state given to setUserState, kept so that actions registered afterwards still
     * receive their saved settings.
     */
    private State lastSetUserstate;

    public MemoryUtil.MemoryHandler getSharedActionMemoryHandler() {
        return memHandler;
    }

    public ActionManagerImpl(WorkbenchManager manager) {
        this.manager = manager;
        lastSetUserstate = null;
        init();
    }

    @Override
    public void logAction(Object source, String actionDescription) {

        // Compares sources by identity: if the newest entry came from the same non-null source,
        // that entry is replaced. For example, source A logging "x" and then "y" leaves only the
        // "y" line. Entries with a null source never collapse.
        if (source != null && !actionLog.isEmpty() && actionLog.getFirst().left() == source) {
            actionLog.removeFirst();
        }
        String string =
                df.format(new Date()) + ": " + actionDescription;

        if (ApplicationContext.DEBUGMODE) {
            LOGGER_DEVELOPMENT.info(actionDescription);
        }

        actionLog.addFirst(Pair.of(source, string));

        // Each call adds exactly one entry, so dropping one from the tail keeps the log at no more
        // than 60 entries.
        if (actionLog.size() > ACTIONLOGSIZE) {
            actionLog.removeLast();
        }

    }

    @Override
    public void logAction(String actionDescription) {
        logAction(null, actionDescription);
    }

    public List<String> getActionLog() {
        // Returns only the timestamped strings, newest first, in a new list.
        return new ArrayList<>(Pair.getRightCollection(actionLog));
    }

    /**
     * The four clipboard actions must be registered and be ClipBoardAction instances for these
     * casts to succeed.
     */
    @Override
    public void updateClipBoardActions() {
        ((ClipBoardAction) getCopyAction()).updateEnabled(null);
        ((ClipBoardAction) getCutAction()).updateEnabled(null);
        ((ClipBoardAction) getPasteAction()).updateEnabled(null);
        ((ClipBoardAction) getDeleteAction()).updateEnabled(null);
    }

    @Override
    public void registerAction(ClcAction clcAction) {
        // A denied action is never stored, initialized or announced to listeners.
        if (policyDeniedActions.contains(clcAction.getClassKey())) {
            LOGGER.info(
                    "Action: " + clcAction.getClassKey() + " is denied by policy");

            return;
        }

        // A duplicate key is only logged; the put below then replaces the earlier action in the
        // map.
        if (actions.containsKey(clcAction.getClassKey())) {
            String x =
                    "Action: " + clcAction.getClassKey() + " is overloaded by "
                            + clcAction.getClass().getName();
            ClcLogger.LifeCycle.info(x);
        }

        actions.put(clcAction.getClassKey(), clcAction);

        // Saved settings are applied before the ADDED event fires, so listeners see the action
        // already configured.
        applyUserState(clcAction);

        clcAction.addActionPerformedListener(fireActionPerformedListener);
        fireValueChanged(new ActionListEvent(clcAction, ActionListEvent.ADDED));
    }

    private void applyUserState(ClcAction clcAction) {
        // Does nothing until setUserState has stored a state, and only for actions that support
        // user settings.
        if (lastSetUserstate != null && clcAction instanceof UserSettingsStateable uss) {
            String classKey = clcAction.getClassKey();
            Serializable userStateForAction = lastSetUserstate.asMap().get(classKey);
            if (userStateForAction != null) {
                try {
                    uss.setUserState(userStateForAction);
                } catch (RuntimeException rte) {
                    LOGGER.error("Failed to set user state on action " + classKey, rte);
                }
            }
        }
    }

    @Override
    public Collection<ClcAction> getAllActions() {
        // Live view of the map values, so it reflects later registrations and removals.
        return actions.values();
    }

    @Override
    public void initActions() {
        for (ClcAction action : actions.values()) {
            // Each init is guarded separately, so one failing action does not stop the rest from
            // being initialized.
            try {
                action.init(manager);
            } catch (RuntimeException rte) {
                LOGGER.error("Failed to initialize action " + action.getClassKey(), rte);
            }
        }
    }

    /**
     * Return a list of all ClcSearchActions that are registered in
     * the global action map. This list is created when invoked and
     * it is safe to modify this.
     */
    public List<ClcSearchAction> getSearchActions() {
        List<ClcSearchAction> res = new ArrayList<>();
        for (ClcAction action : actions.values()) {
            if (action instanceof ClcSearchAction) {
                res.add((ClcSearchAction) action);
            }
        }
        return res;
    }

    public void deRegisterAction(String id) {
        ClcAction action = actions.remove(id);
        if (action != null) {
            action.removeActionPerformedListener(fireActionPerformedListener);
            fireValueChanged(new ActionListEvent(action,
                    ActionListEvent.REMOVED));
        }
        // Environments for the id are dropped even when no action was registered under it.
        executeEnvironments.remove(id);
    }

    @Override
    public void removeActionByClass(String actionClassName) {

        // keySet is a live view of actions, so removing keys from it removes the entries. Removal
        // waits until after the loop so the map is not changed while it is being iterated.
        Set<String> keySet = actions.keySet();
        List<String> keysToBeRemoved = new ArrayList<>();
        List<ClcAction> actionsToBeRemoved = new ArrayList<>();

        for (Map.Entry<String, ClcAction> entry : actions.entrySet()) {
            String key = entry.getKey();
            ClcAction action = entry.getValue();

            // Matches the exact runtime class name, so subclasses of the named class are not
            // removed.
            String name = action.getClass().getName();

            if (name.equals(actionClassName)) {
                keysToBeRemoved.add(key);
                actionsToBeRemoved.add(action);
                String x =
                        "Action: "
                                + actionClassName
                                + " found, and unregistered because of overloading";
                ClcLogger.LifeCycle.info(x);
            }
        }

        keySet.removeAll(keysToBeRemoved);

        for (ClcAction action : actionsToBeRemoved) {
            fireValueChanged(new ActionListEvent(action,
                    ActionListEvent.REMOVED));
        }
    }

    @Override
    public ClcAction getAction(String id) {
        return actions.get(id);
    }

    @Override
    public ClcAction getCopyAction() {
        // These getters look up fixed class keys and return null if nothing is registered under
        // them.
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

    private UndoAction getUndoAction() {
        return (UndoAction) getAction("undoaction");
    }

    private RedoAction getRedoAction() {
        return (RedoAction) getAction("redoaction");
    }

    @Override
    public void refreshUndoRedo() {
        // Both undo and redo actions must be registered under these keys, or the casts or calls
        // fail.
        getUndoAction().refreshUndoRedo();
        getRedoAction().refreshUndoRedo();
    }

    @Override
    public Serializable getUserState() {

        // Collects each settings-capable action's state under its class key. An action whose
        // getUserState throws is logged and left out of the result.
        State resMap =
                new State();//User settings support.
        for (ClcAction action : actions.values()) {
            if (action instanceof UserSettingsStateable) {
                try {
                    resMap.put(action.getClassKey(),
                            ((UserSettingsStateable) action)
                                    .getUserState());
                } catch (RuntimeException rte) {
                    LOGGER.error("Failed to extract user state from action "
                            + action.getClassKey(), rte);
                }
            }
        }
        return resMap.asSerializable();
    }

    @Override
    public void setUserState(Serializable s) {
        if (s != null) {
            // A null argument is ignored and the previous state kept. Otherwise the state is
            // stored first, so entries for actions not yet registered are applied later by
            // applyUserState.
            State m = State.fromSerializable(s);//User settings support.
            lastSetUserstate = m;
            for (Map.Entry<String, Serializable> entry : m.asMap().entrySet()) {
                ClcAction action =
                        getAction(entry.getKey());
                // Entries whose key has no registered action, or whose action has no user
                // settings, are skipped here.
                if (action instanceof UserSettingsStateable) {
                    try {
                        ((UserSettingsStateable) action)
                                .setUserState(entry.getValue());
                    } catch (RuntimeException rte) {
                        LOGGER.error("Failed to set user state on action " + action.getClassKey(), rte);
                    }
                }

            }
        }
    }

    @Override
    public Serializable getUserStateKey() {
        // Key under which the user settings manager files this object's state.
        return "actionmanager";
    }

    public void initContainerSystem() {
        addContainerListener();
    }

    /**
     * Last seen type array and object array, compared by reference in updateActionsEnabling to
     * decide whether anything changed.
     */
    private Class<?>[] oldObjectTypes = null;
    private ClcObject[] currentObjects = null;

    private void addContainerListener() {

        // Created only once, so the same instance can be removed from an old navigator and added
        // to a new one.
        if (navigatorListener == null) {
            navigatorListener = new NavigatorListener() {
                @Override
                public void currentObjectsChanged(ClcObject[] oldValue,
                                                  ClcObject[] newValue) {
                    //Do nothing - not needed for updating actions.
                }

                @Override
                public void currentObjectTypesChanged(Class<?>[] oldTypes,
                                                      Class<?>[] newTypes) {
                    // A change of object types within the same container recomputes enabling from
                    // whatever container is current.
                    updateActionsEnabling(manager
                            .getWorkspaceManager()
                            .getCurrentObjectsContainer());
                }
            };
        }

        // When the current container switches, enabling is recomputed and the navigator listener
        // moves from the old container to the new one.
        CurrentContainerListener listener = (oc, container) -> {
            updateActionsEnabling(container);
            if (oc != null && oc instanceof Navigator) {
                ((Navigator) oc).removeNavigatorListener(navigatorListener);
            }
            if (container != null && container instanceof Navigator) {
                ((Navigator) container).addNavigatorListener(navigatorListener);
            }
        };
        manager.getWorkspaceManager().addCurrentContainerListener(listener);
    }

    /**
     * Changes are detected by reference: actions are re-enabled only when the container returns a
     * different type array object. Only an Editor supplies current objects; any other container,
     * or null, leaves newObjects null, which detaches the undo listener from the previous objects.
     */
    private void updateActionsEnabling(CurrentObjectsContainer container) {
        ClcObject[] newObjects = null;
        if (container != null) {
            Class<?>[] currentObjectTypes = container.getCurrentObjectTypes();
            if (oldObjectTypes != currentObjectTypes) {
                for (ClcAction clcAction : actions.values()) {
                    clcAction.setEnabled(clcAction.appliesTo(currentObjectTypes));
                }
            }
            oldObjectTypes = currentObjectTypes;
            if (container instanceof Editor) {
                newObjects = container.getCurrentObjects();
            }
        }

        // Detaching from the previous objects before attaching to the new ones means edits to
        // objects that are no longer current stop refreshing undo/redo.
        if (newObjects != currentObjects) {
            if (currentObjects != null) {
                for (ClcObject currObj : currentObjects) {
                    currObj.getUndoSupport().removeUndoableEditListener(undoObjectListener);
                }
            }
            if (newObjects != null) {
                for (ClcObject newObj : newObjects) {
                    newObj.getUndoSupport().addUndoableEditListener(undoObjectListener);
                }
            }
            currentObjects = newObjects;
        }
    }

    private void init() {
        // One memory handler is created here and shared by all actions through
        // getSharedActionMemoryHandler.
        memHandler = MemoryUtil.createMemoryHandler(manager, "Action used too much memory");
        topActionGroups = StaticActionGroupDefinitions.createDefaultActionGroups(manager);
        // Seeding allGroups with the defaults lets its flat lookup also find default groups by id.
        allGroups.putAll(topActionGroups);
        manager.getUserSettingsManager().addUserSettingsSupportObj(this);
        manager.addLaunchObserver(() -> logAction("Workbench launched"));
        // registerAction reads this list, so it must be set before any action is registered.
        policyDeniedActions = Policy.getInstance().getDeniedActionClassKeyList();
    }

    @Override
    public ActionGroup findActionGroup(String id) {

        // Searches depth-first through the default trees, then the custom trees, and finally the
        // flat allGroups map. The map catches groups with a parent that cannot be reached from any
        // top group; the first match wins.
        Collection<ActionGroup> tag =
                topActionGroups.values();
        for (ActionGroup actionGroup : tag) {
            ActionGroup foundGroup =
                    findActionGroup(actionGroup, id);
            if (foundGroup != null) {
                return foundGroup;
            }
        }

        Collection<ActionGroup> ctg =
                customTopGroups.values();

        for (ActionGroup actionGroup : ctg) {
            ActionGroup foundGroup =
                    findActionGroup(actionGroup, id);
            if (foundGroup != null) {
                return foundGroup;
            }
        }

        return allGroups.get(id);
    }

    public Collection<ActionGroup> getTopActionGroups() {
        return topActionGroups.values();
    }

    /**
     * Preorder depth-first: a group is checked before its children, and returns null when no
     * descendant has the id.
     */
    private ActionGroup findActionGroup(ActionGroup group, String id) {
        if (group.getClassKey().equals(id)) {
            return group;
        }
        Collection<ActionGroup> children = group
                .getChildGroups();
        for (ActionGroup actionGroup : children) {
            ActionGroup foundGroup =
                    findActionGroup(actionGroup, id);
            if (foundGroup != null) {
                return foundGroup;
            }
        }
        return null;
    }

    @Override
    public void addActionPerformedListener(ClcActionPerformListener listener) {
        actionPerformedListeners.add(listener);
    }

    public void removeActionPerformedListener(ClcActionPerformListener listener) {
        actionPerformedListeners.remove(listener);
    }

    private void fireActionPerformed(ClcAction action, ActionEvent e) {
        // Unlike the copy-on-write listener lists, this is a plain ArrayList, so callbacks must
        // not add or remove listeners while it is being iterated.
        for (ClcActionPerformListener clcActionPerformListener : actionPerformedListeners) {
            clcActionPerformListener.clcActionPerformed(action, e);
        }
    }

    @Override
    public void registerActionGroup(ActionGroup group) {

        // Only parentless groups become custom top groups, while every group goes into allGroups.
        if (group.getParentGroup() == null) {
            customTopGroups.put(group.getClassKey(), group);
        }
        allGroups.put(group.getClassKey(), group);
    }

    @Override
    public Iterator<ClcAction> getDesktopActions() {
        // Snapshot of the desktop actions at call time; later registrations do not appear in the
        // iterator.
        final List<ClcAction> dActions =
                new ArrayList<>();

        for (ClcAction action : actions.values()) {
            if (action.isInDesktop()) {
                dActions.add(action);
            }
        }

        // Each next scans the remaining actions for the smallest desktop index, so indices 3, 1, 2
        // come out as 1, 2, 3. Ties go to the first one met in map order. Once the list is empty,
        // next returns null instead of throwing.
        return new Iterator<>() {

            @Override
            public boolean hasNext() {
                return dActions.size() > 0;
            }

            @Override
            public ClcAction next() {

                ClcAction cand = null;

                for (ClcAction desktopAction : dActions) {
                    if (cand == null ||
                            (desktopAction.getDesktopIndex() < cand.getDesktopIndex())) {
                        cand = desktopAction;
                    }
                }

                dActions.remove(cand);

                return cand;
            }

            @Override
            public void remove() {
                throw new IllegalArgumentException("Iterator not removable");
            }
        };
    }

    @Override
    public void removeGroupById(String id) {

        // Matches are collected first and removed afterwards, so customTopGroups is not changed
        // while it is being iterated.
        List<ActionGroup> topGroupsToRemove =
                new ArrayList<>();

        Collection<ActionGroup> ctg =
                customTopGroups.values();

        for (ActionGroup actionGroup : ctg) {
            // Prunes matching descendants inside each custom top group, and marks the top group
            // itself if its own id matches.
            actionGroup.removeGroupsByIdRecursively(id);
            if (actionGroup.getClassKey().equals(id)) {
                topGroupsToRemove.add(actionGroup);
            }
        }

        for (ActionGroup actionGroup : topGroupsToRemove) {
            customTopGroups.remove(actionGroup
                    .getClassKey());
        }

        Collection<ActionGroup> tag =
                topActionGroups.values();
        for (ActionGroup actionGroup : tag) {
            // Default top groups are never removed themselves; only their matching descendants are
            // pruned.
            actionGroup.removeGroupsByIdRecursively(id);
        }
    }

    public void unattachExecutionEnvironmentForAction(String id, AlgoExecutionEnvironment aeEnev) {
        if (executeEnvironments.containsKey(id)) {
            // The stored list is changed in place. An id whose last environment was removed keeps
            // an empty list.
            List<AlgoExecutionEnvironment> envs = executeEnvironments.get(id);
            envs.remove(aeEnev);
            executeEnvironments.put(id, envs);
        }
    }

    public void attachExecutionEnvironmentForAction(String id, AlgoExecutionEnvironment aeEnv) {
        // Creates the list the first time; attaching the same environment twice stores it twice.
        List<AlgoExecutionEnvironment> envs = executeEnvironments.computeIfAbsent(id, s -> new ArrayList<>());
        envs.add(aeEnv);
    }

    public List<AlgoExecutionEnvironment> getExecutionEnvironmentsForAction(String actionID) {
        if (executeEnvironments.containsKey(actionID)) {
            List<AlgoExecutionEnvironment> envs = executeEnvironments.get(actionID);
            // Read-only view of the live list, so it reflects later attach and unattach calls.
            return Collections.unmodifiableList(envs);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Listener lists are copy-on-write, so listeners may be added or removed during dispatch
     * without disturbing it.
     */
    public void addActionListListener(ActionListListener listener) {
        actionListenerList.add(listener);
    }

    public void removeActionListListener(ActionListListener listener) {
        actionListenerList.remove(listener);
    }

    public void navigateToAction(String classKey) {
        for (NavigateToActionListener listener : navigateToActionListenerList) {
            listener.navigateToAction(classKey);
        }
    }

    public void addNavigateToActionListener(NavigateToActionListener listener) {
        navigateToActionListenerList.add(listener);
    }

    public void removeNavigateToActionListener(NavigateToActionListener listener) {
        navigateToActionListenerList.remove(listener);
    }

    public void printActionIcons() {
        // Writes one line per registered action to standard output.
        System.out.println("### Printing action icons ###");
        for (ClcAction action : actions.values()) {
            System.out.println("Action: \"" + action.getName() + "\" Icon: " + action.getIcon());
        }
    }

    public void printActionGroupIcons() {
        System.out.println("### Printing action group icons ###");
        Collection<ActionGroup> tag = topActionGroups.values();
        tag.forEach(this::printActionGroupIcons);
        Collection<ActionGroup> ctg = customTopGroups.values();
        ctg.forEach(this::printActionGroupIcons);
    }

    /**
     * Recursively prints each group that has an icon, then all of its children, whether or not
     * they have icons.
     */
    private void printActionGroupIcons(ActionGroup group) {
        if (group.getIcon() != null) {
            System.out.println("Action group: \"" + group.getName() + "\" Icon: " + group.getIcon());
        }

        Collection<ActionGroup> children = group
                .getChildGroups();
        children.forEach(this::printActionGroupIcons);
    }

    /**
     * Goes through the manager's action manager, which needs the undo and redo actions registered.
     */
    private final UndoableEditListener undoObjectListener =
            new UndoableEditListener() {

                @Override
                public void undoableEditHappened(UndoableEditEvent e) {
                    manager
                            .getActionManager().refreshUndoRedo();
                }
            };

    private void fireValueChanged(ActionListEvent event) {
        for (ActionListListener listener : actionListenerList) {
            listener.actionListChanged(event);
        }
    }
}

package com.zalvevio.api.free.actions.framework;

import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;
import com.zalvevio.api.free.framework.usersettings.UserSettingsSupport;
import com.zalvevio.api.free.util.MemoryUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * This is the master component of the action framework. It is
 * responsible for handeling and managing actions within the desktop.
 * <br><br>
 * There is only one instance of each ClcAction so the ActionManager has a reference to it.
 */



public interface ActionManager extends UserSettingsSupport {


	public void registerAction(ClcAction action);
	public void initActions();

	public List<ClcSearchAction> getSearchActions();

	public Collection<ClcAction> getAllActions();

	/** 
	 * Removes action in the Actionmanagers internal bookkeeping. If the action is contained in an ActionGroup it must remove it itself.
	 * @param id
	 */
	public void deRegisterAction(String id);

	/**
	 * Removes all actions of the given class in the Actionmanagers internal bookkeeping. If an action is 
	 * contained in an ActionGroup it will have to remove it itself.
	 * @param fqClassname The classes fully qualified classname.
	 */
	public void removeActionByClass(String fqClassname);

	public void removeGroupById(String id);

	/**
	 * The registry and group membership are kept separately. ActionGroup.removeAction(String)
	 * removes actions with a given id from a group tree.
	 */
	public ClcAction getAction(String id);

	/**
	 * Calling navigateToAction on ActionManager will make the GUI navigate so that
	 * the menu item pops up. The default implementation does nothing.
	 * @param id the ClcActions string representation of Id
	 */
	public default void navigateToAction(String id) {}


	public ClcAction getCopyAction();
	public ClcAction getDeleteAction();
	public ClcAction getPasteAction();
	public ClcAction getCutAction();
	public ClcAction getImportAction();
	public ClcAction getExportAction();

	/**
	 * Traverse the action registry and update each undo/redo action
	 */
	public void refreshUndoRedo();

	public Serializable getUserState();
	public void setUserState(Serializable s);
	public Serializable getUserStateKey();
	/**
	 * Given an ActionGroup ID (ActionGroup#getClassKey())
	 * returns, if found, the specified group.
	 *
	 */
	public ActionGroup findActionGroup(String id);

	public Collection<ActionGroup> getTopActionGroups();
	/**
	 * This listener is notified whenever an Search Action is performed. (most likely through the user menu/toolbar)
	 * It is not the preferered method of action event handeling for the general listener should use the interface
	 * of their ClcSearchAction implementation instead.
	 * 
	 * @param listener	listener
	 */
	public void addActionPerformedListener(ClcActionPerformListener listener);

	public void removeActionPerformedListener(ClcActionPerformListener listener);

	/**
	 * ActionGroupPlugin.createActionGroup calls this once per group, after the group's initial
	 * actions have been added and initialised.
	 */
	public void registerActionGroup(ActionGroup group);


	public Iterator<ClcAction> getDesktopActions();

	public void updateClipBoardActions();

	/**
	 * 
	 * @return a memory handler that can be used to handle subscriptions to the memory status of the shared actions.
	 */
	public MemoryUtil.MemoryHandler getSharedActionMemoryHandler();


	/**
	 * Lets the ActionManager know that an action should be logged. The logging itself will depend on the component but 
	 * should extremely light. The method will probably not log errors that stems from the EDT since that should never 
	 * be heavy. 
	 * @param message the string message to log.
	 */
	public void logAction(String message);

	/**
	 * Lets the ActionManager know that an action should be logged. The logging itself will depend on the component but 
	 * should extremely light. The method will probably not log errors that stems from the EDT since that should never 
	 * be heavy. Although passing an ClcAction is supported, using event sources that are not actions will result in less 
	 * log entries being written. The method might choose to ignore events coming from the same action instance that was
	 * the previous event source.
	 * @param eventSource the source of the event (e.g. an Action or a String describing the source).
	 * @param message the string message to log.
	 */
	public void logAction(Object eventSource, String message);

	public List<String> getActionLog();

	
	/**
	 * Record that <b>actionId</b> has used the paramter execEnv during its execution.
	 * @param actionId
	 * @param execEnv
	 */
	public void attachExecutionEnvironmentForAction(String actionId, AlgoExecutionEnvironment execEnv);
	/**
	 * Tell the actionmanager that <b>actionId</b> has completed its work and is no longer depending on the current execEnv
	 * @param actionId
	 * @param execEnv
	 */
	public void unattachExecutionEnvironmentForAction(String actionId, AlgoExecutionEnvironment execEnv);
	/**
	 * List all execution environments that <b>actionId</b> is currently referencing.
	 * If no environents are attached, return an empty list
	 * @param actionId
	 * @return
	 */
	public List<AlgoExecutionEnvironment> getExecutionEnvironmentsForAction(String actionId);




}

/*
 * Keeps an ordered list of workspaces, tracks the current one by name, and relays workspace,
 * editor-area and current-container changes to its own listeners. The constructor creates one
 * workspace per saved key, or a "Default" one when there are none. loadWorkspaces then restores
 * their saved contents and initialises their actions. Switching workspace sets the name at once
 * but defers the container update, listener calls and workspace activation to the Swing event
 * thread, where the workspace submenu is also rebuilt. It also saves dirty objects across all
 * workspaces and closes editors for in-use objects found under a persistence structure.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.math.misc.SingleBool;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.editors.EditorReferencesClcObject;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerManager;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceEditorAreaListener;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;
import com.zalvevio.api.free.framework.workspace.WorkspaceManagerListener;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.editor.EditorTools;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class WorkspaceManagerImpl implements WorkspaceManager
{
	/**
	 * List order decides menu order and mnemonic assignment; names are unique when added through
	 * createNewWorkspace, which rejects a name already present.
	 */
	private final ArrayList< Workspace> workspaceList = new ArrayList< Workspace >();
	private final Collection< WorkspaceManagerListener> workspaceListeners = new ArrayList< WorkspaceManagerListener >();
	/**
	 * The current workspace is not held directly: each getCurrentWorkspace call looks this name up
	 * in workspaceList, so it yields null while no listed workspace carries the name.
	 */
	private String currentWorkspaceName = "Default";
	private final WorkbenchManager manager;
	/**
	 * One listener instance is registered on every workspace and the same instance is used to
	 * unregister it in removeWorkspace.
	 */
	private WorkspaceEditorAreaListener editorAreaListener;
	private CurrentContainerListener currentContainerListener;
	private Collection< CurrentContainerListener> currentContainerListeners;
	private final Collection< WorkspaceEditorAreaListener> editorAreaListeners = new ArrayList< WorkspaceEditorAreaListener>();
	private CurrentObjectsContainer currentObjectsContainer;
	private boolean hasRestoredWorkspace = false;//skips the menu update in the first setCurrentWorkspace call
	/**
	 * Shared by the per-workspace save callbacks created in saveAllDirtyObjects; reset to zero at
	 * the start of each call.
	 */
	private int counter;

	public WorkspaceManagerImpl(final WorkbenchManager manager)
	{
		this.manager = manager;
		// init reads user settings through manager, so the field must be assigned first.
		init();
	}

	private void init()
	{
		// Both relay listeners are created before any workspace, because addWorkspace registers
		// them on each new workspace.
		editorAreaListener = new WorkspaceEditorAreaListener()
		{
			@Override
			public void currentEditorAreaChanged(final EditorArea oldArea, final EditorArea newArea)
			{
				fireCurrentEditorArea(oldArea, newArea);
			}
		};

		this.currentContainerListeners = new ArrayList< CurrentContainerListener>();
		this.currentContainerListener = new CurrentContainerListener()
		{
			@Override
			public void currentContainerChanged(final CurrentObjectsContainer oc, final CurrentObjectsContainer container)
			{
				// Only the old container is used; updateCurrentObjectsContainer re-reads the new
				// one from the current workspace.
				updateCurrentObjectsContainer(oc);
			}
		};
		// One workspace is created per saved key; in that branch no workspace is made current
		// here, so currentWorkspaceName keeps its initial value.
		final Set< String> savedWorkspaces = manager.getUserSettingsManager().getWorkspaceKeys();
		if (savedWorkspaces != null && savedWorkspaces.size() > 0)
		{
			final Iterator< String> iterator = savedWorkspaces.iterator();
			while (iterator.hasNext())
			{
				final String wsName = iterator.next();
				createNewWorkspace(wsName);
			}
		}
		else
		{
			createDefaultWorkspace();
		}
		// Registers this object so getUserState and setUserState are called by the settings
		// manager.
		manager.getUserSettingsManager().addUserSettingsSupportObj(this);
	}

	/**
	 * Marks the current workspace's container as selected, makes it the editor manager's current
	 * editor if it is an Editor (otherwise clears it), then tells each container listener the old
	 * and new container.
	 */
	private void updateCurrentObjectsContainer(final CurrentObjectsContainer oldContainer)
	{
		final CurrentContainerManager currentContainerManager = getCurrentWorkspace().getCurrentContainerManager();
		currentObjectsContainer = currentContainerManager.getCurrentContainer();
		if (currentObjectsContainer != null) currentObjectsContainer.setSelected(true);

		if (currentObjectsContainer instanceof Editor)
		{
			manager.getEditorManager().setCurrentEditor((Editor) currentObjectsContainer, true, false);
		}
		else
		{
			manager.getEditorManager().setCurrentEditor(null, false, false);
		}

		for (final CurrentContainerListener containerListener : currentContainerListeners)
		{
			containerListener.currentContainerChanged(oldContainer, currentObjectsContainer);
		}
	}

	/**
	 * In secure mode no saved contents are loaded and doneLaunching is not scheduled; actions and
	 * editor areas are initialised in both modes.
	 */
	public void loadWorkspaces(final boolean securemode)
	{
		if (!securemode)
		{
			final Set< String> savedWorkspaces = manager.getUserSettingsManager().getWorkspaceKeys();
			if (savedWorkspaces != null && savedWorkspaces.size() > 0)
			{
				for (final Workspace workspace : workspaceList)
				{
					// Saved contents are restored into every listed workspace, and only when at
					// least one saved key exists.
					manager.getUserSettingsManager().loadWorkspace(workspace);
				}
			}

			if (savedWorkspaces == null || savedWorkspaces.isEmpty())
			{//first launch ever
				// With no saved keys, launching is marked done later on the event thread.
				SwingUtilities.invokeLater( () -> manager.doneLaunching());
			}
		}
		initCalculationActions();
		for (final Workspace workspace : workspaceList)
		{
			// Each workspace's editor area is made current once all workspaces are loaded.
			workspace.getWorkspaceView().getEditorArea().setCurrentArea();
		}
	}

	/**
	 * Does nothing if "Default" already exists; otherwise creates it and makes it current, which
	 * on the first setCurrentWorkspace call skips the direct menu rebuild.
	 */
	private void createDefaultWorkspace() {
		if(getWorkspaceByName("Default") == null) {
			createNewWorkspace("Default");
			setCurrentWorkspace("Default");
		}
	}

	@Override
	public Workspace createNewWorkspace(final String workspaceName)
	{
		// Names must be unique because every lookup by name returns the first match in
		// workspaceList.
		if (getWorkspaceByName(workspaceName) != null)
		{
			throw new IllegalArgumentException("Workspace with name " + workspaceName + " already exists");
		}
		final WorkspaceImpl ws = new WorkspaceImpl(manager, workspaceName);
		addWorkspace(ws);
		return ws;
	}

	@Override
	public Collection< Workspace> getWorkspaceList() {
		return workspaceList;
	}

	/**
	 * Looks for a top-level JMenu named with the View group key, then a child JMenu named
	 * "actiongroup.workspace"; returns null when the frame, menu bar or either menu is absent.
	 */
	private JMenu getWorkspaceMenu()
	{
		if (this.manager.getMainFrame() == null || this.manager.getMainFrame().getMenu() == null) return null;
		for (final Component c : this.manager.getMainFrame().getMenu().getComponents())
		{
			if (c instanceof JMenu && c.getName().equals(StaticActionGroupDefinitions.VIEW_GROUP.getClassKey()))
			{
				for (final Component child : ((JMenu) c).getMenuComponents())
				{
					if (child instanceof JMenu && child.getName().equals("actiongroup.workspace"))
					{
						return (JMenu) child;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Rebuilds the workspace menu later on the event dispatch thread.
	 */
	private void updateWorkspaceMenu()
	{
		// The rebuild runs on the event thread, so the IllegalStateException below is thrown
		// there, not to the caller.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				final JMenu workspaceMenu = getWorkspaceMenu();
				if (workspaceMenu == null)
					throw new IllegalStateException("Menu not initialized yet");
				workspaceMenu.removeAll();
				// Mnemonics go 1 to 9 then 0, so only the first ten workspaces get one; for
				// example the eleventh item has none.
				final int[] workspaceMnemonics = new int[] { KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4, KeyEvent.VK_5, KeyEvent.VK_6, KeyEvent.VK_7, KeyEvent.VK_8, KeyEvent.VK_9, KeyEvent.VK_0 };
				int workspaceMnemonicsI = 0;
				for (final Workspace workspace : workspaceList)
				{
					final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(workspace.getName());
					menuItem.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(final ActionEvent e)
						{
							// The click switches through the manager's workspace manager, using
							// this workspace's name.
							manager.getWorkspaceManager().setCurrentWorkspace(workspace.getName());
						}
					});
					// The check item reflects which workspace is current when the rebuild runs,
					// not when it was requested.
					if (getCurrentWorkspace().equals(workspace))
						menuItem.setSelected(true);
					if (workspaceMnemonicsI < workspaceMnemonics.length)
					{
						menuItem.setMnemonic(workspaceMnemonics[workspaceMnemonicsI]);
						workspaceMnemonicsI++;
					}
					workspaceMenu.add(menuItem);
				}
				workspaceMenu.addSeparator();
				// After the separator, the static workspace actions are appended below the
				// workspace entries.
				for (final JMenuItem menuItem : StaticActionGroupDefinitions.WORKSPACE_TOP_GROUP.getMenuItems())
				{
					workspaceMenu.add(menuItem);
				}
				workspaceMenu.validate();
			}
		});
	}

	private void addWorkspace(final Workspace ws)
	{
		// Registering both relay listeners lets changes in any workspace, not only the current
		// one, reach this manager's listeners.
		workspaceList.add(ws);
		ws.addEditorAreaListener(editorAreaListener);
		ws.getCurrentContainerManager().addContainerListner(currentContainerListener);
		fireWorkspaceAdded(ws);
	}

	@Override
	public boolean removeWorkspace(final Workspace ws)
	{
		// "Default" can never be removed; the user is told and false is returned with nothing
		// changed.
		if (ws.getName().equals("Default"))
		{
			JOptionPane.showMessageDialog(manager.getCurrentMainFrame(), "Cannot delete default workspace");
			return false;
		}
		final Workspace curWS = getCurrentWorkspace();
		// Removing the current workspace first switches to "Default", so currentWorkspaceName is
		// not left naming a removed workspace.
		if (ws.getName().equals(curWS.getName()))
		{
			setCurrentWorkspace("Default");
		}
		// Settings are dropped and listeners detached before listeners are told; cleanup runs
		// last, after every listener has seen the removal.
		manager.getUserSettingsManager().removeWorkspace(ws);
		workspaceList.remove(ws);
		ws.removeEditorAreaListener(editorAreaListener);
		ws.getCurrentContainerManager().removeContainerListener(currentContainerListener);
		fireWorkspaceRemoved(ws);
		ws.cleanup();
		return true;
	}

	@Override
	public void addWorkspaceListener(final WorkspaceManagerListener managerListener)
	{
		workspaceListeners.add(managerListener);
	}


	public void removeWorkspaceListener(final WorkspaceManagerListener managerListener)
	{
		workspaceListeners.remove(managerListener);
	}


	/**
	 * Returns true after switching to the first workspace whose editor area has a tab for the
	 * editor, selecting that tab and making the editor current; false if no workspace holds it.
	 */
	public boolean selectEditor(final Editor editor, final boolean logHistory)
	{
		for (final Workspace workspace : workspaceList)
		{
			final EditorArea area = workspace.getEditorAreaForEditor(editor);
			if (area == null) continue;
			final int index = area.getTabIndexForEditor(editor);
			if (index >= 0 && workspaceList.contains(workspace))
			{
				setCurrentWorkspace(workspace.getName());
				area.selectTab(index);
				manager.getEditorManager().setCurrentEditor(editor, logHistory, true);
				return true;
			}
		}
		return false;
	}

	/**
	 * An unknown name leaves the current workspace unchanged, yet notifyWorkspaceChanged is still
	 * called with it; the menu rebuild here is skipped only on the very first call.
	 */
	@Override
	public void setCurrentWorkspace(final String workspaceName) {
		final Workspace oldCurWS = getCurrentWorkspace();
		setCurrentWorkspace(oldCurWS, workspaceName);
		if (hasRestoredWorkspace) updateWorkspaceMenu();
		manager.notifyWorkspaceChanged(workspaceName);
		hasRestoredWorkspace = true;
	}

	private boolean existsWS( final String name )
	{
		for ( final Workspace workspace : this.workspaceList )
		{
			if ( workspace.getName().equals(name) )
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * The old container is captured before the name changes, since afterwards getCurrentWorkspace
	 * resolves to the new workspace.
	 */
	private void setCurrentWorkspace(final Workspace oldCurWS, final String workspaceName)
	{
		if (existsWS(workspaceName)) {
			final CurrentObjectsContainer oc = oldCurWS.getCurrentContainerManager().getCurrentContainer();
			currentWorkspaceName = workspaceName;

			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// Deferred to the event thread: update the current container, notify
					// listeners, then switch activation.
					updateCurrentObjectsContainer(oc);
					fireCurrentWorkspaceChanged(oldCurWS);
					// Activation hooks run only when the workspace really differs; reselecting the
					// same one still updates the container and fires listeners.
					if (oldCurWS != getCurrentWorkspace())
					{
						oldCurWS.noLongerCurrentWorkspace();
						getCurrentWorkspace().becameCurrentWorkspace();
					}

				}
			});
		}
	}

	@Override
	public Workspace getCurrentWorkspace() {
		return getWorkspaceByName(currentWorkspaceName);
	}

	@Override
	public Workspace getWorkspaceByName(final String name) {
		for (final Workspace workspace : workspaceList)
		{
			if (workspace.getName().equals(name))
			{
				return workspace;
			}
		}
		return null;
	}

	@Override
	public void fireCurrentWorkspaceChanged(final Workspace oldCurWS)
	{

		// Listeners receive the old workspace and whichever workspace is current at firing time.
		updateWorkspaceMenu();
		for (final WorkspaceManagerListener workspaceManagerListener : workspaceListeners)
		{
			workspaceManagerListener.workspaceChanged(oldCurWS, getCurrentWorkspace());
		}
	}

	private void fireWorkspaceAdded(final Workspace workspace)
	{
		updateWorkspaceMenu();
		for (final WorkspaceManagerListener workspaceManagerListener : workspaceListeners)
		{
			workspaceManagerListener.workspaceAdded(workspace);
		}
	}

	private void fireWorkspaceRemoved(final Workspace workspace) {
		updateWorkspaceMenu();
		for (final WorkspaceManagerListener workspaceManagerListener : workspaceListeners) {
			workspaceManagerListener.workspaceRemoved(workspace);
		}
	}

	/**
	 * Key under which this manager's state is stored by the settings manager.
	 */
	@Override
	public Serializable getUserStateKey() {
		return "geniematics_workspacemanager";
	}

	@Override
	public Serializable getUserState()
	{
		for (final Workspace workspace : workspaceList)
		{
			manager.getUserSettingsManager().storeWorkspace(workspace);
		}
		return currentWorkspaceName;
	}

	@Override
	public void setUserState(final Serializable state) {
		// The state must be the String from getUserState; null leaves the current workspace
		// unchanged.
		if (state != null) {
			final String wsName = (String) state;

			setCurrentWorkspace(wsName);
		}
	}

	@Override
	public void addEditorAreaListener(final WorkspaceEditorAreaListener listener)
	{
		editorAreaListeners.add(listener);
	}

	public void removeEditorAreaListener(final WorkspaceEditorAreaListener listener)
	{
		editorAreaListeners.remove(listener);
	}

	/**
	 * Forwards an editor-area change from any workspace to every registered area listener.
	 */
	private void fireCurrentEditorArea(final EditorArea oldArea, final EditorArea newArea)
	{
		for (final WorkspaceEditorAreaListener workspaceEditorAreaListener : editorAreaListeners)
		{
			workspaceEditorAreaListener.currentEditorAreaChanged(oldArea, newArea);
		}

	}

	/**
	 * Initialises each workspace's calculation actions, then rebuilds the workspace menu.
	 */
	private void initCalculationActions()
	{
		for ( final Workspace workspace : this.workspaceList )
		{
			workspace.initCalculationActions();
		}
		updateWorkspaceMenu();
	}


	/**
	 * Wraps the caller's handler once per workspace; the caller's savingIsDone fires only when
	 * counter reaches the workspace count, e.g. after the third done callback with three
	 * workspaces. Returns false as soon as one workspace's save returns false, leaving later
	 * workspaces unsaved.
	 */
	@Override
	public boolean saveAllDirtyObjects(final boolean isShuttingDown, final boolean showCancel, final CanSaveObject.SaveHandler saveHandler) {
		final Collection< Workspace> wsList = getWorkspaceList();
		counter = 0;
		final SingleBool savingFailed = new SingleBool(false);
		for ( final Workspace workspace : wsList )
		{
			final CanSaveObject.SaveHandler strategy = new CanSaveObject.SaveHandler()
			{
				@Override
				public void savingIsDone()
				{
					super.savingIsDone();
					counter++;
					if ( counter == wsList.size() )
					{
						saveHandler.savingIsDone();
					}
				}

				@Override
				public void savingFailed(final ClcObject obj)
				{
					super.savingFailed(obj);
					// The shared flag forwards only the first failure to the caller, however many
					// objects fail across workspaces.
					if (!savingFailed.b) {
						savingFailed.b = true;
						saveHandler.savingFailed(obj);
					}
				}
			};
			if (!workspace.saveAllDirtyObjects(isShuttingDown, showCancel, false, true, strategy)) return false;
		}
		return true;
	}

	@Override
	public void addCurrentContainerListener(final CurrentContainerListener listener)
	{
		this.currentContainerListeners.add(listener);
	}

	public void removeCurrentContainerListener(final CurrentContainerListener listener)
	{
		this.currentContainerListeners.remove(listener);
	}

	@Override
	public CurrentObjectsContainer getCurrentObjectsContainer()
	{
		return this.currentObjectsContainer;
	}

	/**
	 * Removes every editor for obj in each editor area with no way to abort, merging an emptied
	 * parent area, then repeats for each contained object recursively.
	 */
	public void closeEditorsForObject( final ClcObject obj )
	{
		for ( final Workspace workspace : getWorkspaceList() )
		{
			for ( final EditorArea editorArea : workspace.getEditorAreas() )
			{
				Editor editor = null;
				// Looped because an area can hold several editors for the same object; each
				// removal lets the next lookup find another.
				while ( ( editor = editorArea.getEditorForObject(obj) ) != null )
				{
					final EditorArea area = editorArea.getAreaForEditor(editor);
					area.removeEditor(editor, true, false);
					if ( area.getParentArea() != null )
					{
						area.getParentArea().fusionateIfEmpty();
					}
				}
			}
		}
		for ( final ClcObject child : obj.getContainedObjects() )
		{
			closeEditorsForObject(child);
		}
	}

	/**
	 * Gathers the editors for the object from every editor area of every workspace into a new
	 * list.
	 */
	@Override
	public Collection<Editor> getEditorsForObject(final ClcObject object) {
		final List<Editor> list = new ArrayList<Editor>();
		for(Workspace ws : getWorkspaceList()) {
			for(EditorArea ea : ws.getEditorAreas()) {
				list.addAll(ea.getEditorsForObject(object));
			}
		}
		return list;
	}

	/**
	 * Walks the container chain upward comparing by identity; e.g. with child inside A inside B,
	 * asking for B returns true on the second step. Returns false at a chain end.
	 */
	private static boolean isContainedIn( final ClcObject container, final ClcObject child )
	{
		if (child.getContainerObject() == null)
		{
			return false;
		}
		final ClcObject parentContainer = child.getContainerObject();
		if (parentContainer == container)
		{
			return true;
		}
		return isContainedIn(container, parentContainer);
	}

	/**
	 * Returns false as soon as any removeEditor call returns false. For a lazy reference
	 * container, editors on objects nested in it and on objects whose editors reference it are
	 * closed first; otherwise each contained object is handled recursively. Editors on obj itself
	 * are closed last.
	 */
	private boolean closeEditors( final ClcObject obj )
	{
		if ( obj instanceof LazyReferenceClcObjectContainer )
		{
			final Set< ClcObject> encapsulatingObjects = CreateSet.of();
			for ( final Workspace workspace : getWorkspaceList() )
			{
				for (final EditorArea editorArea : workspace.getEditorAreas() )
				{
					// editors in this area and all nested areas
					for ( final Editor editor : editorArea.getEditorsRecursive() )
					{
						final ClcObject editedObject = editor.getObject();
						if ( isContainedIn(obj, editedObject) && !closeEditors(editedObject)   )
						{
							return false;
						}
						if ( editor instanceof EditorReferencesClcObject && ((EditorReferencesClcObject)editor).getReferencedClcObjects().contains(obj))
						{
							// Collected rather than closed here, so they are closed only after the
							// editor scan completes.
							encapsulatingObjects.add(editedObject);
						}
					}
				}
			}
			for ( final ClcObject encapsulatingObject : encapsulatingObjects )
			{
				if ( !closeEditors(encapsulatingObject) )
				{
					return false;
				}
			}
		}
		else
		{
			for ( final ClcObject child : obj.getContainedObjects() )
			{
				if ( !closeEditors(child) )
				{
					return false;
				}
			}
		}
		for ( final Workspace workspace : this.manager.getWorkspaceManager().getWorkspaceList() )
		{
			for ( final EditorArea editorArea : workspace.getEditorAreas() )
			{
				Editor editor = null;
				while ( ( editor = editorArea.getEditorForObject(obj) ) != null )
				{
					final EditorArea area = editorArea.getAreaForEditor(editor);
					// A false result aborts the whole close and is passed up to every recursive
					// caller.
					final boolean ans = area.removeEditor(editor, true, true);
					if (!ans) {
						return false;
					}
					if (area.getParentArea() != null)
					{
						area.getParentArea().fusionateIfEmpty();
					}
				}
			}
		}
		return true;
	}

	/**
	 * Follows getParent links, comparing ids with equals, until a match or a null parent; the
	 * structure itself counts as inside its own id.
	 */
	private boolean isInContainer(final PersistenceContainer container, final PersistenceStructure struct)
	{
		if (struct == null)
		{
			return false;
		}
		if (struct.getId().equals(container.getId()))
		{
			return true;
		}
		return isInContainer(container, struct.getParent());
	}

	/**
	 * Returns in-use objects under the container, those not referenced by any editor first and
	 * referenced ones last; LinkedHashSet keeps scan order within each group.
	 */
	private Set<ClcObject> findUsedObjectsBelow(final PersistenceContainer container)
	{
		final Set<ClcObject> foundObjectsCloseFirst = new LinkedHashSet<ClcObject>();
		final Set<ClcObject> foundObjectsCloseLast = new LinkedHashSet<ClcObject>();
		//TODO instead of iterating over all top-objects in use, maybe ask for needed ones?
		final Set<ClcObject> usedObjects = UsageCache.getInstance().getTopObjectsInUse();
		for (final Iterator<ClcObject> iterator = usedObjects.iterator(); iterator.hasNext();)
		{
			final ClcObject clcObject = iterator.next();
			if (isInContainer(container, clcObject))
			{
				if (EditorTools.getEditorAmountReferencingClcObject(clcObject, this) > 0) {
					foundObjectsCloseLast.add(clcObject);
				} else {
					foundObjectsCloseFirst.add(clcObject);
				}
			}
		}
		foundObjectsCloseFirst.addAll(foundObjectsCloseLast);
		return foundObjectsCloseFirst;
	}

	@Override
	public boolean closeEditorsWhenObjectsAreInContainer(final PersistenceStructure structure)
	{
		final Set<ClcObject> foundObjects;
		// A container is searched for every in-use object below it; any other structure is checked
		// on its own.
		if (structure instanceof PersistenceContainer)
		{
			foundObjects = findUsedObjectsBelow((PersistenceContainer) structure);
		}
		else
		{
			foundObjects = new HashSet<>();
			int usageCount = 0;
			if (structure instanceof ClcObjectHolder)
			{
				// For a holder, usage comes from the cached object if UsageCache has one for this
				// id, else from the holder.
				final ClcObject cached = UsageCache.getInstance().getCached(structure.getId());
				if (cached != null) {
					usageCount = cached.getUsage();
				} else {
					usageCount = ((ClcObjectHolder) structure).getUsage();
				}
			} else {
				usageCount = structure.getObject().getUsage();
			}
			if (usageCount > 0)
			{
				foundObjects.add(structure.getObject());
			}
		}
		// Nothing in use means nothing to close, so the removal may proceed.
		if (foundObjects.isEmpty()) return true;
		final String neverShowDialogAgainKey = "com.zalvevio.api.free.projecttree.CLCTree.DeletingOpenObject";
		for (final ClcObject objectInUse : foundObjects)
		{
			// Usage is read again here, so an object whose usage is already zero at this point is
			// skipped.
			if (objectInUse.getUsage() > 0)
			{
				final ClcMessages.NeverShowAgainResult neverShowDialogAgain = new ClcMessages.NeverShowAgainResult();
				neverShowDialogAgain.set(true);
				// result starts at 1, which proceeds as confirmed, so when the dialog is
				// suppressed, editors are closed without asking.
				int result = 1;
				if (this.manager.getUserSettingsManager().shouldDialogShow(neverShowDialogAgainKey))
				{
					result = ClcMessages.showConfirm(this.manager.getCurrentMainFrame(), "'" + objectInUse.getName() + "' is shown in a view or used in a calculation.\nOpen views will be closed.",
							"Information",
							1,
							neverShowDialogAgain);
				}
				if (result == 1) {
					// The dialog-shown setting is stored as the inverse of the checkbox, preset to
					// checked in the line above.
					this.manager.getUserSettingsManager().setDialogShouldShow(neverShowDialogAgainKey, !neverShowDialogAgain.isSet());

					if (!closeEditors(objectInUse)) return false;
					// Editors can close while usage remains; that case reports an error and the
					// removal is refused.
					if (objectInUse.getUsage() > 0)
					{
						ClcMessages.showError(this.manager.getCurrentMainFrame(), "Error", "'" + objectInUse.getName() + "' could not be closed.\nTry closing views or stopping processes using it.");
						return false;
					}
				} else {
					// Any other dialog result cancels the whole operation.
					return false;
				}

			}
		}
		return true;
	}
}

package com.zalvevio.api.free.framework.workspace;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.framework.usersettings.UserSettingsSupport;

import java.util.Collection;

/**
 * Interface for managing Workspaces
 * <p/>
 * This manager keeps track of workspaces in use. You can add and remove
 * workspaces and set the current workspace.
 * <p/>
 * This manager also keeps track of current objects and current container and
 * can be used to figure out what node in the project trees the objects are
 * located
 */
public interface WorkspaceManager extends UserSettingsSupport {
    /**
     * The name passed to createNewWorkspace for the standard workspace, as the Workspace
     * documentation describes. setCurrentWorkspace and getWorkspaceByName must be given the same
     * string to reach it.
     */
    String DEFAULT_WORKSPACE_NAME = "Default";

    /**
     * Use this method to create a new workspace that links a Workspace with a
     * WorkspaceView
     */
    Workspace createNewWorkspace(String name);

    /**
     * @return a collection of workspaces
     */
    Collection<Workspace> getWorkspaceList();

    /**
     * @return true if workspace is removed
     */
    boolean removeWorkspace(Workspace workspace);

    /**
     * Register a listener to listen for changes to workspaces
     */
    void addWorkspaceListener(WorkspaceManagerListener listener);

    /**
     * Counterpart of addWorkspaceListener.
     */
    void removeWorkspaceListener(WorkspaceManagerListener listener);

    /**
     * Opens the specified editor in the active workspace
     *
     * @param ed the editor to open or which already is opened
     * @param reopen if true an editor is reopened. The editor are closed and
     * reopened
     * @return true if editor was successfully opened
     */
    boolean selectEditor(Editor ed, boolean reopen);


    /**
     * Select the current workspace. If the workspace is not found an
     * IllegalArgumentException is thrown
     *
     * @param name the name of the workspace
     */
    void setCurrentWorkspace(String name);

    /**
     * The workspace last chosen with setCurrentWorkspace.
     */
    Workspace getCurrentWorkspace();

    /**
     * Looks up by the name given to createNewWorkspace.
     */
    Workspace getWorkspaceByName(String name);

    /**
     * Public, so callers can raise the current-workspace notification themselves by passing the
     * workspace that is now current.
     */
    void fireCurrentWorkspaceChanged(Workspace currentWorkspace);

    /**
     * Add a EditorAreaListener to get notified when editors are opened and
     * closed
     */
    void addEditorAreaListener(WorkspaceEditorAreaListener l);

    /**
     * Remove EditorAreaListener
     */
    void removeEditorAreaListener(WorkspaceEditorAreaListener l);

    /**
     * Attempts to close all objects used in all editors in the application.
     *
     * @param saveIndividually true if we should save each object individually. Otherwise we should use
     * NodeSource.saveAll().
     * @param saveHandler optional save handler
     * @return true if all was saved successfully
     */
    boolean saveAllDirtyObjects(boolean showDialogIfCancelled, boolean saveIndividually, final CanSaveObject.SaveHandler saveHandler);

    /**
     * Add listener to registry of listener to signal change in current selected objects
     *
     * @param listener the listener to add
     */
    void addCurrentContainerListener(CurrentContainerListener listener);

    /**
     * Remove listener from registry of listener to signal change in current selected objects
     */
    void removeCurrentContainerListener(CurrentContainerListener listener);

    /**
     * The container whose changes reach the listeners added with addCurrentContainerListener.
     */
    CurrentObjectsContainer getCurrentObjectsContainer();

    /**
     * Closes every editor that holds the object, across workspaces.
     */
    void closeEditorsForObject(ClcObject object);

    /**
     * Returns the editors currently showing the given object.
     */
    Collection<Editor> getEditorsForObject(ClcObject oldObj);

    /**
     * Takes a persistence structure rather than single objects. The boolean reports the outcome.
     */
    boolean closeEditorsWhenObjectsAreInContainer(PersistenceStructure structure);
}

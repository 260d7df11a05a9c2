package com.zalvevio.api.free.framework.workspace;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.actions.framework.FavoriteActions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.AreaSplitType;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerManager;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorSource;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;

import java.util.Collection;
import java.util.List;

import javax.swing.JFrame;

/**
 * An interface for handling workspaces. Workspace is issued by
 * WorkspaceManager.createNewWorkspace(). A Workspace contains a WorkspaceView
 * where EditorAreas are displayed. A Workspace also contains a set of
 * navigators that are active.
 * <p>
 * The minimal content of a Workspace is the default navigator. User can add
 * more navigators if they like
 * <p>
 * To use a Workspace, create a new workspace using
 * WorkspaceManager.createNewWorkspace(WorkspaceManager.DEFAULT_WORKSPACE_NAME)
 * and set it to the current workspace using WorkspaceManager.setCurrentWorkspace
 */
public interface Workspace extends UserSettingsStateable, Cleanupable, Comparable<Workspace> {

    /**
     * Holds the current container state for this workspace only.
     */
    CurrentContainerManager getCurrentContainerManager();

    /**
     * Get the current editor area.
     *
     * @return the current editor area of this workspace
     */
    EditorArea getCurrentEditorArea();

    /**
     * Select a editor area. Editors contained in this area is set to current
     * editors
     *
     * @param area the area to select.
     */
    void setCurrentEditorArea(EditorArea area);

    /**
     * Select the editor area that contains the editor.
     *
     * @param editor the editor indicating which area to select
     *
     */
    void setCurrentEditorArea(Editor editor);

    /**
     * Add a EditorAreaListener to this workspace
     */
    void addEditorAreaListener(WorkspaceEditorAreaListener l);

    /**
     * Remove a EditorAreaListener from this workspace
     */
    void removeEditorAreaListener(WorkspaceEditorAreaListener l);

    /**
     * @return The name of this workspace
     */
    String getName();

    /**
     * Get the WorkspaceView used by this workspace
     *
     * @return the WorkspaceView used by this workspace
     */
    WorkspaceView getWorkspaceView();

    /**
     * Look for the navigator having this navigator name. If not found return the
     * default navigator
     * <p>
     * This method does not return temporary navigator so it should not be used
     * when getting current navigator.
     *
     * @param navigator the navigator name to get
     * @return the navigator with name navigator or the default navigator if no
     * navigators is found
     */
    Navigator getNavigator(String navigator);

    /**
     * Get the list of navigators registered to this workspace
     * <p>
     * Only permanent navigators are returned by this method
     *
     * @return A List of navigators
     *
     */
    List<Navigator> getNavigators();


    /**
     * Add a navigator to this workspace
     *
     * @param navigator the navigator to add
     *
     */
    void addNavigator(Navigator navigator);

    /**
     * Get the current navigator for this workspace.
     *
     * @return the current navigator
     */
    Navigator getCurrentNavigator();

    /**
     * Get the list of favorite actions for this workspace
     *
     * @return FavoriteActions for this workspace
     */
    FavoriteActions getFavoriteActions();


    /**
     * Use this method to register a listener to listen for changes in the
     * workspace
     */
    void addWorkSpaceListener(WorkspaceListener workspaceListener);

    /**
     * Counterpart of addWorkSpaceListener. Note the capital S in the add method's name, which this
     * one lacks.
     */
    void removeWorkspaceListener(WorkspaceListener workspaceListener);

    /**
     * Open objects in an editor.
     *
     * @param objects the objects to view/edit
     * @param openInEditor the editor to open the objects in. If null a new
     * EditorArea is created as needed
     * @return the Editor the objects were opened in
     */
    Editor edit(ClcObject[] objects, Editor openInEditor);

    /**
     * Performs a split in the current editor area. If a new editor cannot be
     * opened do nothing.
     *
     * @param editor the Editor that should be shown in the view
     * @param type the type of split
     */
    void splitCurrentArea(Editor editor, AreaSplitType type);

    /**
     * Open objects in an appropriate editor.
     * Check each object beforehand to see if it can be edited in combination with other editors.
     *
     * @param objects the objects to view/edit
     * @return the Editors the objects were opened in
     */
    Editor edit(ClcObject[] objects);

    /**
     * Sets up the calculation actions for this workspace.
     */
    void initCalculationActions();

    /**
     * Takes the object to show and the editor that is current when the split is made.
     */
    void doBottomSplit(ClcObject clcObject, Editor currentEditor);

    /**
     * The five flags are positional, so callers must keep their order: threaded run, dialogs
     * allowed, close editor, close the application on success, then the handler. The flags differ
     * from WorkspaceManager.saveAllDirtyObjects, so arguments cannot be passed straight through.
     */
    boolean saveAllDirtyObjects(boolean runThreaded, boolean allowDialogs, boolean closeEditor, boolean closeAppOnSuccess, CanSaveObject.SaveHandler handler);

    /**
     * @return true if workspace has no editor areas visible
     */
    boolean containsNoEditors();

    /**
     * Adds if necessary and set as current Navigator
     */
    void setCurrentNavigator(Navigator navigator);

    /**
     * Returns one entry per editor used, unlike edit, which returns a single editor.
     */
    Editor[] editMixedObjects(ClcObject[] objects);

    /**
     * Selects by position, whereas setCurrentNavigator selects by instance.
     */
    void setCurrentNavigatorIndex(int currentNavigatorIndex);

    /**
     * Registers a temporary navigatorSource so we can restore after we are done searching for an editor elsewhere
     * <p>
     * if null we take the current navigatorsource as backup;
     */
    void registerTemporaryNavigatorSource(NavigatorSource navigatorSource);

    /**
     * Pairs with registerTemporaryNavigatorSource and ends what that call started.
     */
    void deRegisterTemporaryNavigatorSource();

    /**
     * Looks up the area holding the given editor, the same lookup setCurrentEditorArea(Editor)
     * relies on.
     */
    EditorArea getEditorAreaForEditor(Editor e);

    /**
     * All editor areas of this workspace, not only the current one.
     */
    Collection<EditorArea> getEditorAreas();

    /**
     * Returns the frame that now holds the detached editor.
     */
    JFrame detachEditor(final Editor e);

    /**
     * Called as this workspace becomes current; noLongerCurrentWorkspace is its counterpart.
     */
    void becameCurrentWorkspace();

    void noLongerCurrentWorkspace();
}

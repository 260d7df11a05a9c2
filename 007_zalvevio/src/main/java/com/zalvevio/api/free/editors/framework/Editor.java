package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanel;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.ClcWorkbenchPlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.KeyEvent;
import java.io.Serializable;

import javax.swing.JComponent;

/**
 * Base interface for all editors in Workbench. An editor is embedded in the workbench main frame.
 */
public interface Editor extends UserSettingsStateable, CurrentObjectsContainer, ClcWorkbenchPlugin{



	/**
	 * Integer.valueOf makes this a non-constant initializer. Referencing classes therefore read
	 * the value at run time instead of inlining 300 when they are compiled.
	 */
	public static final int EDITOR_SETTINGS_PANEL_MINIMUM_WIDTH = Integer.valueOf(300);

	/**
	 * Checks if the editor is capable of editing objects of the specified classes.
	 * @param param classes of the objects to be edited
	 * @return true if this editor can edit objects of these classes.
	 */
	public boolean canEdit(Class<?>[] param);

	/**
	 * Initializes the editor with its objects and surroundings.
	 * 
	 * @param input the input for initialization
	 * @see #canEdit(Class[])
	 */
	public void init(EditorInitInput input);

	/**
	 * Calls {@link #init(EditorInitInput)}.
	 */
	default void init(WorkbenchManager manager, ClcObject[] objectsToEdit, Workspace editorWorkspace) {
		// This is a convenience form, and implementations need only init(EditorInitInput), which
		// both paths reach. canEdit should hold for the objects' classes first.
		EditorInitInput initInput = EditorInitInput.begin()
				.manager(manager)
				.objects(objectsToEdit)
				.editorWorkspace(editorWorkspace)
				.finish();
		init(initInput);
	}
	
	/**
	 * The name of the editor.
	 * 
	 */
	public String getName();
	
	/**
	 * Each editor has a {@link Workspace} that groups all the objects in the
	 * editor.
	 */
	public Workspace getWorkspace(); 

	/**
	 * Returns the objects that this editor is responsible for editing.
	 * If true parameter is set no sub objects are added to the result.
	 */
	public ClcObject[] getEditingObjects(boolean onlyHeadObjects);

	/**
	 * The main object an editor is developed for. First
	 * object if many.
	 * Null if no object
	 */
	public ClcObject getObject();
	
	/**
	 * Returns the main component in the editor.
	 */
	public JComponent getModelView();

	/**
	 * The title shown on the tab.
	 */
	public String getTabTitle();

	
	/**
	 * The title used on the elements in the side panel.
	 */
	public String getSideTitle();
	
	/**
	 * The long title of the editor.
	 */
	public String getLongTabTitle();
	
	/**
	 * Represents the tool tip to be shown when pointing at an open editor in the workbench.
	 */
	public String getTabToolTip();

	/**
	 * Adds a listener that is notified about changes in the editor.
	 */
	public void addEditorListener(EditorListener listener);


	/**
	 * Counterpart of addEditorListener.
	 */
	public void removeEditorListener(EditorListener listener);

	/**
	 * Defines if the editor shall be visible when
	 * the Windows menu is shown. 
	 */
	public boolean showInEditorList();

	/**
	 * Defines the SidePanel or returns null if no side panel exists.
	 */
	@Deprecated
	public SidePanel getSidePanel();


	/**
	 * Returns the component that is included in the editor settings panel.
	 */
	public JComponent getEditorSettingsPanel();
	
	/**
	 * @return true if this editor has editor settings
	 */
	public boolean hasEditorSettings();

	/**
	 * Returns the component associated with this editor
	 */

	public JComponent getComponent();

	public void requestFocus();

	/**
	 * Sets whether the editor preferences are visible.
	 * @param pref_visible -- false is editor preferences are not visible until the focus is on the editor
	 */
	@Deprecated
	public void setPrefVisibility(boolean pref_visible);
	/**
	 * Paired with setPrefVisibility; both are deprecated.
	 */
	@Deprecated
	public boolean isPrefVisible();

	/**
	 * Determines the expansion state of the editor settings panel.
	 * 
	 * @param expanded The new expansion state of the panel. If true, the panel is expanded. Otherwise collapsed.   
	 */
	public void setEditorSettingsPanelExpanded(boolean expanded);
	
	/**
	 * Returns the expansion state of the editor settings panel.
	 * @return If true, the panel is expanded. Otherwise collapsed. 
	 */
	public boolean isEditorSettingsPanelExpanded();
	
	/**
	 * Adds the specified EditorSettingsPanelExpansionListener to this editor. 
	 * @param listener The EditorSettingsPanelExpansionListener object
	 */
	public void addEditorSettingsPanelExpansionListener(EditorSettingsPanelExpansionListener listener);
	
	/**
	 * Removes the specified EditorSettingsPanelExpansionListener from this editor. 
	 * @param listener The EditorSettingsPanelExpansionListener object
	 */
	public void removeEditorSettingsPanelExpansionListener(EditorSettingsPanelExpansionListener listener);

	/**
	 * Call-back for when this editor has been loaded.
	 * 
	 * @see #addCleanupHook(Runnable)
	 */
	public void editorLoaded();

	/**
	 * Adds a listener to get to know if the state
	 * of the objects used by the editor is changed.
	 */
	public void addDirtyListener(ClcObjectListener listener);


	/**
	 * Counterpart of addDirtyListener; removeAllDirtyListeners drops every listener at once.
	 */
	public void removeDirtyListener(ClcObjectListener listener);
	
	/**
	 * Remove all associated listeners. 
	 */
	public void removeAllDirtyListeners();

	/**
	 * Returns the actions for the context menu of the editor.
	 */
	public ActionGroup getContextGroup();

	/**
	 * Object already supplies toString, so this declaration forces no implementation.
	 */
	public String toString();


	/**
	 * Decrease the object usage for each associated object once.
	 */
	public void decreaseObjectUsage();

	/**
	 * Returns the icon for this editor in the menu.
	 */
	public ClcIcon getMenuIcon();
	/**
	 * Returns the workbench manager of this editor.
	 */
	
	public WorkbenchManager getManager();
	
	/**
	 * Returns the context of this editor.
	 */
	public EditorContext getContext();
	
	/**
	 * Returns a grouped editors context the editor can choose to participate in.
	 */
	public GroupedEditorsContext getGroupedEditorsContext();
	
	/**
	 * Checks whether the editor can do the given zoom type.
	 * @param type of zoom
	 * @return true if allowed
	 */
	public boolean canZoom(ZoomType type);
	
	/**
	 * Checks whether the editor can do the given mouse mode.
	 * @param mode the mouse mode
	 * @return true if allowed
	 */
	public boolean canDoMode(MouseMode mode);
	
	/**
	 * Executes zooms type
	 * @param type of zoom
	 */
	public void doZoom(ZoomType type);


	/**
	 * Method to be used if the sidePanel has been changed at another context and now
	 * has to be refreshed in the side panel.
	 */
	public void applyFactorySidePanelSettings();


	/**
	 * Dispatch a key event to the editor.
	 * @param e
	 */
	public void dispatchKeyEvent(KeyEvent e);

	/**
	 * Returns true if the editor is the default editor.
	 * 
	 */
	public boolean isDefaultEditor();
	/**
	 * Overload that takes object classes, as canEdit does.
	 */
	public boolean isDefaultEditor(Class<?>[] classes);
	
	/**
	 * Returns true if the editor is front most.
	 * 
	 */
	public boolean isFrontMost();

	/**
	 * Sets whether the editor is front most.
	 */
	public void setFrontMost(boolean frontMost);

	/**
	 * An editor can have a preferred location in the workbench main panel. 
	 * @return a preferred location in the workbench main panel. 
	 */
	public int getPreferredLocation();


	/**
	 * Adds a runnable the editor can use to clean up resources for when the
	 * tab is closed.
	 */
	public void addCleanupHook(Runnable clcEditorHook);

	/**
	 * Returns true if the editor has changed settings or to another state, which the
	 * editor would like to remember.
	 * 
	 */
	public boolean hasChangedUserState();


	/**
	 * Notifies the editor its user state has been changed and/or about to be saved.
	 * 
	 * @see UserSettingsStateable#userStateChanged()
	 */
	public void userStateChanged();

	/**
	 * Transfers user state from an older editor to its replacement.
	 * 
	 * @param oldEditor class of the editor being replaced.
	 * @param userSettingsState may be null if no state is saved by the editor being replaced
	 * 
	 */
	public void transferUserStateFrom(Class<? extends Editor> oldEditor,
			Serializable userSettingsState);

	/**
	 * Returns a component that the editor uses as its tools component.
	 * 
	 * @return component with menu components or null if there is nothing suitable
	 * for the tool panel.
	 */

	public JComponent getToolsPanel();

	/**
	 * Returns the tools component of the editor settings, or null if none.
	 */
	public JComponent getEditorSettingsTools();
	
	/**
	 * @return true unless specific rules apply.
	 */
	default public boolean canSave() {
		// By default saving is allowed. Override to forbid it under editor-specific rules.
		return true;
	};
}

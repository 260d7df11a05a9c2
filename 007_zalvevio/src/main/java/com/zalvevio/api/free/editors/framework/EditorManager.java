package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelWindow;
import com.zalvevio.api.free.framework.usersettings.UserSettingsSupport;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 *         This interface blends both registered editors and the GUI of the editors. Editors are registered in order to be selected in the first place
 *         , they must be in the registered editor collection. The ones not in the registered are not suitable to use at runtime, but is relevant if
 *         exported to the configuration file
 * @see com.zalvevio.api.free.framework.usersettings.UserSettingsSupport
 */

public interface EditorManager extends UserSettingsSupport {

	public static final String READ_ONLY = "read_only";

	/**
	 * Redeclared from UserSettingsSupport with the same signatures. State crosses this interface
	 * only as Serializable, so an implementation must cast what setUserState receives to its own
	 * state type.
	 */
	@Override
	Serializable getUserState();

	@Override
	void setUserState(Serializable in);

	@Override
	Serializable getUserStateKey();

	public void registerEditorClass(Class<? extends Editor> clz);

	// FIXME: Pull out of interface.

	public void removeEditorClass(String className);

	public void initSidePanelWindow();

	/**
	 * Unlike EditorContext.registerUsage, this takes object classes, not object instances.
	 */
	public void registerUsage(Editor editor, Class<?>[] objectsSet);

	/**
	 * These lookups take the same Class array of object types as Editor.canEdit and
	 * Editor.isDefaultEditor.
	 */
	public List<Editor> getSuitableEditors(Class<?>[] objectTypes);

	public Editor getDefaultEditor(Class<?>[] objectTypes);

	public List<Class<? extends Editor>> getSuitableEditorClasses(Class<?>[] objectTypes);

	public Collection<Editor> getSampleEditorInstances();

	/**
	 * The the editor by class name.
	 * 
	 * @param className
	 * @return the editor or {@code null} if none is found.
	 */
	public Editor getSampleEditorInstance(String className);

	/**
	 * Returns a class, not an instance. Use getSampleEditorInstance to get an instance by class
	 * name.
	 */
	public Class<? extends Editor> getEditorClassById(String name);

	public void setCurrentEditor(Editor editor);

	/**
	 * Overload that adds the fakeFocus and force flags. The one-argument form does not expose
	 * them.
	 */
	public void setCurrentEditor(Editor editor, boolean fakeFocus, boolean force);

	public Editor getCurrentEditor();

	/**
	 * Add a listener for when an action is taking place.
	 * 
	 * @param listener
	 */

	public void addEditorListener(EditorListener listener);

	/**
	 * Remove the listener
	 * 
	 * @param listener
	 */
	public void removeEditorListener(EditorListener listener);

	/*
	 * ************************************************************************************
	 * 
	 * Internal SIDEPANEL code
	 * 
	 * ***********************************************************************************
	 */

	public void setShowDefaultSidePanel(boolean show);

	public boolean getShowDefaultSidePanel();

	public SidePanelWindow getSidePanelWindow();

	/**
	 * @param editorId
	 * @return State persistence structures corresponding to a particular editor setting preset.
	 */

	public State getSettingsMapForEditorType(String editorId);

	/**
	 * @return a State object containing all the settings for all editors with possible intersection using the UserStateEditor pattern
	 */

	public State getAllViewSheetMaps();

	/**
	 * Pair of getAllViewSheetMaps. Use mergeViewSheetMaps to combine an incoming state with the
	 * stored one.
	 */
	public void setAllViewSheetMaps(State in);

	/**
	 * Merge a state with the individual editor setting stored in this manager.
	 * 
	 * @param in
	 *            the state to merge
	 * @param newOnly
	 *            only publish new settings. These are the names of the settings that are present in the incoming state and are not in the state
	 *            managed by this manager.
	 */

	public void mergeViewSheetMaps(State in, boolean newOnly);

	/**
	 * Editor settings are keyed by the editorId string. The value stored or returned is a setting
	 * name, not the setting itself.
	 */
	public String getDefaultSettingForEditor(String editorId);

	public void setDefaultSettingForEditor(String editorId, String editorSettingName);

	/**
	 * Remove all settings for a given editor.
	 * 
	 * @param editorId
	 *            the editor in question.
	 */

	public void removeSettingsForEditor(String editorId);
}

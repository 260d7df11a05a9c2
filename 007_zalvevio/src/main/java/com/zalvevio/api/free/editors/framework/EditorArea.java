package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Collection;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * An editor area is an area in an editor panel. The EPP consists of a
 * recursive hierarchy of editor areas. Each Editor area always consists
 * of a tab panel, and each editor area is either a leaf in the hierarchy
 * (not split!) or else it is an internal node with only two children
 * called area1 and area2.
 */
public interface EditorArea extends UserSettingsStateable {
	
	static final int CONTEXT_ACTION_GROUP_PREFERRED_MENU_LOCATION = 20;

	JPanel getView();

	WorkbenchManager getManager();

	ClcTabbedPane getTabs();

	ActionGroup getContextActionGroup();

	Collection<Editor> getEditorsRecursive();

	void splitArea(final AreaSplitType type, final boolean select);

	boolean setCurrentArea();

	void splitArea(final int splitType, final boolean select);

	void cleanup();

	void fusionateArea();

	void setCurrentRecursively();

	EditorArea getArea1();

	EditorArea getArea2();

	EditorArea getParentArea();

	void fusionateIfEmpty();

	void fusionateIfEmptyRecursively();

	void removeAllEditors(final boolean close);

	void removeAllEditorsRecursively(final boolean close);

	void fireEmpty(final boolean b);

	int getTabIndexForEditor(final Editor old);
	
	void selectTab(final int index);

	void addEditor(final Editor ed, final int index);

	void addEditor(final Editor ed);

	boolean removeEditor(final Editor ed, final boolean close);

	boolean removeEditor(final Editor ed, final boolean close, final boolean sort);

	void replaceEditor(final Editor oldEd, final Editor ed, final boolean close);

	EditorArea getAreaForEditor(final Editor prev);

	Editor getEditorForObject(final ClcObject obj);
	
	Collection<Editor> getEditorsForObject(ClcObject obj);

	Editor getCurrentEditor();

	boolean setCurrentEditor(final Editor ed);

	void setCurrentEditorTabIndex(final int i);

	Set<ClcObject> getDirtyObjects(final boolean onlyVisibleArea, final boolean onlyVisibleTabs, final boolean excludeNonPermanent);

	Set<ClcObject> getAllEditingObjects();

	boolean isSplit();

	Collection<Editor> getEditorList();

	int getSplitOrientation();

	void clearWholeArea();

	Editor doBottomSplit(ClcObject[] current, Editor currentEd);

	Editor doBottomSplit(ClcObject[] objects);

	Editor getEditorForTab(int tabNo);

	JSplitPane getSplitter();

	void transferEditorFromArea(EditorArea fromArea, Editor editor);


	JFrame getFrame();

	
	
}

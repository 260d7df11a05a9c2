/*
 * Static helpers for a view that references an object: one builds the warning shown when such a
 * view is closed while the object is in use, the other counts the open editors that reference the
 * object.
 */
package com.zalvevio.framework.editor;

import com.zalvevio.api.clc.editors.EditorReferencesClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;

public final class EditorReferenceUtil {

	private EditorReferenceUtil() {
	}
	
	public static String getInUseMessage(ClcObject object) {
		return "'" + object.getName() +
			"' is currently used by a running process or other view. " +
			"You should either save your changes or undo them before closing this view.";
	}
	
	/**
	 * Walks every workspace, each of its editor areas and every editor nested in them; each editor
	 * whose referenced-object collection contains the object adds one, so the result is zero when
	 * none do.
	 */
	public static int countReferencingEditors(ClcObject object, WorkspaceManager workspaceManager) {
		int count = 0;
		for(Workspace workspace : workspaceManager.getWorkspaceList())
			for(EditorArea editorArea : workspace.getEditorAreas())
				for(Editor editor : editorArea.getEditorsRecursive())
					if(editor instanceof EditorReferencesClcObject)
						if(((EditorReferencesClcObject)editor).getReferencedClcObjects().contains(object))
							count++;
		return count;
	}
}

package com.zalvevio.framework.editor;

import com.zalvevio.api.clc.editors.EditorReferencesClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;

/**
 * Static tools for handling editors
 */
public final class EditorTools {

    /**
     * Private constructor to prevent instantiation
     */
    private EditorTools() {}


    /**
     * Constructs a user friendly error message for an object that is in use
     * @param clcObjectInUse the object that is in use
     * @return the error message
     */
    public static String getObjectInUseErrorMessage(ClcObject clcObjectInUse) {
        // The message ends with a trailing space.
        StringBuilder error_open = new StringBuilder();
        error_open.append("This view cannot be closed at the moment, because ");
        error_open.append("'").append(clcObjectInUse.getName()).append("' ");
        error_open.append("is currently used by a running process or other view. ");
        return error_open.toString();
    }

    /**
     * Returns how many Editors in all workspaces reference this object.
     *
     * @param clcObject the object to look for
     * @param workspaceManager the manager holding the workspaces to search
     * @return the number of referencing editors
     */
    public static int getEditorAmountReferencingClcObject(ClcObject clcObject, WorkspaceManager workspaceManager) {
        // Counts editors, not references: an editor is counted at most once, however it holds the
        // object. Matching uses contains, so equals decides. Editors nested in other editors are
        // included, while editors that do not implement EditorReferencesClcObject are never
        // counted.
        int readOnlyReferences = 0;
        for (Workspace workspace : workspaceManager.getWorkspaceList()) {
            for (EditorArea editorArea : workspace.getEditorAreas()) {
                for (Editor editor : editorArea.getEditorsRecursive()) {
                    // Only check editors that can reference a ClcObject
                    if (editor instanceof EditorReferencesClcObject) {
                        if (((EditorReferencesClcObject) editor).getReferencedClcObjects().contains(clcObject)) {
                            readOnlyReferences++;
                        }
                    }
                }
            }
        }
        return readOnlyReferences;
    }

}

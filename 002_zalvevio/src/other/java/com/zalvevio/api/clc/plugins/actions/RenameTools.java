/*
 * Renames a ClcObject after a permission check and a name prompt. The new and old names go into
 * the caller's history entry, which is attached to the object. The rename and the history are made
 * inside one undo-and-event block, so they form one step.
 */
package com.zalvevio.api.clc.plugins.actions;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.Component;

public class RenameTools {

    private RenameTools() {
    }

    public static boolean rename(ClcObject object, HistoryEntry history, Component parent, String title) {
        // If permission is refused, the method returns false before any dialog is shown.
        if (!PermissionToolsUi.seekPermission(object, Permissions.CLC_OBJECT_CHANGE_FIELDS, object, parent)) {
            return false;
        } else {
            String oldName = object.getName();
            String newName = showDialog(parent, title, oldName);
            // A null result from the dialog, or an unchanged name, leaves the object untouched and
            // returns false.
            if (newName != null && !newName.equals(oldName)) {
                object.startUndoAndEventBlock("rename");
                object.setName(newName);
                // This reads back object.getName(), so it records the name exactly as setName
                // stored it.
                history.addParameterEntry("New name", object.getName());
                history.addParameterEntry("Old name", oldName);
                object.addHistory(history);
                object.endUndoAndEventBlock();
                return true;
            } else {
                return false;
            }
        }
    }

    public static String showDialog(Component parent, String title, String current) {
        return ClcMessages.showInputDialog(parent, "Enter new name", title, null, null, new String[]{current});
    }
}

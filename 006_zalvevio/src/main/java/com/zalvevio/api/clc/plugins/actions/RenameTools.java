/*
 * Renames a data object through an input dialog and records the change in the object's history.
 * rename first seeks the field-change permission, then asks showDialog for a name, prefilled from
 * the current one. Only when a different non-null name comes back does it apply the name and a
 * history entry with the new and old names, inside one undo-and-event block.
 */
package com.zalvevio.api.clc.plugins.actions;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.Component;

public class RenameTools
{
    private RenameTools()
    {
    }

    //------------------------------------------------------------------------
    public static boolean rename(ClcObject object, HistoryEntry entry,
            Component dialogOwner, String dialogTitle)
    //------------------------------------------------------------------------
    {
        if (!PermissionToolsUi.seekPermission(object,
                Permissions.CLC_OBJECT_CHANGE_FIELDS, object, dialogOwner))
            return false;
        String oldName = object.getName();
        String newName = showDialog(dialogOwner, dialogTitle, oldName);
        // Returns false without touching the object when permission is refused, the dialog yields
        // null, or the same name is entered again.
        if (newName == null || newName.equals(oldName))
            return false;
        object.startUndoAndEventBlock("rename");
        object.setName(newName);
        // The new name is read back from the object after setName, so the entry records what the
        // object actually stores.
        entry.addParameterEntry("New name", object.getName());
        entry.addParameterEntry("Old name", oldName);
        object.addHistory(entry);
        object.endUndoAndEventBlock();
        return true;
    }

    //------------------------------------------------------------------------
    public static String showDialog(Component owner, String title,
            String oldName)
    //------------------------------------------------------------------------
    {
        String newName = ClcMessages.showInputDialog(owner,
                "Enter new name", title, null, null,
                new String[] { oldName });
        return newName;
    }
}

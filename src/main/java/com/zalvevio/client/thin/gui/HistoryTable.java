/*
 * Shows the history of one data object in a single-column table. While the history is fetched it
 * shows a waiting line. It then shows one row per entry in the order given, or a "No history" line
 * when there are none.
 */
package com.zalvevio.client.thin.gui;

import com.google.gwt.user.client.ui.FlexTable;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.zalvevio.client.thin.model.viewer.ClcObjectThin;
import com.zalvevio.client.thin.model.viewer.HistoryEntryThin;

/**
 * The history of the selected data object, one entry a row.
 */
public class HistoryTable extends FlexTable {

    public HistoryTable() {
        super();
    }

    /**
     * Shows that the history of the item is being fetched.
     */
    public void setIsWaitingForData(CLCTreeItem treeItem) {
        removeAllRows();
        // A null item gives an empty title in the text.
        setText(0, 0, "Loading the history of " + (treeItem == null ? "" : String.valueOf(treeItem.getTitle())) + "...");
    }

    public void populate(ClcObjectThin clcObject, CLCTreeItem treeItem) {
        removeAllRows();
        HistoryEntryThin[] entries = clcObject == null ? null : clcObject.getHistoryEntryThin();
        // A null object, a null entry array and an empty array all show the same line.
        if (entries == null || entries.length == 0) {
            setText(0, 0, "No history");
            return;
        }
        for (int i = 0; i < entries.length; i++) {
            setText(i, 0, entries[i].getStringRepresentation());
        }
    }

    public void clearClcObjectData() {
        removeAllRows();
    }
}

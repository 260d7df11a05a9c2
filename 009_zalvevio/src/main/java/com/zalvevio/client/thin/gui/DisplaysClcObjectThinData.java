/*
 * Contract for views that can be cleared, marked as waiting for a tree item's data, and then
 * filled with that data.
 */
package com.zalvevio.client.thin.gui;

import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.zalvevio.client.thin.model.viewer.ClcObjectThin;

public interface DisplaysClcObjectThinData {

	public abstract void clearClcObjectData();

	public abstract void setIsWaitingForData(CLCTreeItem clcTreeItem);

	public abstract void populate(ClcObjectThin clcObjectThin, CLCTreeItem clcTreeItem);

}

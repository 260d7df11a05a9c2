package com.zalvevio.client.thin.gui;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.TreeItem;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;

/**
 * A node of the {@link ModelTree} that shows one item of the server's data tree; the item is its
 * user object.
 */
public class GWTTreeItem extends TreeItem {

    private final CLCTreeItem clcTreeItem;

    public GWTTreeItem(CLCTreeItem clcTreeItem) {
        super(SafeHtmlUtils.fromTrustedString(String.valueOf(clcTreeItem.getHtml())));
        this.clcTreeItem = clcTreeItem;
        setUserObject(clcTreeItem);
        if (clcTreeItem.getTitle() != null) {
            setTitle(String.valueOf(clcTreeItem.getTitle()));
        }
    }

    public CLCTreeItem getClcTreeItem() {
        return clcTreeItem;
    }

    /**
     * The item's HTML marked as waiting for its children.
     */
    public String getWaitHtml() {
        return clcTreeItem.getHtml() + " <i>(loading...)</i>";
    }
}

/*
 * Tree item that shows the given text as HTML and is always marked as a folder.
 */
package com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail;

import com.zalvevio.client.thin.model.tree.CLCTreeItem;

public class MenuTreeItem extends CLCTreeItem {

    public MenuTreeItem(String text) {
        super.setHtml(text);
        setFolder(true);

    }

}

/*
 * Builds a tree item for a file-store entry. The entry's icon path is joined to the module base
 * URL and placed in a grid beside the entry's name. The item takes over the entry's URL parameter
 * and folder flag. Equality goes by the stored location, so lists that use equals treat two items
 * for one location as the same.
 */
package com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail;

import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Grid;

/**
 * Represents a single tree object in the CLCTree (file). Entries are either folders or files.
 *
 */
public class CellTreeItemSafeFile extends CLCTreeItem {

    private SafeFileLocation safeFileLocation;

    /**
     * Leaves the location null and sets no HTML.
     */
    public CellTreeItemSafeFile() {
    }

    public CellTreeItemSafeFile(SafeFileLocation inFile) {
        String baseUri = GWT.getModuleBaseURL() + inFile.getServerIconRelativePath();
        String imgHtml = lookupStrings[1] + baseUri + lookupStrings[0];

        Grid g = new Grid(1, 2);

        g.addStyleName(lookupStrings[2]);
        g.setHTML(0, 0, imgHtml);
        // setText escapes the name, unlike the icon cell, which receives raw HTML. The same name
        // serves as the tooltip.
        g.setText(0, 1, inFile.getItemName());
        g.setTitle(inFile.getItemName());
        this.setHtml(g.toString());
        this.setClcUrlParameter(inFile.getClcUrlParameter());
        // ClcTreeModel.isLeaf returns the inverse of this flag, so directories can be expanded and
        // files cannot.
        this.setFolder(inFile.isDirectory());
        this.safeFileLocation = inFile;
    }

    /**
     * @return the file object location
     */
    public SafeFileLocation getSafeFileLocation() {
        return safeFileLocation;
    }

    /**
     * Compares only the stored locations. Any other type, including other CLCTreeItem kinds, is
     * never equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof CellTreeItemSafeFile) {
            return ((CellTreeItemSafeFile) other).getSafeFileLocation().equals(this.getSafeFileLocation());
        }
        return false;
    }

    // Strings are stored XOR-masked and unmasked when the class is loaded.
    private static final String[] lookupStrings = new String[] { decode(""),
            decode(""), decode("") };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int position = 0;
        do {
            int mask;
            switch (position % 5) {
            case 0:
                mask = 50;
                break;
            case 1:
                mask = 91;
                break;
            case 2:
                mask = 51;
                break;
            case 3:
                mask = 101;
                break;
            default:
                mask = 74;
                break;
            }
            chars[position] = (char) (chars[position] ^ mask);
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }
}

/*
 * Turns a tree item from the server into a display item. The constructor passes the item to the
 * superclass and builds a one-row, two-cell grid: icon markup on the left, title on the right. The
 * grid's markup is written onto both the source item and the new one, and the tooltip comes from
 * the description. The no-argument constructor builds nothing, so HTML must be set later.
 */
package com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail;

import com.zalvevio.client.thin.helper.StringHelper;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Grid;

/**
 * Represents a single tree object in the CLCTree.
 *
 */
public class CellTreeItemObject extends CLCTreeItem {

    public CellTreeItemObject(CLCTreeItem parent) {
        super(parent);
        applyHtml(parent);
    }

    public CellTreeItemObject() {
    }

    /**
     * Title and description pass through StringHelper.filterHtml before being joined into markup.
     * For items the user has no access to, the title is wrapped in two fixed strings, and the grid
     * keeps that wrapped title. The tooltip is replaced by a fixed text. A null or empty
     * description falls back to the title, including the wrapped title.
     */
    private void applyHtml(CLCTreeItem compare) {
        String baseUri = GWT.getModuleBaseURL() + compare.getIconPath();

        String description = StringHelper.filterHtml(compare.getDescription());
        String title = StringHelper.filterHtml(compare.getTitle());

        if (!compare.isUserHasAccess()) {
            title = lookupStrings[1] + title + lookupStrings[2];
        }

        if (description == null || "".equals(description)) {
            description = title;
        }

        // The icon path is resolved against the module base URL, and the icon's width, height and
        // description are joined into the first cell's markup.
        String htmlString = lookupStrings[9] + baseUri + lookupStrings[5] + lookupStrings[6] + compare.getIconWidth() + lookupStrings[5] + lookupStrings[7] + compare.getIconHeight() + lookupStrings[5]
                + lookupStrings[3] + description + lookupStrings[5] + lookupStrings[0];

        Grid grid = new Grid(1, 2);
        grid.setTitle(title);
        grid.addStyleName(lookupStrings[4]);
        grid.setHTML(0, 0, htmlString);
        grid.setHTML(0, 1, title);

        // Also written onto compare, so the source item carries the same markup as this copy.
        compare.setHtml(grid.toString());

        if (!compare.isUserHasAccess()) {
            description = lookupStrings[8];
        }

        // grid.toString yields the grid element's HTML, which ClcCell later draws as this item's
        // row.
        setHtml(grid.toString());
        setTitle(description);
    }

    // Strings are stored XOR-masked and unmasked when the class is loaded.
    private static final String[] lookupStrings = new String[] { decode(""),
            decode(""), decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int position = 0;
        do {
            int mask;
            switch (position % 5) {
            case 0:
                mask = 69;
                break;
            case 1:
                mask = 48;
                break;
            case 2:
                mask = 23;
                break;
            case 3:
                mask = 86;
                break;
            default:
                mask = 6;
                break;
            }
            chars[position] = (char) (chars[position] ^ mask);
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }
}

package com.zalvevio.api.clc.gui.components.list;

import java.util.List;

/**
 * An item to be displayed in an {@link ExpandableList}.
 */
public interface ExpandableListItem {
    /**
     * Returns the caption to display in the list.
     *
     * @return a caption for the item
     */
    String getCaption();

    /**
     * If this list item has any child items to display as part of the expandable structure then
     * they can be returned using this method.
     *
     * @return a list of children of the list item
     */
    List<? extends ExpandableListItem> getChildren();

    /**
     * Tests whether this list item and the given one is the same.
     *
     * @param thatItem  the item to compare this one to
     *
     * @return          true if the items are the same
     */
    default boolean isSameAs(ExpandableListItem thatItem) {
        // Falls back to equals, which is object identity unless the implementing class overrides
        // it, so distinct but equivalent items differ by default.
        return equals(thatItem);
    }
}

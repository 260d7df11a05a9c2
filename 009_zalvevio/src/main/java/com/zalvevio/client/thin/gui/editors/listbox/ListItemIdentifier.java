/*
 * Supplies the option value and the label that ItemsListBox uses for each item.
 */
package com.zalvevio.client.thin.gui.editors.listbox;

public interface ListItemIdentifier<T> {
    String getId(T item);
    String getDisplayValue(T item);
}

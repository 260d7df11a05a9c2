/*
 * Lists every grid type in declaration order, with each enum name as both item text and value, and
 * selects the given type.
 */
package com.zalvevio.client.thin.gui.admin.grid;

import com.google.gwt.user.client.ui.ListBox;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridType;

/**
 * A list box of the grid types, with the given one selected.
 */
public class GridTypeListBox extends ListBox {

    public GridTypeListBox(GridType selected) {
        super();
        GridType[] types = GridType.values();
        for (int i = 0; i < types.length; i++) {
            addItem(types[i].name(), types[i].name());
            if (types[i] == selected) {
                setSelectedIndex(i);
            }
        }
    }

    public GridType getSelectedType() {
        int index = getSelectedIndex();
        // With nothing selected, the result is null; otherwise valueOf maps the stored name back
        // to the type.
        if (index < 0) {
            return null;
        }
        return GridType.valueOf(getValue(index));
    }
}

/*
 * Offers every substitute variable name in a list box, with enum names as both item text and
 * value, and exposes the box so callers can read the choice.
 */
package com.zalvevio.client.thin.gui.admin.grid;

import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.SubstituteVariables;

/**
 * Lets the user pick one of the variables that a grid's native specification may contain.
 */
public class SubstituteVarSelectionEditor extends VerticalPanel {

    private final ListBox substituteVarNames = new ListBox();

    public SubstituteVarSelectionEditor() {
        for (SubstituteVariables variable : SubstituteVariables.values()) {
            substituteVarNames.addItem(variable.name(), variable.name());
        }
        // The first name is preselected when the enum has any, so the box starts with a valid
        // choice.
        if (substituteVarNames.getItemCount() > 0) {
            substituteVarNames.setSelectedIndex(0);
        }
        add(substituteVarNames);
    }

    public ListBox getSubstituteVarNames() {
        return substituteVarNames;
    }
}

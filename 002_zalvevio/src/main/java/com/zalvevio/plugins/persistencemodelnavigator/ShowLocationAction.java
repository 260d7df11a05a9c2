/*
 * A menu action labelled Show Location. It takes the first structure selected in the navigator's
 * search view and makes it the navigator's selected structure.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.ActionEvent;

class ShowLocationAction extends DefaultClcAction {

    private static final long serialVersionUID = 5856700755996341824L;
    final PersistenceModelNavigator navigator;

    ShowLocationAction(final PersistenceModelNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public String getName() {
        return "Show Location";
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/find_in_project");
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    protected void execute(final ActionEvent e) {
        final PersistenceStructure[] selectedStructures = navigator.searchView.getSelectedStructures();
        // A null or empty selection does nothing. When several structures are selected, only the
        // first is used.
        if (selectedStructures != null && selectedStructures.length > 0) {
            navigator.setSelectedStructure(selectedStructures[0]);
        }
    }

    @Override
    public String getClassKey() {
        return null;
    }

}

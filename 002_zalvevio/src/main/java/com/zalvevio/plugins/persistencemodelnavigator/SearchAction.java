/*
 * A menu-visible action labelled Search. Running it calls showSearch on the navigator it was built
 * with, and it reports a fixed class key to the action framework.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;

import java.awt.event.ActionEvent;

class SearchAction extends DefaultClcAction {

    private static final long serialVersionUID = -7976732675589582509L;
    final PersistenceModelNavigator navigator;

    SearchAction(final PersistenceModelNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public String getName() {
        return "Search";
    }

    @Override
    protected void execute(final ActionEvent event) {
        navigator.showSearch();
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public String getClassKey() {
        return "ldksgjf";
    }
}

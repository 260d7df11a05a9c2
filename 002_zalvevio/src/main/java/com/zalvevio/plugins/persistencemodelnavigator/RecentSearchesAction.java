/*
 * A menu-visible action labelled Recent Searches that keeps a navigator reference. Its own execute
 * performs no steps, and its class key is a fixed string.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;

import java.awt.event.ActionEvent;

class RecentSearchesAction extends DefaultClcAction {

    private static final long serialVersionUID = 8806433902005464685L;
    final PersistenceModelNavigator navigator;

    RecentSearchesAction(final PersistenceModelNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public String getName() {
        return "Recent Searches";
    }

    @Override
    protected void execute(final ActionEvent event) {
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public String getClassKey() {
        return "lkj";
    }
}

/*
 * A menu action labelled Update All that empties the navigator's refresher and then reloads it. It
 * reports version 1.0 and sits at menu location 200, the same values UpdateFolderAction uses.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

class UpdateAllAction extends DefaultClcAction {

    private static final long serialVersionUID = 6988199105071636194L;
    final PersistenceModelNavigator navigator;

    UpdateAllAction(final PersistenceModelNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void init(final WorkbenchManager am) {
        super.init(am);
    }

    @Override
    public String getName() {
        return "Update All";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "refresh_all";
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("navigator/refresh");
    }

    @Override
    public int getPreferredMenuLocation() {
        return 200;
    }

    @Override
    protected void execute(final ActionEvent e) {
        // Clearing comes first, so the reload starts from an empty refresher rather than from its
        // previous contents.
        navigator.refresher.clear();
        navigator.refresher.reload();
    }

}

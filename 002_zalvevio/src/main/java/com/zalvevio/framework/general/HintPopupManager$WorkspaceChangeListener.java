/*
 * Forwards workspace switches to the manager: on each change to a non-null workspace, the manager
 * is handed that workspace's view.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorspaceManagerListenerAdapter;

/**
 * Passes the view of the newly active workspace on to the manager.
 */
class HintPopupManager$WorkspaceChangeListener extends WorspaceManagerListenerAdapter {
    HintPopupManager$WorkspaceChangeListener(HintPopupManager m) {
        this.manager = m;
    }
    @Override
    public void workspaceChanged(Workspace oldworkspace, Workspace newworkspace) {
        // A null new workspace leaves the manager's current view untouched.
        if (newworkspace != null) {
            manager.setWorkspaceView(newworkspace.getWorkspaceView());
        }
    }
    final HintPopupManager manager;
}

package com.zalvevio.api.free.framework.workspace;

/**
 * Empty adapter for WorkspaceManagerListener
 *
 */
public class WorspaceManagerListenerAdapter implements WorkspaceManagerListener {
    /**
     * Every callback does nothing, so subclasses override only the events they need. The class
     * name is spelled Worspace and must be used as written.
     */
    @Override
    public void workspaceChanged(Workspace oldWorkspace, Workspace newWorkspace) {
        // override this
    }

    @Override
    public void workspaceAdded(Workspace workspace) {
        // override this
    }

    @Override
    public void workspaceRemoved(Workspace workspace) {
        // override this
    }
}

package com.zalvevio.api.free.framework.workspace;

/**
 * Told when workspaces are added or removed and when another workspace becomes the current one.
 *
 * @see WorspaceManagerListenerAdapter
 */
public interface WorkspaceManagerListener {

    public void workspaceChanged(Workspace oldWorkspace, Workspace newWorkspace);

    public void workspaceAdded(Workspace workspace);

    public void workspaceRemoved(Workspace workspace);
}

/*
 * Collapses the workbench panel when run. It is wired to the arrow in the navigation area's title
 * bar.
 */
package com.zalvevio.framework.workspace;

class HideWorkbenchAction implements Runnable
{

    final WorkspacePanel workspacePanel;

    HideWorkbenchAction(final WorkspacePanel workspacePanel)
    {
        this.workspacePanel = workspacePanel;
    }

    @Override
    public void run()
    {
        workspacePanel.showWorkbenchPanel(false);
    }
}

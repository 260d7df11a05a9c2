/*
 * Vertical tab strip holding the navigators. After each tab change it tells the panel's tab
 * listeners the new index, then makes the workspace's current navigator the current container.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.gui.components.tabs.VerticalTabs;

class NavigatorTabs extends VerticalTabs
{

    private static final long serialVersionUID = 8067738764165248183L;
    final WorkspacePanel workspacePanel;

    NavigatorTabs(final WorkspacePanel workspacePanel)
    {
        super();
        this.workspacePanel = workspacePanel;
    }

    @Override
    protected void tabChanged()
    {
        super.tabChanged();
        workspacePanel.fireNavigatorTabSelected();
        // make the selected navigator the current container
        workspacePanel.workspace.getCurrentContainerManager().setCurrentContainer(workspacePanel.workspace.getCurrentNavigator());
    }

}

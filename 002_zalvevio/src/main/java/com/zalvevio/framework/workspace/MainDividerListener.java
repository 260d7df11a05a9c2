/*
 * Copies the main splitter's divider moves into WorkspacePanel.mainSplitterLocation. That value is
 * saved in the user state and reapplied by refreshLayout.
 */
package com.zalvevio.framework.workspace;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MainDividerListener implements PropertyChangeListener
{

    final WorkspacePanel workspacePanel;

    MainDividerListener(final WorkspacePanel workspacePanel)
    {
        this.workspacePanel = workspacePanel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Nothing is recorded while the workbench panel is collapsed or zoomed, or while
        // refreshLayout is adjusting the layout, so only positions the panel did not set itself
        // are kept.
        if (evt.getPropertyName().equals("dividerLocation")
            && workspacePanel.isWorkbenchPanelVisible()
            && !workspacePanel.adjustingLayout)
        {
            workspacePanel.mainSplitterLocation
            = workspacePanel.mainSplitter.getDividerLocation();
        }

    }
}

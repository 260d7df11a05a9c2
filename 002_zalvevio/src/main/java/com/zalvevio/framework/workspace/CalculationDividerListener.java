/*
 * Remembers the user's position for the vertical divider between the navigation area and the
 * toolbox, so that refreshLayout can put it back later.
 */
package com.zalvevio.framework.workspace;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CalculationDividerListener implements PropertyChangeListener
{

    final WorkspacePanel workspacePanel;

    CalculationDividerListener(final WorkspacePanel workspacePanel)
    {
        this.workspacePanel = workspacePanel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Moves are ignored while the toolbox is not shown and while refreshLayout is setting the
        // divider itself.
        if (evt.getPropertyName().equals("dividerLocation")
            && workspacePanel.isCalculationVisible()
            && !workspacePanel.adjustingLayout)
        {
            workspacePanel.calculationSplitterLocation =
            workspacePanel.calculationSplitter.getDividerLocation();
        }

    }
}

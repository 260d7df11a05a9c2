/*
 * Keeps ToolboxPanel in step with the tab manager: each newly registered description is appended
 * as a shown tab at the end of the pane and initialized at once if delayedInitAll already ran.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;

class ToolboxTabsListener implements ToolboxTabManager.ToolboxTabsChangedListener {
    final ToolboxPanel toolboxPanel;
    ToolboxTabsListener(ToolboxPanel toolboxPanel) {
        this.toolboxPanel = toolboxPanel;
    }
    @Override
    public void toolboxTabAdded(final ToolboxTabManager.ClcToolboxTabDescription entry) {
        ToolboxPanel.ToolboxTabEntry info = toolboxPanel.createEntry(entry);//Add to map
        if (toolboxPanel.initialized) {
            info.getTab().delayedInit(toolboxPanel); //Ensure new panel is initialized, only if already initialized
        }
    }
}

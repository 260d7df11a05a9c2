/*
 * Runnable for the toolbox title bar; when run, it asks the current workspace's view to hide its
 * calculation area.
 */
package com.zalvevio.framework.workspace;

class CalculationAreaHider implements Runnable {
    final ToolboxPanel toolboxPanel;
    CalculationAreaHider(ToolboxPanel toolboxPanel) {
        this.toolboxPanel = toolboxPanel;
    }
    @Override
    public void run() {
        toolboxPanel.manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().showCalculationArea(false);
    }
}

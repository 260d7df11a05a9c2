/*
 * Handles drops on the idle editor panel. Dropped objects are opened as editors in the workspace
 * panel's main editor area, under a busy message. Export, file-list import and cleanup do nothing.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.framework.datatransfer.ClcObjectTransferHandler;
import com.zalvevio.api.free.gui.dialog.BusyWindow;

import java.io.File;
import java.util.List;

import javax.swing.JComponent;

class EditorTransferHandler extends ClcObjectTransferHandler
{

    private static final long serialVersionUID = -5414252240799159314L;
    final WorkspacePanel workspacePanel;

    EditorTransferHandler(final WorkspacePanel workspacePanel)
    {
        super();
        this.workspacePanel = workspacePanel;
    }

    public void cleanup(final JComponent c,
                        final boolean remove)
    {
    // we don't need to cleanup.
    }

    /**
     * Nothing can be dragged out of here: the result is always an empty array.
     */
    protected ClcObject[] exportCLCObjects(final JComponent c)
    {
        // nothing to export
        return new ClcObject[0];
    }

    @Override
    protected void importSpot(final JComponent c,
                              final ClcDataFlavors.EditorDragSpot spot)
    {
        // The drop target c is replaced by the editor area's tabs, so the base class handles the
        // spot against those tabs rather than against the idle panel.
        super.importSpot(workspacePanel.getEditorArea().getTabs(), spot);
    }

    protected void importCLCObjects(final JComponent c,
                                    final ClcObject[] models,
                                    final boolean remove)
    {

        // ImportObjectsTask does the opening while BusyWindow shows "Loading..." over the current
        // main frame. The remove flag is not used.
        BusyWindow.showBusyMessage("Loading...",
                                   workspacePanel.workbenchManager.getCurrentMainFrame(),
                                   new ImportObjectsTask(this, models));

    }

    protected void importFileList(final JComponent c,
                                  final List<File> files)
    {
        // not used here.
    }

}

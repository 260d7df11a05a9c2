/*
 * Runs under EditorTransferHandler's busy window. It makes the panel's main editor area the
 * workspace's current editor area before handing the dropped models to editMixedObjects.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.datatypes.ClcObject;

class ImportObjectsTask implements Runnable
{

    final ClcObject[] models;
    final EditorTransferHandler handler;

    ImportObjectsTask(final EditorTransferHandler handler,
                      final ClcObject[] models)
    {
        this.handler = handler;
        this.models = models;
    }

    @Override
    public void run()
    {
        // Setting the current area has to come first, so that it is already current when
        // editMixedObjects is called.
        handler.workspacePanel.workspace.setCurrentEditorArea(handler.workspacePanel.getEditorArea());
        handler.workspacePanel.workspace.editMixedObjects(models);

    }

}

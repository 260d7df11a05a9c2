package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.editor.EditorAreaImpl;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * Root editor area of the workspace panel. It switches the panel's editorContainer between the
 * idle panel and the main editor area's view.
 */
class WorkspaceEditorArea extends EditorAreaImpl
{
    final WorkspacePanel workspacePanel;

    WorkspaceEditorArea(final WorkspacePanel workspacePanel,
                        final WorkbenchManager workbenchManager,
                        final EditorArea parentArea,
                        final Workspace workspace,
                        final JFrame frame)
    {
        super(workbenchManager, parentArea, workspace, frame);
        this.workspacePanel = workspacePanel;
    }

    @Override
    public boolean removeEditor(final Editor editor,
                                final boolean disconnect,
                                final boolean removeSelection)
    {
        final boolean result = super.removeEditor(editor, disconnect, removeSelection);
        // The idle panel replaces the area only after a successful removal leaves an unsplit area
        // with zero editors. A split area, or a removal that returned false, keeps its view.
        if (result && getEditors().size() == 0 && !isSplit())
        {
            fireEmpty(true);
        }
        return result;
    }

    @Override
    public void fireEmpty(final boolean setIdle)
    {
        // The container holds one center child at a time, so it is cleared before either panel is
        // added.
        workspacePanel.editorContainer.removeAll();
        if (setIdle)
        {
            workspacePanel.editorContainer.add(workspacePanel.idlePanel, BorderLayout.CENTER);
            // set "no current editor"
            workspacePanel.workbenchManager.getEditorManager().setCurrentEditor(null);
            // With no editor current, the current workspace's navigator becomes the current
            // container.
            final Navigator container = workspacePanel.workbenchManager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();
            workspacePanel.workbenchManager.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().setCurrentContainer(container);
        }
        else
        {
            // This always shows workspacePanel.editorArea's view, the panel's main area, whichever
            // area fireEmpty was called on.
            workspacePanel.editorContainer.add(workspacePanel.editorArea.getView(), BorderLayout.CENTER);
        }
        // Children were swapped in a container that may already be on screen, so it is laid out
        // and painted again.
        workspacePanel.editorContainer.revalidate();
        workspacePanel.editorContainer.repaint();
    }

}

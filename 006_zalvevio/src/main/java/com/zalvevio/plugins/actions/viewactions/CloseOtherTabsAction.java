/*
 * Menu action that closes every editor in the workspace except the current one, after saving dirty
 * objects. It is enabled only while the current objects container is an Editor and at least two
 * editors are open across all editor areas, and both the editor-area and the current-container
 * listeners recompute this. execute remembers whether the view was zoomed, unzooms, empties every
 * top-level area, puts the current editor back into its own top-level area, and zooms again if it
 * had been zoomed. getTopEditorArea walks the split-area tree upward and cleanupAllBut walks it
 * downward.
 */
package com.zalvevio.plugins.actions.viewactions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceEditorAreaListener;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public class CloseOtherTabsAction extends ClcAction {


    private static final long serialVersionUID = 2803801844070224071L;
    private WorkbenchManager manager;
    public static final String PLUGIN_GROUP="free";

    @Override
    public boolean appliesTo(Class<?>[] types) {
        return this.isEnabled();
    }


    @Override
    public void init(WorkbenchManager manager) {

        super.init(manager);
        this.manager = manager;


        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);
        this.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_O);

        // Starts disabled; only updateEnabled, driven by the two listeners below, can turn it on.
        this.setEnabled(false);

        this.manager.getWorkspaceManager().addEditorAreaListener(new WorkspaceEditorAreaListener() {
            public void currentEditorAreaChanged(EditorArea oldArea, EditorArea newArea) {
                updateEnabled();

            }
        });
        this.manager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {
            public void currentContainerChanged(CurrentObjectsContainer oc, CurrentObjectsContainer container) {
                updateEnabled();

            }
        });
    }

    private void updateEnabled() {
        if (!(manager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Editor)) {
            setEnabled(false);
            return;
        }

        // Editors are counted recursively through each top-level area, and the loop stops once the
        // total passes one, because only "two or more" matters. For example, areas holding 1 and 3
        // editors give 1, then 4, then break, so the action is enabled; a single editor anywhere
        // leaves it disabled.
        int openEditors = 0;
        for (EditorArea editorArea : manager.getWorkspaceManager().getCurrentWorkspace().getEditorAreas()) {
            openEditors += editorArea.getEditorsRecursive().size();
            if (openEditors > 1) break;
        }
        setEnabled(openEditors >= 2);

    }

    public ClcIcon createIcon() {

        return new DefaultClcIcon("actions/close_other");
    }

    public String getName() {
        return "Close All Other Tabs";
    }

    public double getVersion() {

        return 1.00;
    }

    @Override
    public String getClassKey() {

        return "close_other_tabs_action";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 12;
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    protected void execute(ActionEvent e) {

        Workspace currentWorkspace = manager.getWorkspaceManager().getCurrentWorkspace();

        boolean saved = currentWorkspace.saveAllDirtyObjects(false,true,false,false,null);
        if (!saved) return;

        // The zoom state is captured before unZoom so that it can be restored at the end, while
        // the areas are rearranged in unzoomed mode.
        boolean wasZoomed = currentWorkspace.getWorkspaceView().isZoomed();

        currentWorkspace.getWorkspaceView().unZoom();

        EditorArea curEditorArea = currentWorkspace.getCurrentEditorArea();
        Editor curEditor = curEditorArea.getCurrentEditor();

        // Top-level areas are matched by identity against the root reached from the current area,
        // so only the iteration for that root keeps the current editor.
        EditorArea curTopEditorArea = getTopEditorArea(curEditorArea);
        for (EditorArea topEditorArea : currentWorkspace.getEditorAreas()) {

            if (topEditorArea == curTopEditorArea) {
                cleanupAllBut(topEditorArea,curEditor);
                // Re-adding has to come after cleanupAllBut, which also removes curEditor from its
                // leaf; afterwards this top-level area holds only that editor.
                curTopEditorArea.addEditor(curEditor);
            } else {
                cleanupAllBut(topEditorArea,null);
                // Every other top-level area is emptied completely, merged while empty, and then
                // announced as empty.
                topEditorArea.fusionateIfEmptyRecursively();
                topEditorArea.fireEmpty(true);
            }
        }

        if (wasZoomed) {
            currentWorkspace.getWorkspaceView().zoom();
        }

    }

    private EditorArea getTopEditorArea(EditorArea editorArea) {
        while (editorArea.getParentArea() != null) {
            editorArea = editorArea.getParentArea();
        }
        return editorArea;
    }

    /**
     * Recursively empties a split-area tree. Both halves of a split are cleaned before
     * fusionateArea merges them. A leaf first removes the kept editor with the false flag, then
     * drops all remaining editors with the true flag. Passing null skips that separate removal, so
     * every editor goes through removeAllEditors.
     */
    private void cleanupAllBut(EditorArea area, Editor editor) {
        if (area.isSplit()) {
            cleanupAllBut(area.getArea1(), editor);
            cleanupAllBut(area.getArea2(), editor);
            area.fusionateArea();
        } else {
            if (editor != null) {
                area.removeEditor(editor, false);
            }
            area.removeAllEditors(true);
        }

    }


}

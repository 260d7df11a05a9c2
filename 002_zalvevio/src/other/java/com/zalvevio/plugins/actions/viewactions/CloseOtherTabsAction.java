/*
 * Provides a menu action that keeps only the current editor and removes every other editor in the
 * workspace. It starts disabled, and each change of the current editor area or current container
 * re-runs updateEnabledState. That check enables the action only when the current container is an
 * Editor and all areas together hold at least two editors. execute saves dirty objects, records
 * and clears the zoom, and collapses every area tree through removeEditorsExcept. It then adds the
 * kept editor back to the root of the current area's tree and restores the zoom if it was on.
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
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Close the other tabs in the workspace. This action is enabled when there are more than one tab in the workspace.
 */
public class CloseOtherTabsAction extends ClcAction {

    private static final long serialVersionUID = 2803801844070224071L;
    private WorkbenchManager workbenchManager;

    public static final String PLUGIN_GROUP = "free";

    @Override
    public boolean appliesTo(Class<?>[] classes) {
        return isEnabled();
    }

    @Override
    public void init(WorkbenchManager workbenchManager) {
        super.init(workbenchManager);
        this.workbenchManager = workbenchManager;
        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
        // Stays disabled until one of the listeners below finds an Editor with at least one other
        // editor; appliesTo returns this same flag.
        setEnabled(false);

        workbenchManager.getWorkspaceManager().addEditorAreaListener(new WorkspaceEditorAreaListener() {
            @Override
            public void currentEditorAreaChanged(EditorArea oldEditorArea, EditorArea newEditorArea) {
                updateEnabledState();
            }
        });
        workbenchManager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {
            @Override
            public void currentContainerChanged(CurrentObjectsContainer oldContainer, CurrentObjectsContainer newContainer) {
                updateEnabledState();
            }
        });
    }

    private void updateEnabledState() {
        // A current container that is not an Editor, including null, disables the action without
        // counting editors.
        if (!(workbenchManager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Editor)) {
            setEnabled(false);
            return;
        }

        // Counts editors across all areas and stops once the total passes one, since only "at
        // least two" matters; e.g. areas holding 1 and 3 editors stop after the second area with a
        // count of 4, which enables the action.
        int editorCount = 0;
        for (EditorArea area : (Collection<EditorArea>) (Collection) workbenchManager.getWorkspaceManager().getCurrentWorkspace().getEditorAreas()) {
            editorCount += area.getEditorsRecursive().size();
            if (editorCount > 1) {
                break;
            }
        }
        setEnabled(editorCount >= 2);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/close_other");
    }

    @Override
    public String getName() {
        return "Close All Other Tabs";
    }

    @Override
    public double getVersion() {
        return 1;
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

    @Override
    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    // Code to execute a menu option.
    protected void execute(ActionEvent event) {
        Workspace workspace = workbenchManager.getWorkspaceManager().getCurrentWorkspace();

        // A false result from saving ends the action before the zoom state or any area is touched.
        if (!workspace.saveAllDirtyObjects(false, true, false, false, null)) {
            return;
        }

        // The zoom state is captured before unZoom so that it can be restored once the areas have
        // been rebuilt.
        boolean zoomedOrig = workspace.getWorkspaceView().isZoomed();
        workspace.getWorkspaceView().unZoom();

        // The current area and editor are read before the loop, because the loop removes editors
        // from their areas and merges split areas.
        EditorArea currentArea = workspace.getCurrentEditorArea();
        Editor currentEditor = currentArea.getCurrentEditor();

        // The kept editor is re-added to the topmost area of the current area's tree, because
        // every split below that root is merged by removeEditorsExcept.
        EditorArea rootArea = getRootEditorArea(currentArea);
        for (EditorArea area : (Collection<EditorArea>) (Collection) workspace.getEditorAreas()) {
            // In the root's tree every editor except the kept one is removed and the splits are
            // merged, then the kept editor is added back. Each other area is emptied completely,
            // merged if empty and notified through fireEmpty.
            if (area == rootArea) {
                removeEditorsExcept(area, currentEditor);
                rootArea.addEditor(currentEditor);
            } else {
                removeEditorsExcept(area, null);
                area.fusionateIfEmptyRecursively();
                area.fireEmpty(true);
            }
        }
        if (zoomedOrig) {
            workspace.getWorkspaceView().zoom();
        }
    }

    /**
     * Follows parent links until getParentArea returns null; an area that has no parent is
     * returned unchanged.
     */
    private EditorArea getRootEditorArea(EditorArea startArea) {
        EditorArea rootArea = startArea;
        while (rootArea.getParentArea() != null) {
            rootArea = rootArea.getParentArea();
        }
        return rootArea;
    }

    /**
     * Works depth-first: a split area has both halves cleaned before fusionateArea merges them. A
     * leaf first removes editorToKeep with the flag false, then removes all remaining editors with
     * the flag true. A null editorToKeep skips that first step, so the leaf is simply emptied.
     */
    private void removeEditorsExcept(EditorArea area, Editor editorToKeep) {
        if (area.isSplit()) {
            removeEditorsExcept(area.getArea1(), editorToKeep);
            removeEditorsExcept(area.getArea2(), editorToKeep);
            area.fusionateArea();
        } else {
            if (editorToKeep != null) {
                area.removeEditor(editorToKeep, false);
            }
            area.removeAllEditors(true);
        }
    }
}

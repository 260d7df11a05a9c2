/*
 * Provides a menu action that empties the current editor area, the current tab group, in one step.
 * Its enabled state is recomputed on current-area changes, using the new area, and on
 * current-container changes, using the workspace's current area. Both paths require the inhibited
 * flag to be off, a non-null area and an Editor as the current container. execute saves dirty
 * objects, unzooms, removes all editors of the area and asks its parent to merge if empty. It then
 * clears the editor manager's current editor when the resulting current area lists no editors.
 */
package com.zalvevio.plugins.actions.viewactions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.workspace.WorkspaceEditorAreaListener;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Close the current tabgroup
 */
public class CloseTabAreaAction extends ClcAction {

    private static final long serialVersionUID = -7977626797953741831L;
    public static final String PLUGIN_GROUP = "free";
    private WorkbenchManager workbenchManager;
    /**
     * Checked first in updateEnabledState; while it is true the action stays disabled, whatever
     * the area or container.
     */
    private boolean inhibited = false;


    @Override
    public boolean appliesTo(Class<?>[] classes) {
        return isEnabled();
    }

    @Override
    public void init(WorkbenchManager workbenchManager) {
        super.init(workbenchManager);
        this.workbenchManager = workbenchManager;
        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_T));
        // Starts disabled; only the two listeners below can enable it, and appliesTo returns this
        // flag.
        setEnabled(false);

        workbenchManager.getWorkspaceManager().addEditorAreaListener(new WorkspaceEditorAreaListener() {
            @Override
            public void currentEditorAreaChanged(EditorArea oldEditorArea, EditorArea newEditorArea) {
                // The event supplies the newly current area directly, so no workspace lookup is
                // needed on this path.
                updateEnabledState(newEditorArea);
            }
        });
        workbenchManager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {
            @Override
            public void currentContainerChanged(CurrentObjectsContainer oldContainer, CurrentObjectsContainer newContainer) {
                // A container change carries no area, so the workspace's current area is looked up
                // before the check.
                EditorArea editorArea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
                updateEnabledState(editorArea);
            }
        });
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/close_tabarea");
    }

    private void updateEnabledState(EditorArea area) {
        // The && chain short-circuits: the current-container lookup runs only when the action is
        // not inhibited and the area is non-null.
        setEnabled(!inhibited 
                && area != null 
                && getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer() instanceof Editor);
    }

    @Override
    public String getName() {
        return "Close Tab Group";
    }

    @Override
    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return "closeallviews_action";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 11;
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
        // A false result from saving ends the action before any area or the zoom state is changed.
        if (!workbenchManager.getWorkspaceManager().getCurrentWorkspace().saveAllDirtyObjects(false, true, true, true, null)) {
            return;
        }
        EditorArea area = workbenchManager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        if (area != null) {
            // Unzooming happens before the removal, and only when a current area exists.
            workbenchManager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
            area.removeAllEditors(true);
            if(area.getParentArea()!=null) {
                area.getParentArea().fusionateIfEmpty();
            }
        }
        
        // After the removal and any merge, the workspace's current area is fetched again. If it
        // lists no editors, the editor manager's current editor is set to null so that it no
        // longer reports one.
        if(workbenchManager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().getEditorList().size()==0) {
            workbenchManager.getEditorManager().setCurrentEditor(null);
        }
    }

}

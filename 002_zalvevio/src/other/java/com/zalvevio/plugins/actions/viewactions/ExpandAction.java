/*
 * Provides a menu action, bound to the platform menu key plus M, that toggles the current
 * workspace view between zoomed and unzoomed. init sets no enabled state itself;
 * updateEnabledState runs on every change of the current editor area or the current container. The
 * action is enabled only when the current container is an Editor and the current editor area is
 * either absent or shown in the main frame. An editor area shown in any other frame therefore
 * disables it.
 */
package com.zalvevio.plugins.actions.viewactions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.workspace.WorkspaceEditorAreaListener;
import com.zalvevio.api.free.framework.workspace.WorkspaceView;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Enlarges the current editor to fill the whole main window, or restores it.
 */
public class ExpandAction extends ClcAction {

    private static final long serialVersionUID = 5481652723463509283L;
    public static final String PLUGIN_GROUP = "free";
    private WorkbenchManager workbenchManager;

    @Override
    public boolean appliesTo(Class<?>[] classes) {
        // Always reports the action as applicable, regardless of the classes or the enabled flag,
        // unlike the close and move actions, which return isEnabled.
        return true;
    }

    @Override
    public void init(WorkbenchManager workbenchManager) {
        super.init(workbenchManager);
        this.workbenchManager = workbenchManager;
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_M));
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        StaticActionGroupDefinitions.VIEW_MAXIMIZE_GROUP.addAction(this);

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

    /**
     * A null current area still enables the action. A non-null area must report the main frame by
     * identity, so an area shown in a separate window disables it.
     */
    protected void updateEnabledState() {
        if (workbenchManager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Editor) {
            EditorArea currentArea = workbenchManager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
            // e.g. with an Editor current and an area whose getFrame is the main frame, the action
            // is enabled; the same area reporting another frame gives false.
            setEnabled(currentArea == null || currentArea.getFrame() == workbenchManager.getMainFrame());
        } else {
            setEnabled(false);
        }
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/window");
    }

    @Override
    public String getName() {
        return "Maximize/Restore View";
    }

    @Override
    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return "expand_action";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 75;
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

    protected void execute(ActionEvent event) {
        WorkspaceView view = workbenchManager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView();
        // The toggle reads the view's own zoom state, so repeated invocations alternate between
        // zoom and unZoom.
        if (view.isZoomed()) {
            view.unZoom();
        } else {
            view.zoom();
        }
    }
}

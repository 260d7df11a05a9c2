/*
 * Menu action that toggles the workspace view between zoomed and normal, with mnemonic M and the
 * menu shortcut plus M. Changes to the editor area and to the current container both re-run
 * updateEnabled, which enables the action only for an Editor whose area is missing or belongs to
 * the main frame. Unlike the close actions, appliesTo always answers true instead of following the
 * enabled state.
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

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class ExpandAction extends ClcAction {


    private static final long serialVersionUID = 5481652723463509283L;
	public static final String PLUGIN_GROUP="free";
    private WorkbenchManager manager;

    @Override
    public boolean appliesTo(Class<?>[] types) {
        return true;
    }


    @Override
    public void init(WorkbenchManager manager) {

        super.init(manager);
        this.manager = manager;
        this.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_M);
        this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, MENU_SHORTCUT_KEY_MASK));

        StaticActionGroupDefinitions.VIEW_MAXIMIZE_GROUP.addAction(this);

        // init makes no setEnabled call of its own, so this class first sets the state when one of
        // these listeners fires.
        manager.getWorkspaceManager().addEditorAreaListener(new WorkspaceEditorAreaListener() {

            public void currentEditorAreaChanged(EditorArea oldArea, EditorArea newArea) {
                updateEnabled();
            }
        });
        manager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {
            public void currentContainerChanged(CurrentObjectsContainer oc, CurrentObjectsContainer container) {
                updateEnabled();

            }
        });


    }

    protected void updateEnabled() {

        // If the current container is not an Editor, the action is disabled outright. With an
        // Editor, a missing current area still enables it, and an area whose frame is not the main
        // frame object disables it.
        if (manager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Editor)
        {
            EditorArea editorAreaForEditor = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
            setEnabled(editorAreaForEditor == null || editorAreaForEditor.getFrame() == manager.getMainFrame());
        } else {
            setEnabled(false);
        }
    }

    public ClcIcon createIcon() {

        return new DefaultClcIcon("actions/window");
    }

    public String getName() {
        return "Maximize/Restore View";
    }

    public double getVersion() {

        return 1.00;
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

    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    protected void execute(ActionEvent e) {
        WorkspaceView workspaceView = manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView();
        // Each call flips the state, so repeated invocations alternate between zoomed and
        // unzoomed.
        if (workspaceView.isZoomed()) workspaceView.unZoom(); else workspaceView.zoom();

    }


}

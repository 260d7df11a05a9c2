/*
 * Menu action that closes only the current editor, with mnemonic C and the menu shortcut plus W as
 * accelerator. It starts disabled and is re-evaluated on each current-container change, enabled
 * exactly when the workspace's current container is an Editor. execute removes that editor from
 * the current editor area and lets the parent split merge if the area has become empty; it makes
 * no save call first.
 */
package com.zalvevio.plugins.actions.viewactions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class CloseTabAction extends ClcAction {

    private static final long serialVersionUID = 2588617735009192789L;
    public static final String PLUGIN_GROUP="free";
    private WorkbenchManager manager;

    @Override
    public boolean appliesTo(Class<?>[] types) {
        return this.isEnabled();
    }

    @Override
    public void init(WorkbenchManager manager) {

        super.init(manager);
        this.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_C);
        this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, MENU_SHORTCUT_KEY_MASK));

        this.manager = manager;

        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);
        this.setEnabled(false);

        this.manager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {
            public void currentContainerChanged(CurrentObjectsContainer oc, CurrentObjectsContainer container) {
                updateEnabled();

            }
        });
    }

    public ClcIcon createIcon() {

        return new DefaultClcIcon("actions/close");
    }

    private void updateEnabled() {
        this.setEnabled(getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer() instanceof Editor);

    }

    public String getName() {
        return "Close Tab";
    }

    public double getVersion() {

        return 1.00;
    }

    @Override
    public String getClassKey() {

        return "closeview_action";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 10;
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }

    protected void execute(ActionEvent e) {

        EditorArea curArea = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();

        // The two null checks make execute do nothing when there is no current area or the area
        // shows no current editor.
        if (curArea != null) {
            Editor currentEditor = curArea.getCurrentEditor();
            if (currentEditor != null) {
                Collection<Editor> editorList = curArea.getEditorList();
                // When the area holds exactly one editor, closing it empties the area, so the
                // workspace view is unzoomed first; with two or more editors the zoom is left as
                // it is. A null list skips the unzoom.
                if (editorList != null && editorList.size() == 1) {
                    manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
                }
                curArea.removeEditor(currentEditor, true);
                // A top-level area has no parent and stays in place even when empty; a nested area
                // asks its parent to merge the split away if it has become empty.
                if (curArea.getParentArea() != null) {
                    curArea.getParentArea().fusionateIfEmpty();
                }
            }
        }
    }



}

/*
 * Provides a menu action, bound to the platform menu key plus W, that removes the current editor
 * from the current editor area. It starts disabled and is re-evaluated each time the current
 * container changes. It is enabled only while that container is an Editor. execute returns quietly
 * when there is no current area or editor. It unzooms when the editor is the last one in its area,
 * removes that editor, and asks the parent area to merge if the parent is now empty.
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

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Closes the current editor.
 */
public class CloseTabAction extends ClcAction {

    private static final long serialVersionUID = 2588617735009192789L;
    public static final String PLUGIN_GROUP = "free";
    private WorkbenchManager workbenchManager;

    @Override
    public boolean appliesTo(Class<?>[] classes) {
        return isEnabled();
    }

    @Override
    public void init(WorkbenchManager workbenchManager) {
        super.init(workbenchManager);
        // C is the menu mnemonic, while the accelerator below uses W with the platform
        // menu-shortcut mask, e.g. Ctrl+W or Cmd+W.
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.workbenchManager = workbenchManager;
        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);
        // Stays disabled until the current-container listener first reports an Editor; appliesTo
        // returns this same flag.
        setEnabled(false);

        workbenchManager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {
            @Override
            public void currentContainerChanged(CurrentObjectsContainer oldContainer, CurrentObjectsContainer newContainer) {
                updateEnabledState();
            }
        });
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/close");
    }

    private void updateEnabledState() {
        // Enabled exactly when the workspace's current container is an Editor; instanceof also
        // gives false when that container is null.
        setEnabled(getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer() instanceof Editor);
    }

    @Override
    public String getName() {
        return "Close Tab";
    }

    @Override
    public double getVersion() {
        return 1;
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

    @Override
    public boolean isInMenu() {
        return true;
    }

    // Code to execute a menu option.
    protected void execute(ActionEvent event) {
        EditorArea area = workbenchManager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        // Both null checks make the action do nothing instead of failing when no area or no
        // current editor exists.
        if (area == null) {
            return;
        }
        Editor editor = area.getCurrentEditor();
        if (editor == null) {
            return;
        }
        Collection editorList = area.getEditorList();
        // With exactly one editor in the list, removing it empties the area, so the view is
        // unzoomed first. A null list, or a list with several editors, leaves the zoom as it is.
        if (editorList != null && editorList.size() == 1) {
            workbenchManager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
        }

        // Only the current editor is removed; any other editors in the same area stay open.
        area.removeEditor(editor, true);

        // Fusionate the parent area if it is empty
        if (area.getParentArea() != null) {
            area.getParentArea().fusionateIfEmpty();
        }
    }
}

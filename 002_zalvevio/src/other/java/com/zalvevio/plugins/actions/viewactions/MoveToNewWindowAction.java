/*
 * Provides a menu action, bound to the platform menu key plus Shift and M, that moves the current
 * editor into a separate window using the workspace's detachEditor. Listeners for current-editor,
 * current-editor-area and current-container changes all re-run the same check. That check requires
 * an Editor as the current container and a current area that has a current editor. execute takes
 * the editor from the editor manager, unzooms only when that editor is alone in an area of the
 * main frame, and then detaches it.
 */
package com.zalvevio.plugins.actions.viewactions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.editors.framework.EditorListenerAdapter;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.workspace.WorkspaceEditorAreaListener;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Move the current editor to a new workbench window.
 */
public class MoveToNewWindowAction extends ClcAction {

    private static final long serialVersionUID = 9101022762355750606L;
    private WorkbenchManager workbenchManager;
    public static final String PLUGIN_GROUP = "free";

    @Override
    public boolean appliesTo(Class<?>[] classes) {
        return isEnabled();
    }

    @Override
    public void init(WorkbenchManager workbenchManager) {
        super.init(workbenchManager);
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_N));
        // Adding Shift to the menu-key mask makes this chord differ from ExpandAction's plain menu
        // key plus M.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.SHIFT_MASK));
        this.workbenchManager = workbenchManager;
        StaticActionGroupDefinitions.VIEW_SPLIT_GROUP.addAction(this);
        // Stays disabled until one of the three listeners below finds a current editor; appliesTo
        // returns this same flag.
        setEnabled(false);

        // Current-editor changes are also watched, since the current area can stay the same while
        // its current editor changes.
        workbenchManager.getEditorManager().addEditorListener(new EditorListenerAdapter() {
            @Override
            public void currentEditor(Editor editor) {
                updateEnabledState();
            }
        });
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
        if (workbenchManager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Editor) {
            EditorArea currentArea = workbenchManager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
            // A null current area, or an area without a current editor, disables the action even
            // while an Editor is the current container.
            setEnabled(currentArea != null && currentArea.getCurrentEditor() != null);
        } else {
            setEnabled(false);
        }
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/move_to_new_window");
    }

    @Override
    public String getName() {
        return "Move to New Window";
    }

    @Override
    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return "movetonewwindow_action";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 70;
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
        // The editor comes from the editor manager rather than from the current area; a null
        // editor makes the action do nothing.
        Editor editor = workbenchManager.getEditorManager().getCurrentEditor();
        if (editor != null) {
            EditorArea area = workbenchManager.getWorkspaceManager().getCurrentWorkspace().getEditorAreaForEditor(editor);
            // Unzooms only when the editor sits in the main frame and is the only editor in its
            // area, because detaching it then leaves that area empty. Editors in another frame, or
            // sharing an area with others, keep the zoom.
            if (area.getFrame() == workbenchManager.getMainFrame() && area.getEditorList().size() == 1) {
                workbenchManager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
            }
            // Detaching happens after the optional unzoom, so the view is already restored when
            // the editor moves.
            workbenchManager.getWorkspaceManager().getCurrentWorkspace().detachEditor(editor);
        }
    }
}

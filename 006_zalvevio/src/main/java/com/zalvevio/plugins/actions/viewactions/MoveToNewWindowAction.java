/*
 * Provides a menu action that moves the current editor out of its editor area into a separate
 * window. init registers the action in the view split group with a shortcut and starts it
 * disabled. It then adds three listeners, for the current editor, the current editor area and the
 * current container, and each of them calls updateEnabled. updateEnabled enables the action only
 * when the current objects container is an Editor and the current editor area has a current
 * editor. execute takes the editor manager's current editor, unzooms the workspace view in one
 * case, and then asks the workspace to detach the editor.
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

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * This class handles the moving of a detachable editor to a new window.
 */
public class MoveToNewWindowAction extends ClcAction {

    private static final long serialVersionUID = 9101022762355750606L;
    /**
     * Workbench stored by init; updateEnabled and execute reach every manager through it, so both
     * depend on init having run first.
     */
    private WorkbenchManager manager;
    public static final String PLUGIN_GROUP = "free";

    /**
     * The lookup classes are ignored; applicability just mirrors the enabled flag that
     * updateEnabled keeps up to date.
     */
    @Override
    public boolean appliesTo(Class<?>[] lookupClasses) {
        return isEnabled();
    }
    
    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);

        this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_N);
        // The accelerator combines the menu shortcut mask with Shift on the M key, while the
        // mnemonic set above is N.
        this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, 
                ClcAction.MENU_SHORTCUT_KEY_MASK + InputEvent.SHIFT_DOWN_MASK));
        this.manager = manager;
        StaticActionGroupDefinitions.VIEW_SPLIT_GROUP.addAction(this);
        // Starts disabled; only a later listener callback can switch it on.
        setEnabled(false);
        // Each of the three listeners only re-runs updateEnabled, so a change of current editor,
        // editor area or container re-evaluates the same condition.
        manager.getEditorManager().addEditorListener(new EditorListenerAdapter() {
            @Override
            public void currentEditor(Editor currentEditor) {
                updateEnabled();
            }
        });
        
        manager.getWorkspaceManager().addEditorAreaListener(
            new WorkspaceEditorAreaListener() {
                public void currentEditorAreaChanged(
                        EditorArea oldCurrentEditorArea,
                        EditorArea newCurrentEditorArea) {
                    updateEnabled();
                }
                
            });
        
        manager.getWorkspaceManager().addCurrentContainerListener(
        new CurrentContainerListener() {

            public void currentContainerChanged(
                    CurrentObjectsContainer oldContainer,
                    CurrentObjectsContainer newContainer) {
                updateEnabled();
            }
        });
    }

    private void updateEnabled() {
        // The container check comes first: if the current container is not an Editor, the action
        // is disabled whatever the editor areas hold.
        if(manager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Editor) {
            EditorArea curArea = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
            // Both must exist. A null current area, or an area with no current editor, gives
            // false.
            setEnabled(curArea != null && 
                    curArea.getCurrentEditor() != null);

        } else {
            setEnabled(false);
        }
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/move_to_new_window");
    }

    public String getName() {
        return "Move to New Window";
    }
    public double getVersion() {
        return 1.0;
    }
    public String getClassKey() {
        return "movetonewwindow_action";
    }

    /**
     * The horizontal and vertical split actions return 50 and 60, so this value is above both.
     */
    public int getPreferredMenuLocation() {
        return 70;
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
        // This works from the editor manager's current editor, not from the current area, and does
        // nothing when that editor is null.
        Editor currentEditor = manager.getEditorManager().getCurrentEditor();
        if(currentEditor != null) {
            EditorArea editorArea = manager.getWorkspaceManager().getCurrentWorkspace().getEditorAreaForEditor(currentEditor);
            // The view is unzoomed only when the editor is the sole editor of an area in the main
            // frame. For example, an area with two editors, or an area in another frame, goes
            // straight to detachEditor.
            if(editorArea.getFrame() == manager.getMainFrame() &&
                editorArea.getEditorList().size() == 1) {
                manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
            }
            manager.getWorkspaceManager().getCurrentWorkspace().detachEditor(currentEditor);
        }
    }
}

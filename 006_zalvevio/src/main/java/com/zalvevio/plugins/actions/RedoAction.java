/*
 * Redoes the last undone edit on the current editor's object through that object's UndoManager.
 * Its enabled state and menu label follow the UndoManager. refreshUndoRedo recomputes them
 * whenever the current container changes, and again after each execute by way of the action
 * manager.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcCannotRedoException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.UndoManager;

/**
 * An action which redoes the last undone operation on the object of the
 * current editor.
 *
 */
public class RedoAction extends ClcAction {

    /******************************************* General *******************************************/
    public static final String PLUGIN_GROUP = "free";
    public static final String CLASS_KEY = "redoaction";

    private static final long serialVersionUID = 1191912762776524732L;

    /**
     * The action counts as applicable exactly when it is enabled, whatever the selected types are.
     */
    @Override
    public boolean appliesTo(Class<?>[] types) {
        return isEnabled();
    }

    /**
     * This method can be overridden my sub-classes in order to do custom
     * initialization.
     *
     * @param manager <code>WorkbenchManager</code> providing the object for the action
     */
    @Override
    public void init(final WorkbenchManager manager) {
        super.init(manager);
        // When the current container changes, the enabled state and label are recomputed, so the
        // action tracks whichever editor is now current.
        manager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {
            public void currentContainerChanged(CurrentObjectsContainer oldContainer, CurrentObjectsContainer newContainer) {
                refreshUndoRedo();
            }
        });
        putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_R));
        // MENU_SHORTCUT_KEY_MASK picks the platform's menu shortcut modifier for Y.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Y, MENU_SHORTCUT_KEY_MASK));
        // Starts disabled until a refresh finds an object that can redo.
        setEnabled(false);
        StaticActionGroupDefinitions.EDIT_UNDO_REDO_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/redo");
    }

    /**
     * Disables the action when there is no current editor or the editor has no object. Otherwise
     * it takes its label from the UndoManager's redo presentation name and is enabled only when
     * canRedo is true.
     */
    public void refreshUndoRedo() {
        Editor currEditor = manager.getEditorManager().getCurrentEditor();
        if (currEditor == null) {
            setEnabled(false);
            return;
        } else {
            ClcObject obj = currEditor.getObject();
            if (obj == null) {
                setEnabled(false);
                return;
            } else {
                UndoManager undoManager = obj.getUndoManager();
                putValue(NAME,undoManager.getRedoPresentationName());
                boolean canRedo = undoManager.canRedo();
                setEnabled(canRedo);
            }
        }

    }

    @Override
    public String getName() {
        return "Redo";
    }

    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }
    /*************************************** Actual execute action ***************************************/

    protected void execute(ActionEvent e) {

        Editor currEditor = manager.getEditorManager().getCurrentEditor();

        // Redo runs only when the editor edits exactly one object. With zero or several objects
        // the action does nothing except the refresh below.
        if (currEditor != null && currEditor.getEditingObjects(false).length == 1) {
            ClcObject obj = currEditor.getEditingObjects(false)[0];

            try {
                UndoManager undoManager = obj.getUndoManager();
                undoManager.redo();
            } catch (ClcCannotRedoException ex) {
                ClcMessages.showWarning(manager.getCurrentMainFrame(), ex.getMessage(), "Redo Not Allowed");
            } catch (CannotRedoException e1) {
                ClcMessages.showError(manager.getCurrentMainFrame(), "Cannot Redo", e1.getMessage());
            }
        }

        // Runs whether or not the redo succeeded, so that the undo and redo actions reflect the
        // new history.
        manager.getActionManager().refreshUndoRedo();


    }

    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

    public boolean isInToolBar() {
        return true;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

}

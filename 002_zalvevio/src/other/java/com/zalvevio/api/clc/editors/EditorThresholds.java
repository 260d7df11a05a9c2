package com.zalvevio.api.clc.editors;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;

/**
 * Shared thresholds (set in one place)
 */
public final class EditorThresholds {

    public static final int TOO_MANY_EDITORS = 20;
    public static final int TOO_MANY_CHILDREN_HIGH = 100000;
    public static final int TOO_MANY_CHILDREN = 1000;
    public static final int TOO_LONG_STRING = 5242880;

    /**
     * Avoid instances
     */
    private EditorThresholds() {
    }

    /**
     * Client code should invoke this when the edited ClcObject
     * is about to be subjected to a non-undoable operation.
     * <br>The method checks for undo/redo information and asks the
     * user for confirmation. The user is told if undo information
     * will be lost.
     * <br>The method must be called in the edt.
     * <br>If the user confirms, all edits of the undo manager of the
     * edited object are discarded. The actual operation must be performed afterwards.
     * @param operationDescription a description of the action to be carried out
     *        by the client code, e.g. "Changing the sequence letters." of
     *        "Altering alignment gaps.".
     * @param parent the parent component of the confirmation dialog
     * @return true if the user has confirmed the action.
     *         This method returns false if the user hasn't confirmed the action.
     */
    public static boolean proceedWithNonUndoableOperation(Component parent, String operationDescription, ClcObject edited) {
        // Either pending undo or pending redo counts, because both are lost when the history is
        // discarded. The warning sentence is added only in that case.
        boolean canUndo = edited.getUndoManager().canUndo() || edited.getUndoManager().canRedo();
        int options = 1;
        String alsoBefore = canUndo ? (" If you proceed, current undo information will be lost.") : "";
        String text = operationDescription + " cannot be undone." + alsoBefore + "\n\n" + "Click OK to proceed.";
        int allowed = ClcMessages.showConfirm(parent, text, "Operation cannot be undone", options);
        // Only a return value of 1 counts as confirmation. Any other result returns false and
        // leaves the undo history untouched.
        boolean proceed = allowed == 1;
        if (proceed) {
            // The history is cleared here, before the operation runs. The caller must perform the
            // operation only after this returns true.
            edited.getUndoManager().discardAllEdits();
        }
        return proceed;
    }

    /**
     * Client code should invoke this when ClcObjects
     * are about to be subjected to a non-undoable operation.
     * <br>The method checks for undo/redo information and asks the
     * user for confirmation. The user is told if undo information
     * will be lost.
     * <br>The method must be called in the edt.
     *
     * @param operationDescription a description of the action to be carried out
     *        by the client code, e.g. "Changing the sequence letters." of
     *        "Altering alignment gaps.".
     * @param parent the parent component of the confirmation dialog
     * @param edited1 An object involved in the proposed edit operation.
     *        For example this could be the edited sequence.
     * @param addUndoCheck1 Set this to true for the undo/redo information of
     *        edited1 is to be taken into account.
     * @param edited2 An object involved in the proposed edit operation.
     * @param addUndoCheck2 Set this to true for the undo/redo information of
     *        edited2 is to be taken into account.
     * @return true if the user has confirmed the action.
     *         This method returns false if the user hasn't confirmed the action.
     */
    public static boolean proceedWithNonUndoableOperation(Component parent,
            String operationDescription,
            ClcObject edited1, boolean addUndoCheck1,
            ClcObject edited2, boolean addUndoCheck2) {

        // An object's undo state is read only when its flag is set. Short-circuiting means an
        // unflagged object is never dereferenced here or below.
        boolean canUndo = (addUndoCheck1 && (edited1.getUndoManager().canUndo()
                 || edited1.getUndoManager().canRedo()))
                || (addUndoCheck2 && (edited2.getUndoManager().canUndo() || edited2.getUndoManager().canRedo()));
        int options = 1;
        String alsoBefore = canUndo ? " If you proceed, current undo information will be lost." : "";
        String text = operationDescription + " cannot be undone." + alsoBefore + "\n\n" + "Click OK to proceed.";
        int allowed = ClcMessages.showConfirm(parent, text, "Operation cannot be undone", options);
        boolean proceed = allowed == 1;
        if (proceed) {
            // Only flagged objects lose their history. An unflagged object keeps its edits even
            // though the user confirmed.
            if (addUndoCheck1) {
                edited1.getUndoManager().discardAllEdits();
            }
            if (addUndoCheck2) {
                edited2.getUndoManager().discardAllEdits();
            }
        }
        return proceed;
    }
    /**
     * Static state, so one busy dialog is shared by the whole application. There is no
     * synchronization, so it must only be touched on the event dispatch thread.
     */
    private static BusyDialog busyDialog = null;
    private static int nestingCount = 0;

    /**
     * Invoke this method when a long-running operation is about to start.
     * The call must be in the edt.
     * <br>A busy dialog is shown while the long-running operation is performed,
     * i.e. until
     * {@link #endLongRunningOperationInEdt(com.zalvevio.api.free.workbench.WorkbenchManager, java.lang.Object) }
     * is invoked.
     * <br>Several calls to this method can be nested, i.e. calls to
     * {@link #endLongRunningOperationInEdt(com.zalvevio.api.free.workbench.WorkbenchManager, java.lang.Object) }
     * must be done in a corresponding transposed order.
     * @param manager used by the method to find the current main frame
     *        (which is the parent of the busy dialog).
     * @param parentEditor the editor currently showing the edited view,
     *        not used in the current implementation
     */
    public final static void startLongRunningOperationInEdt(WorkbenchManager manager, Object parentEditor) {
        // The count is raised before the early return, so nested starts that reuse the open dialog
        // are still counted. Each one needs a matching end.
        nestingCount++;
        if (busyDialog != null) {
            return;
        }


        busyDialog = new BusyDialog(manager.getCurrentMainFrame(), "Updating view...", false);
        busyDialog.setAlwaysOnTop(true);
        busyDialog.setVisible(true);
        Container pane = busyDialog.getContentPane();
        // Painting happens synchronously because the long operation will hold the event dispatch
        // thread. A queued repaint would not run until it finishes. If the content pane is not a
        // JComponent, its first child is painted instead. With no usable child, the dialog is
        // shown unpainted.
        if (pane instanceof JComponent) {
            paintImmediately((JComponent) pane);
            return;
        }
        if (pane.getComponentCount() <= 0) {
            return;
        }
        if (pane.getComponent(0) instanceof JComponent) {
            paintImmediately((JComponent) pane.getComponent(0));
            return;
        }
    }

    private static void paintImmediately(JComponent jComponent) {
        jComponent.paintImmediately(jComponent.getBounds());
    }

    /**
     * Invoke this method when a long-running operation ends
     * to restore appearance.
     * <br>The call must be in the edt.
     * @param manager WorkbechManager is not used in the current implementation.
     * @param parentEditor the editor currently showing the edited view,
     *        not used in the current implementation
     */
    public final static void endLongRunningOperationInEdt(WorkbenchManager manager, Object parentEditor) {
        // An end without a matching start throws, so the count never goes negative.
        if (nestingCount == 0) {
            throw new IllegalStateException("Long-running operations are improperly nested");
        }
        nestingCount--;
        // Only the outermost end hides and releases the dialog. Inner ends just unwind the count.
        if (nestingCount != 0) {
            return;
        }

        busyDialog.setVisible(false);
        busyDialog = null;
    }
}

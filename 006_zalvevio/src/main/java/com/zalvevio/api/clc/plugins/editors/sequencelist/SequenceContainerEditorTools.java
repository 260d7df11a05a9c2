/*
 * Supplies the user-facing texts for refusing a sequence removal, and shows the all-sequences
 * refusal as an information dialog over the workbench's current main frame.
 */
package com.zalvevio.api.clc.plugins.editors.sequencelist;

import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.JFrame;

/** The tools for sequence container editing.
 *
 */
public class SequenceContainerEditorTools {
    public static String getCannotRemoveLastSequenceMessage() {
        return "Cannot remove the last sequence";
    }

    public static String getCannotRemoveAllSequencesMessage() {
        return "Cannot remove all sequences";
    }

    /**
     * Only informs the user; the caller must still stop the removal itself, as deleteSequences
     * does by returning right after this call.
     */
    public static void showCannotRemoveAllSequencesMessage(WorkbenchManager manager) {
        JFrame frame = manager.getCurrentMainFrame();
        ClcMessages.showInformation(frame, getCannotRemoveAllSequencesMessage(), "Cannot delete");
    }
}

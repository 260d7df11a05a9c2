/*
 * Opens a copy of the current sequence in a new view split below the current editor. execute
 * copies the sequence with createObject and records a history entry on the copy inside a no-undo
 * block. It then splits the current editor area to show the copy. After that it copies the source
 * editor's state onto the new editor if that editor is a SequenceTypeEditor. Subclasses supply the
 * name, menu placement and enablement.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public abstract class AbstractCopySequenceInNewViewAction extends AbstractSequenceTypeNameAction {

    private static final long serialVersionUID = 8618283330711771802L;

    protected void execute(ActionEvent event) {
        Sequence newSequence = (Sequence)sequence.createObject();
        // Since we are not modifying any of the selected sequence, we block changes in the undo manager
        newSequence.startNoUndoBlock();
        HistoryEntry entry = new HistoryEntry("Extracted the sequence", manager);
        // Sequences carrying the "assembly_reverse" annotation get an extra parameter line noting
        // they are reverse complemented.
        if (sequence.hasAnnotation("assembly_reverse")) {
            entry.addParameterEntry("Read is reverse complement");
        }
        // The history links back to the object open in the source editor.
        entry.addReferredObject(editor.getObject());
        newSequence.addHistory(entry);
        newSequence.endNoUndoBlock();

        EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        // With no current editor area the copy is still built but never shown.
        if (ea != null) {
            final Editor e = ea.doBottomSplit(new ClcObject[]{newSequence});
            // The state copy is queued on the Swing event thread, so it runs after the split call
            // has returned rather than inside it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (e instanceof SequenceTypeEditor) {
                        ((SequenceTypeEditor)e).setState(editor.getState());
                    }
                }
            });
        }
    }
}

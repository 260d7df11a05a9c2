/*
 * Copies the editor's sequence, records the extraction in the copy's history, and opens the copy
 * in a new view split below the current editor with the editor's state carried over. The sequence,
 * editor and manager it uses come from the inherited action fields.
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

public abstract class AbstractCopySequenceInNewViewAction extends AbstractSequenceTypeNameAction
{

  private static final long serialVersionUID = 8618283330711771802L;

  protected void execute(ActionEvent event)
  {

    // A copy of the sequence
    Sequence extractedSequence = (Sequence) sequence.createObject();

    // The history entry is added between startNoUndoBlock and endNoUndoBlock, and these two calls
    // must stay paired.
    extractedSequence.startNoUndoBlock();

    // Record the extraction in the history of the copy
    HistoryEntry entry = new HistoryEntry("Extracted the sequence", manager);
    {
      // A sequence carrying the assembly_reverse annotation gets an extra parameter saying that it
      // is a reverse complement.
      if (sequence.hasAnnotation("assembly_reverse"))
      {
        entry.addParameterEntry("Read is reverse complement");
      }
    }
    entry.addReferredObject(editor.getObject());

    extractedSequence.addHistory(entry);

    extractedSequence.endNoUndoBlock();

    EditorArea area = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
    // If there is no current editor area, nothing is opened, although the copy has already been
    // built.
    if (area != null)
    {
      final Editor newEditor = area.doBottomSplit(new ClcObject[] {extractedSequence});
      // The state is applied on a later turn of the event queue, and only if the new editor is a
      // sequence editor.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          if (newEditor instanceof SequenceTypeEditor)
          {
            ((SequenceTypeEditor) newEditor).setState(editor.getState());
          }
        }
      });
    }

  }

}

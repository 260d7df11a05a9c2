/*
 * Copies every sequence from the objects picked in the add-sequences wizard into a target sequence
 * list. It is the Runnable that SequenceSelectionModel.startAdding passes to
 * BusyWindow.showBusyMessage. It reads the selection and the workbench manager through
 * selectionModel.action. When useUndo is true, each sequence goes through addSequence inside one
 * undo block, and their names are recorded in the history. Otherwise sequences are appended
 * straight to the list's IoList view inside a no-undo block, and a single permuted event is fired
 * at the end. Both paths stop child histories for the whole batch and add exactly one history
 * entry.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListPermutedEvent;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Background task for adding sequences
 */
class SequenceAddTask implements Runnable {

    /**
     * Set by SequenceSelectionModel.finish. It is false only when the counted sequences exceed
     * EditorThresholds.TOO_MANY_CHILDREN and the user confirmed going on without undo.
     */
    final boolean useUndo;

    final SequenceList seqlist;

    /**
     * Total from SequenceSelectionModel.countObjects, computed before the task runs. Only the
     * no-undo history text uses it.
     */
    final int sizeOfOperation;

    /**
     * Gives access to the selected objects through action.wizardModel, and to the manager that
     * owns the history entry.
     */
    final SequenceSelectionModel selectionModel;

    SequenceAddTask(SequenceSelectionModel selectionModel, boolean useUndo, SequenceList seqlist, int sizeOfOperation) {
        this.selectionModel = selectionModel;
        this.useUndo = useUndo;
        this.seqlist = seqlist;
        this.sizeOfOperation = sizeOfOperation;
    }

    public void run() {
        SequenceFactory sq = FactoryManager.getInstance().getSequenceFactory();
        if(useUndo) {
            seqlist.startNoChildHistoriesBlock();
            // Every addSequence call below falls inside this block, so the whole batch forms the
            // single undoable edit named "add sequence".
            seqlist.startUndoAndEventBlock("add sequence");
            ClcObject[] objs = selectionModel.action.wizardModel.getSelectedObjects();
            List<String> names = new ArrayList<String>();
            for(int i = 0; i < objs.length; ++i) {
                ClcObject obj = objs[i];
                // Selected objects that are not BasicSequenceAccessible are skipped without
                // notice.
                if(obj instanceof BasicSequenceAccessible) {
                    // SequenceType.ALL walks every sequence an object holds, so a selected list
                    // contributes each of its members, not just one item.
                    for(Iterator<BasicSequence> it = ((BasicSequenceAccessible)obj).getBasicSequenceAccessor()
                            .getBasicSequenceIterator(SequenceType.ALL); it.hasNext();) {
                        BasicSequence seq = it.next();
                        names.add(seq.getName());
                        seqlist.addSequence(sq.createSequence(seq));
                    }
                }
            }
            HistoryEntry entry = new HistoryEntry("Sequence added", selectionModel.action.manager);
            // Only this path records sequence names; the no-undo path records just a count.
            entry.addParameterEntry("Sequence names", StringTools.asString(names, 5, 10));
            entry.addReferredObjects(selectionModel.action.wizardModel.getSelectedObjects());
            seqlist.addHistory(entry);
            seqlist.endUndoAndEventBlock();
            seqlist.endNoChildHistoriesBlock();
        }
        else {
            seqlist.startNoChildHistoriesBlock();
            seqlist.startNoUndoBlock();
            // Adding through the IoList view bypasses addSequence, so no per-sequence undo edits
            // or events are produced; the event at the end stands in for them.
            IoList<BasicSequence> lst = seqlist.asIoListofBasicSequences();
            ClcObject[] objs = selectionModel.action.wizardModel.getSelectedObjects();
            for(int i = 0; i < objs.length; ++i) {
                ClcObject obj = objs[i];
                if(obj instanceof BasicSequenceAccessible) {
                    for(Iterator<BasicSequence> it = ((BasicSequenceAccessible)obj).getBasicSequenceAccessor()
                            .getBasicSequenceIterator(SequenceType.ALL); it.hasNext();) {
                        BasicSequence bseq = it.next();
                        lst.add(sq.createBasicSequence(bseq));
                    }
                }
            }
            // The count comes from sizeOfOperation, not from what the loop added. For example, a
            // 2000-sequence list plus one extra sequence gives "2001 sequences added".
            HistoryEntry entry = new HistoryEntry(sizeOfOperation + " sequences added", selectionModel.action.manager);
            entry.addReferredObjects(objs);
            seqlist.addHistory(entry);
            // One SequenceListPermutedEvent is fired for the whole bulk insert, while the no-undo
            // block is still open.
            seqlist.fireEvent(new SequenceListPermutedEvent(seqlist));
            seqlist.endNoUndoBlock();
            seqlist.endNoChildHistoriesBlock();
        }
    }
}

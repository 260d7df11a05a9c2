/*
 * Creates a new sequence list from chosen rows of an existing one and opens it in a bottom split.
 * execute checks whether the selection keeps paired reads intact and asks for confirmation before
 * dropping pairing. It then copies each selected sequence through a buffered writer into an empty
 * list of the same kind. It records the chosen indices in a history entry and clears the new
 * list's undo history. isValidPairedReadsSelection supplies the pairing decision, and it reads the
 * same selected array.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.event.ActionEvent;
import java.text.NumberFormat;

public final class CreateSequenceListAction extends DefaultClcAction
{

    private static final long serialVersionUID = 8411299444563740731L;
    private SequenceList source;
    private NumberFormat nf = NumberFormat.getIntegerInstance();
    /**
     * Row indices into source. The copy loop and the history text both read this array in its
     * given order.
     */
    private int[] selected;
    public static final int PREFERRED_MENU_LOCATION = 1;

    /**
     * 
     * @param source A SequenceList from which a subset is to be created.
     * @param select The rows to be included in the new list.
     */
    public CreateSequenceListAction(SequenceList source, int[] select)
    {
        this.source = source;
        selected = select;
    }

    @Override
    public int getPreferredMenuLocation()
    {
        return PREFERRED_MENU_LOCATION;
    }

    @Override
    protected void execute(ActionEvent e) throws Exception
    {
        if (selected.length == 0)
        {
            return;
        }

        // True only for a paired source whose selection breaks the even/odd pairing. In that case
        // pairing is removed from the new list.
        boolean becomesUnpaired = PairedSequenceListTools.isPairedSequenceList(source) &&
                !isValidPairedReadsSelection();

        // A single selected row never prompts, even when it loses pairing. Any answer other than 1
        // cancels before anything is created.
        if (selected.length > 1 && becomesUnpaired)
        {
            int respons = ClcMessages.showConfirm(getManager().getMainFrame(), "Sequences in the new list will not be paired.", getName(),
                    1);
            if (respons != 1)
            {
                return;
            }
        }

        SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
        IoList<BasicSequence> ioList = source.asIoListofBasicSequences();
        SequenceList sequenceList = source.createEmptyObject();
        IoList<BasicSequence> clone = sequenceList.asIoListofBasicSequences();
        IoListBuffer<BasicSequence> buffer = new IoListBuffer<BasicSequence>(clone);
        // lastIndex starts equal to selected[0], so the first pass always calls moveTo. Later
        // passes move only when an index is not one past the previous one. For {4, 5, 9}, the loop
        // moves to 4, reads 5 with next, then moves to 9.
        int lastIndex = selected[0];
        MovableObjectIterator<BasicSequence> iterator = ioList.movableIterator(lastIndex);
        for (int i = 0; i < selected.length; i++)
        {
            if ((lastIndex + 1) != selected[i])
            {
                iterator.moveTo(selected[i]);
            }
            BasicSequence bs = iterator.next();
            // Each sequence is duplicated through the factory. Sequence copies are attached to the
            // new list as their container.
            BasicSequence seqClone = sequenceFactory.createBasicSequence(bs);
            if (seqClone instanceof Sequence)
            {
                ((Sequence) seqClone).setContainerObject(sequenceList);
            }
            buffer.add(seqClone);
            lastIndex = selected[i];
        }
        // Buffered additions reach the new list only after this flush.
        buffer.flush();

        // Pairing removal, renaming and history are done inside a no-undo block. The edits are
        // then discarded, so the new list starts with an empty undo history.
        sequenceList.startNoUndoBlock();
        if (becomesUnpaired)
        {
            PairedSequenceListTools.removePairedSequenceList(sequenceList);
        }
        sequenceList.setName(source.getName() + " subset");

        HistoryEntry entry = new HistoryEntry("Created new sequence list from existing list", getManager());
        StringBuilder sb = new StringBuilder();
        // Up to 30 indices are listed in full; beyond that, only the first 20 are shown. For 45
        // rows, 20 indices are listed followed by "... (25 more)".
        int sequenceIndexCount = selected.length <= 30 ? selected.length : 20;
        for (int i = 0; i < sequenceIndexCount; i++)
        {
            if (i > 0)
            {
                sb.append("; ");
            }
            sb.append(nf.format(selected[i]));
        }
        if (sequenceIndexCount < selected.length)
        {
            sb.append("; ... (" + nf.format(selected.length - sequenceIndexCount) + " more)");
        }
        entry.addParameterEntry("Sequence indices", sb.toString());
        entry.addReferredObject(source);
        sequenceList.addHistory(entry);

        sequenceList.endNoUndoBlock();
        sequenceList.getUndoManager().discardAllEdits();

        EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        // With no current editor area, the list is built but not shown.
        if (ea != null)
        {
            ea.doBottomSplit(new ClcObject[] { sequenceList });
        }
    }

    /**
     * Paired reads can be included if:
     * 1. Even number of selected rows.
     * 2. Read number 1 is on an even position (which means that read number 2 will be on an odd position)
     * and Read number 2 is on an odd position which is one above the number 1.
     * 
     * @return true if the case mentioned above is true.
     */
    private boolean isValidPairedReadsSelection()
    {
        if (PairedSequenceListTools.isPairedSequenceList(source))
        {
            if (selected.length % 2 == 1) return false; // not even number
            for (int i = 0; i < selected.length; i += 2)
            {
                // Steps through the rows two at a time. For {2, 3, 6, 7} every pair passes. For
                // {3, 4} the first index is odd, so the check fails. The even-length check above
                // guarantees that i + 1 is in range.
                if ((selected[i] & 1) == 1 || selected[i] + 1 != selected[i + 1]) return false; // not pairs
            }
            return true;
        }
        return false;
    }

    public String getName()
    {
        return "Create New Sequence List";
    }

    public String getClassKey()
    {
        return "CreateNewSequenceListAction";
    }

}

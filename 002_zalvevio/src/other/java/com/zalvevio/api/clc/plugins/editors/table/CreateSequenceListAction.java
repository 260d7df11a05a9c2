/*
 * Copies the sequences at the given indices of a sequence list into a new empty list of the same
 * kind and opens it in a bottom split. Sequences are read through a movable iterator that
 * repositions only when the indices are not consecutive. They are written through a buffer that is
 * flushed before the list is renamed and validated. Paired status is kept only if every jump lands
 * on an even index at an even loop position and the new list still validates as paired. The chosen
 * indices are recorded in its history.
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

import java.awt.event.ActionEvent;
import java.text.NumberFormat;

public final class CreateSequenceListAction extends DefaultClcAction
{
    private static final long serialVersionUID = 8411299444563740731L;
    private SequenceList source;
    /**
     * Integer format in the default locale, used for the indices shown in the history text.
     */
    private NumberFormat nf = NumberFormat.getIntegerInstance();
    private int[] selected;

    public CreateSequenceListAction(SequenceList source, int[] selected)
    {
        super();
        this.source = source;
        this.selected = selected;
    }

    protected void execute(ActionEvent e) throws Exception
    {
        // An empty selection does nothing; a null array would throw here.
        if (selected.length == 0)
            return;

        SequenceFactory fact = com.zalvevio.api.base.session.FactoryManager.getInstance().getSequenceFactory();

        IoList slIl = source.asIoListofBasicSequences();
        SequenceList newSl = source.createEmptyObject();
        IoList nsIl = newSl.asIoListofBasicSequences();

        IoListBuffer slt = new IoListBuffer(nsIl);

        // last starts at selected[0], so on the first pass last + 1 differs from selected[0] and
        // the iterator moves there, which also runs the pairing check for k = 0.
        int last = selected[0];

        boolean isPairedSequenceList = PairedSequenceListTools.isPairedSequenceList(source);

        MovableObjectIterator<BasicSequence> i = slIl.movableIterator(last);

        for (int k = 0; k < selected.length; k++)
        {
            // Consecutive indices reuse the iterator's position, since the next call after reading
            // index last yields last + 1. Example: {0, 1, 3} moves to 0 and reads 1 in sequence,
            // then jumps at k = 2 to the odd index 3, which clears the paired flag.
            if (last + 1 != selected[k])
            {
                i.moveTo(selected[k]);

                // if an even index and an even selected value
                isPairedSequenceList = isPairedSequenceList && ((k & 1) == 0 && (selected[k] & 1) == 0);
            }

            BasicSequence seq = fact.createBasicSequence(i.next());

            // Copied sequences that are full Sequence objects are attached to the new list as
            // their container.
            if (seq instanceof Sequence)
                ((Sequence) seq).setContainerObject(newSl);

            slt.add(seq);

            last = selected[k];
        }

        // Writes any still-buffered sequences into the new list before it is checked for pairing
        // or renamed.
        slt.flush();

        newSl.startNoUndoBlock();

        // Paired status is removed if any jump broke the pair alignment or if the new list fails
        // paired validation.
        if (!isPairedSequenceList || !PairedSequenceListTools.isValidPairedSequenceList(newSl))
        {
            if (PairedSequenceListTools.isPairedSequenceList(newSl))
                PairedSequenceListTools.removePairedSequenceList(newSl);
        }

        newSl.setName(source.getName() + " subset");

        HistoryEntry he = new HistoryEntry("Created new sequence list from existing list", getManager());
        final StringBuilder content = new StringBuilder();

        // Up to 30 indices are all listed; beyond that only the first 20 are shown. Example: 31
        // indices show 20 followed by "... (11 more)".
        int indexMax = selected.length <= 30 ? selected.length : 20;

        for (int index = 0; index < indexMax; index++)
        {
            if (index > 0)
                content.append("; ");

            content.append(nf.format(selected[index]));
        }

        if (indexMax < selected.length)
            content.append("; ... (" + nf.format(selected.length - indexMax) + " more)");

        he.addParameterEntry("Sequence indices", content.toString());
        he.addReferredObject(source);

        newSl.addHistory(he);

        newSl.endNoUndoBlock();

        // Together with the no-undo block, this leaves the new list with an empty undo history.
        newSl.getUndoManager().discardAllEdits();

        EditorArea e1 = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();

        // When there is no current editor area, the list is created but not opened.
        if (e1 != null)
            e1.doBottomSplit(new ClcObject[] {newSl});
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

/*
 * Keeps one mark flag per sequence for a linear multi-sequence editor, on top of the base editor's
 * init and state handling. The flag array is sized from the subclass's sequence count at init.
 * Each change through the single, all or invert setters triggers a repaint. The flags are saved
 * into and read back from the editor state under one key, and a restored array whose length no
 * longer matches the sequence count is replaced by a fresh all-false one.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditor;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Arrays;

public abstract class AbstractMultiSequenceEditor extends AbstractLinearSequenceTypeEditor implements
        MultiSequenceEditor
{

    /**
     * One entry per sequence index, where true means marked; it is null until
     * initGraphicsEditorInstance has run.
     */
    protected boolean[] markedSeqs;
    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager manager,
            ClcObject[] objects, Workspace workspace) {
        super.initGraphicsEditorInstance(manager, objects, workspace);
        // Sized after the base init, with every sequence starting unmarked.
        markedSeqs = new boolean[getSequenceCount()];
    }

    @Override
    public boolean isMarked(final int seqNum)
    {
        return markedSeqs[seqNum];
    }

    @Override
    public void setMarked(int seqNum, boolean marked) {
        markedSeqs[seqNum] = marked;
        repaint();
    }

    @Override
    public void setMarkedAll(boolean marked) {
        Arrays.fill(markedSeqs, marked);
        repaint();
    }

    @Override
    public void invertMarks()
    {
        for (int i = 0; i < markedSeqs.length; i++) {
            if (markedSeqs[i]) {
                markedSeqs[i] = false;
            } else {
                markedSeqs[i] = true;
            }
        }
        repaint();
    }

    protected abstract int getSequenceCount();

    @Override
    public void setState(State st)
    {
        super.setState(st);
        // The current array is the fallback when the state holds no saved flags.
        markedSeqs = st.get("marked_seqs", boolean[].class, markedSeqs);
        // Example: flags saved for 5 sequences and restored on a 4-sequence alignment yield a new
        // all-false array of length 4.
        if (markedSeqs == null || (markedSeqs.length != getSequenceCount())) {
            markedSeqs = new boolean[getSequenceCount()];
        }
    }

    @Override
    public State getState() {
        State st = super.getState();
        st.put("marked_seqs", markedSeqs);
        return st;
    }
}

/*
 * Groups one sequence's name, id and length with its restriction fragments; RestrictionMap reads
 * these entries when it restores from its fragment table. writeReplace and restoreState copy the
 * four fields one to one to and from SeqAndFragsValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.SeqAndFragsValue;

import java.io.ObjectStreamException;
import java.util.List;

public class SeqAndFrags implements Replaceable  {

    private static final long serialVersionUID = 7347966720800606136l;

    public String sequenceName;
    public String sequenceId;
    public int sequenceLength;
    public List<RestrictionFragment> fragments;

    /**
     * Leaves every field at its Java default until restoreState fills it.
     */
    public SeqAndFrags() {
    }

    /**
     * Builds an entry without a sequence: the name and id are empty and the length is -1.
     */
    public SeqAndFrags(List<RestrictionFragment> fragments){
        sequenceName = "";
        sequenceId = "";
        sequenceLength = -1;
        this.fragments = fragments;
    }

    /**
     * Copies the name, id and length out of the sequence at construction. The fragment list is
     * stored by reference, so later changes to that list show here.
     */
    public SeqAndFrags(Sequence seq, List<RestrictionFragment> fragments) {
        this.sequenceName = seq.getName();
        sequenceId = seq.getId();
        sequenceLength = seq.getLength();
        this.fragments = fragments;
    }

    @Override
    public void restoreState(Object stateObject) throws ObjectStreamException {
        SeqAndFragsValue v = (SeqAndFragsValue) stateObject;
        sequenceName = v.sequenceName;
        sequenceId = v.sequenceId;
        sequenceLength = v.sequenceLength;
        fragments = v.fragments;
    }

    public Object writeReplace() throws ObjectStreamException {
        SeqAndFragsValue v = new SeqAndFragsValue();
        v.sequenceName = sequenceName;
        v.sequenceId = sequenceId;
        v.sequenceLength = sequenceLength;
        v.fragments = fragments;
        return  v;
    }
}

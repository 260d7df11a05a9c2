/*
 * Holds a sequence's name, id and length together with its restriction fragments, and serializes
 * through a separate value object: writeReplace copies the four fields into a SeqAndFragsValue and
 * restoreState copies them back, so both methods must change together whenever a field is added.
 * The fragment list is passed by reference in both directions.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.SeqAndFragsValue;

import java.io.ObjectStreamException;
import java.util.List;

public class SeqAndFrags implements Replaceable {
    private static final long serialVersionUID = 7347966720800606136L;
    public String sequenceName;
    public String sequenceId;
    public int sequenceLength;
    public List<RestrictionFragment> fragments;

    public SeqAndFrags() {}

    /**
     * Without a sequence, the name and id are empty strings and the length is -1, which marks it
     * as unknown.
     */
    public SeqAndFrags(List<RestrictionFragment> frags) {
        this.sequenceName = "";
        this.sequenceId = "";
        this.sequenceLength = -1;
        this.fragments = frags;
    }

    public SeqAndFrags(Sequence seq, List<RestrictionFragment> frags) {
        this.sequenceName = seq.getName();
        this.sequenceId = seq.getId();
        this.sequenceLength = seq.getLength();
        this.fragments = frags;
    }

    public void restoreState(Object value) throws ObjectStreamException {
        SeqAndFragsValue sf = (SeqAndFragsValue)value;
        this.sequenceName = sf.sequenceName;
        this.sequenceId = sf.sequenceId;
        this.sequenceLength = sf.sequenceLength;
        this.fragments = sf.fragments;
    }

    public Object writeReplace() throws ObjectStreamException {
        SeqAndFragsValue nobj = new SeqAndFragsValue();
        nobj.sequenceName = this.sequenceName;
        nobj.sequenceId = this.sequenceId;
        nobj.sequenceLength = this.sequenceLength;
        nobj.fragments = this.fragments;
        return nobj;
    }
}

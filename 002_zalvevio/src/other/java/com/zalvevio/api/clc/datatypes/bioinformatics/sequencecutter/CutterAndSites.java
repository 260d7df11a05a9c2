/*
 * Holds the result of one cutter run on one sequence: the sequence's name and length, the cutter,
 * and the list of hit positions. For serialization, writeReplace swaps the object for a
 * CutterAndSitesValue that copies all four fields. restoreState copies them back from such a value
 * and casts the stored cutter back to SequenceCutter.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.CutterAndSitesValue;

import java.io.ObjectStreamException;
import java.util.List;

public class CutterAndSites implements Replaceable {
    public String sequenceName;
    public int sequenceLength;
    public SequenceCutter cutter;
    public List<RestrictionHit> positions;

    public CutterAndSites() {
    }

    public CutterAndSites(SequenceCutter cutter, List<RestrictionHit> positions) {
        sequenceName = "";
        // With no sequence supplied, the name is empty and -1 marks the length as unknown.
        sequenceLength = -1;
        this.cutter = cutter;
        this.positions = positions;
    }

    public CutterAndSites(Sequence seq, SequenceCutter cutter, List<RestrictionHit> positions) {
        // Only the name and length are read from seq; the sequence object itself is not kept.
        sequenceName = seq.getName();
        sequenceLength = seq.getLength();
        this.cutter = cutter;
        this.positions = positions;
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        // Any object other than a CutterAndSitesValue fails here with a ClassCastException.
        CutterAndSitesValue value = (CutterAndSitesValue)o;
        cutter = (SequenceCutter) value.cutter;
        sequenceName = value.sequenceName;
        sequenceLength = value.sequenceLength;
        positions = value.positions;
    }

    public Object writeReplace() throws ObjectStreamException {
        CutterAndSitesValue value = new CutterAndSitesValue();
        value.sequenceName = sequenceName;
        value.sequenceLength = sequenceLength;
        value.cutter = cutter;
        value.positions = positions;
        return value;
    }
}

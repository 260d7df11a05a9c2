/*
 * Bundles one SequenceCutter with the list of RestrictionHit sites it produced, plus the name and
 * length of the sequence that was cut. writeReplace copies these four fields into a
 * CutterAndSitesValue and restoreState copies them back, so both methods must name the same
 * fields. The cutter and the hit list are passed by reference, not copied.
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

    public CutterAndSites(SequenceCutter sc, List<RestrictionHit> l) {
        // The empty name and a length of -1 mark that no Sequence was supplied to this
        // constructor.
        this.sequenceName = "";
        this.sequenceLength = -1;
        this.cutter = sc;
        this.positions = l;
    }

    public CutterAndSites(Sequence s, SequenceCutter sc, List<RestrictionHit> l) {
        this.sequenceName = s.getName();
        this.sequenceLength = s.getLength();
        this.cutter = sc;
        this.positions = l;
    }

    @Override
    public void restoreState(Object replacement) throws ObjectStreamException {
        // Throws ClassCastException unless given a CutterAndSitesValue such as writeReplace
        // returns.
        CutterAndSitesValue csv = (CutterAndSitesValue) replacement;
        cutter = (SequenceCutter) csv.cutter;
        sequenceName = csv.sequenceName;
        sequenceLength = csv.sequenceLength;
        positions = csv.positions;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        CutterAndSitesValue csv = new CutterAndSitesValue();
        csv.sequenceName = sequenceName;
        csv.sequenceLength = sequenceLength;
        csv.cutter = cutter;
        csv.positions = positions;
        return csv;
    }
}

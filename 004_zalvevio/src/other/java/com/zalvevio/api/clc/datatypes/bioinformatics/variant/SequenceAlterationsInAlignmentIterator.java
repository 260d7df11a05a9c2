/*
 * Walks each child alignment of a compound local alignment and yields one sequence alteration per
 * run of adjacent columns that differ in the same way (mismatch, deletion or insertion). initChild
 * loads the current child's main residues, resolved match symbols and per-column residue flags,
 * and resets the cursors. calculateNext scans from those cursors, stops as soon as one run closes,
 * and leaves the cursors where the next call resumes. hasNext fills the shared next field and
 * next() hands it out and clears it, so next() throws unless hasNext ran first.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.variant;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class SequenceAlterationsInAlignmentIterator implements Iterator<SequenceAlteration> {

    /**
     * A null main iterator gives an empty iterator, so the constructor and everything below can
     * rely on it being non-null.
     */
    public static Iterator<SequenceAlteration> create(BulkByteIterator mainResidueIterator, CompoundLocalAlignment compoundAlignment, BasicSequence matchSequence) {
        if (mainResidueIterator == null) {
            return new ArrayList<SequenceAlteration>().iterator();
        }
        return new SequenceAlterationsInAlignmentIterator(mainResidueIterator, compoundAlignment, matchSequence);
    }


    private SequenceAlterationsInAlignmentIterator(BulkByteIterator mainResidueIterator, CompoundLocalAlignment compoundAlignment, BasicSequence matchSequence) {
        this.mainResidueIterator = mainResidueIterator;
        this.compoundAlignment = compoundAlignment;
        this.matchSequence = matchSequence;
        init();
    }

    private void init() {
        next = null;
        curChild = 0;
        initChild();
    }

    private void initChild() {
        // With no children left nothing is loaded; the loop condition in calculateNext then ends
        // iteration.
        if (curChild >= compoundAlignment.getChildLocalAlignmentCount()) {
            return;
        }

        BasicLocalAlignment curAlignment = compoundAlignment.getChildLocalAlignment(curChild);

        int mainStartPos = curAlignment.getMainStartPosition();
        int mainEndPos = curAlignment.getMainEndPosition();

        mainResidues = new byte[mainEndPos - mainStartPos];
        mainResidueIterator.moveTo(mainStartPos);
        mainResidueIterator.fill(mainResidues);

        int alignmentLength = curAlignment.getMatchLength();

        int matchStart = curAlignment.getMatchStartPosition();
        int matchEnd = curAlignment.getMatchEndPosition();

        matchResidues = matchSequence.getSymbols(matchStart, matchEnd);
        // The return value is unused, so the call must act on the array; match symbols then
        // compare against main symbols after synonym resolution.
        matchSequence.getAlphabet().resolveSynonyms(matchResidues);

        // These flags are indexed by alignment column: true where that side has a residue, false
        // at a gap.
        mainRes = curAlignment.getMainResidues(0, alignmentLength);

        matchRes = curAlignment.getMatchResidues(0, alignmentLength);

        mainIndex = 0;
        matchIndex = 0;
        matchPos = 0;
    }

    private enum MismatchTypes{
        NONE, MISMATCH, DELETION, INSERTION
    }

    private void calculateNext() {
        while (curChild < compoundAlignment.getChildLocalAlignmentCount()) {
            BasicLocalAlignment curAlignment = compoundAlignment.getChildLocalAlignment(curChild);

            int mainStartPos = curAlignment.getMainStartPosition();

            int alignmentLength = curAlignment.getMatchLength();

            // The run state is local and restarts empty on every call, while the cursors persist
            // in fields.
            Integer startSequenceIndex = null;
            MismatchTypes currentType = MismatchTypes.NONE;
            List<Byte> mainBytes = new ArrayList<Byte>();
            List<Byte> matchBytes = new ArrayList<Byte>();
            while (matchPos < alignmentLength) {

                // Indexes advance only on columns where that side has a residue; -1 stands in for
                // the gap symbol.
                byte mainSym = mainRes[matchPos] ? mainResidues[mainIndex++] : (byte) -1;
                byte matchSym = matchRes[matchPos] ? matchResidues[matchIndex++] : (byte) -1;

                MismatchTypes type = MismatchTypes.NONE;
                if (mainRes[matchPos] && matchRes[matchPos] && mainSym != matchSym) {
                    type = MismatchTypes.MISMATCH;
                } else if (mainRes[matchPos] && !matchRes[matchPos]) {
                    type = MismatchTypes.DELETION;
                } else if (!mainRes[matchPos] && matchRes[matchPos]) {
                    type = MismatchTypes.INSERTION;
                }

                // A run closes at the first column of a different kind, including a matching
                // column. The cursors are stepped back and matchPos is not advanced, so that
                // column is scanned again on the next call. Example: mismatch, mismatch, deletion
                // emits a two-symbol run, and the next call starts at the deletion.
                if (startSequenceIndex != null
                        && (type != currentType)) {
                    next = SequenceAlterationFactory.createHeuristicSequenceAlteration(startSequenceIndex, ArrayTools.toByteArray(matchBytes),
                            ArrayTools.toByteArray(mainBytes));
                    if (mainRes[matchPos]) {
                        --mainIndex;      // We have read another residue to to check for differences and have not used it.. undo this.
                    }
                    if (matchRes[matchPos]) {
                        --matchIndex;
                    }
                    return;
                }

                if (!mainRes[matchPos] || !matchRes[matchPos] || mainSym != matchSym) {

                    if (startSequenceIndex == null) {
                        // mainIndex already points past this column's main residue, so mainIndex -
                        // 1 is its offset. An insertion consumed no main residue, hence the +1.
                        // Example: main start 100, three residues read, then an insertion gives
                        // 100 + 2 + 1 = 103.
                        startSequenceIndex = mainStartPos + (mainIndex - 1);
                        if (type == MismatchTypes.INSERTION) {
                            ++startSequenceIndex;
                        }
                        currentType = type;
                    }
                    if (mainRes[matchPos]) {
                        mainBytes.add(mainSym);
                    }
                    if (matchRes[matchPos]) {
                        matchBytes.add(matchSym);
                    }
                }

                matchPos++;
            }

            // A run still open at the child's end is emitted here without advancing curChild. The
            // next call re-enters the child with matchPos at the end, finds no run, and moves on.
            if (startSequenceIndex != null) {
                next = SequenceAlterationFactory.createHeuristicSequenceAlteration(startSequenceIndex, ArrayTools.toByteArray(matchBytes),
                        ArrayTools.toByteArray(mainBytes));
                return;
            }

            curChild++;
            initChild();
        }
    }

    @Override
    public boolean hasNext() {
        // Computes at most once until next() takes the result.
        if (next == null) {
            calculateNext();
        }
        return next != null;
    }

    @Override
    public SequenceAlteration next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        SequenceAlteration res = next;
        next = null;
        return res;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private final BasicSequence matchSequence;
    private final BulkByteIterator mainResidueIterator;
    private final CompoundLocalAlignment compoundAlignment;

    private int curChild;
    private byte[] mainResidues;
    private byte[] matchResidues;
    private boolean[] mainRes;
    private boolean[] matchRes;
    /**
     * Pending alteration; null means none is computed yet or the alignment is exhausted.
     */
    private SequenceAlteration next = null;
    private int mainIndex;
    private int matchIndex;
    private int matchPos;

}

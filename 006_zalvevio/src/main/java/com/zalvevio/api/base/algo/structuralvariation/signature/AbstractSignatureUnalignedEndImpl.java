/*
 * Extends the shared signature with the read ends that did not align at a breakpoint: the
 * unaligned and main sequences, where the unaligned part mapped, and counts of child reads by
 * mapping quality. The signature's type decides whether it is a right or left breakpoint. That
 * choice in turn decides how isDeletion, isInsertion, getLargerRegion and getDeletedRegion read
 * the mapped coordinate pair through SignatureUtil. A multi-match drops the coordinates at
 * construction, so every coordinate-based answer becomes false or null. An empty unaligned array
 * marks a mixed consensus and is reported as text in the feature notes.
 */
package com.zalvevio.api.base.algo.structuralvariation.signature;

import com.zalvevio.api.base.algo.structuralvariation.AlignmentCoordinates;
import com.zalvevio.api.base.algo.structuralvariation.SignatureTableColumns;
import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;

import java.util.Arrays;

public abstract class AbstractSignatureUnalignedEndImpl extends AbstractSignatureImpl implements
        SignatureUnalignedEnd {

    final byte[] unalignedSequence;
    final byte[] mainSequence;
    final AlignmentCoordinates alignmentCoordinates;
    final boolean multiMatch;
    final int numberOfNonPerfectMappedChilds;
    final int numberOfPerfectMappedChilds;
    final int numberOfSkippedMappedChilds;
    final double complexity;

    private static final long serialVersionUID = -42L;
    /**
     * Shared zero-length marker passed in by SignatureUtil.createUnalignedEndMixedConsensus;
     * hasMixedConsensus tests for it by content.
     */
    final static byte[] MIXED_CONSENSUS = new byte[] {};

    /**
     * Caps how far getLargerRegion extends into the unaligned side; twice this value pads
     * getMainStartPosition and getMainEndPosition.
     */
    private static final int MAX_EXTEND = 100;

    protected AbstractSignatureUnalignedEndImpl(Region region, StructuralVariantFeatureTypes type, double pValue,
            int reads, byte[] unalignedSequence, byte[] mainSequence, AlignmentCoordinates alignmentCoordinates,
            boolean multiMatch, int numberOfPerfectMappedChilds, int numberOfNonPerfectMappedChilds,
            int numberOfSkippedMappedChilds, double complexity) {
        super(region, type, pValue, reads);
        this.unalignedSequence = unalignedSequence;
        this.mainSequence = mainSequence;
        // With multiMatch set the coordinates are discarded and the stored field is null.
        // getMatchPositions, getUnalignedBreakpointPosition, isDeletion and isInsertion then treat
        // the signature as having no mapping.
        if (!multiMatch) {
            this.alignmentCoordinates = alignmentCoordinates;
        } else {
            this.alignmentCoordinates = null;
        }
        this.multiMatch = multiMatch;
        this.numberOfNonPerfectMappedChilds = numberOfNonPerfectMappedChilds;
        this.numberOfPerfectMappedChilds = numberOfPerfectMappedChilds;
        this.numberOfSkippedMappedChilds = numberOfSkippedMappedChilds;
        this.complexity = complexity;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        long temp;
        temp = Double.doubleToLongBits(complexity);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + Arrays.hashCode(mainSequence);
        result = prime * result + ((alignmentCoordinates == null) ? 0 : alignmentCoordinates.hashCode());
        result = prime * result + (multiMatch ? 1231 : 1237);
        result = prime * result + numberOfNonPerfectMappedChilds;
        result = prime * result + numberOfPerfectMappedChilds;
        result = prime * result + numberOfSkippedMappedChilds;
        result = prime * result + Arrays.hashCode(unalignedSequence);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // super.equals already rejects null and other classes and compares the shared fields; the
        // class check here keeps the cast below valid.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        AbstractSignatureUnalignedEndImpl other = (AbstractSignatureUnalignedEndImpl) obj;
        if (Double.doubleToLongBits(complexity) != Double.doubleToLongBits(other.complexity))
            return false;
        // Sequences compare by content rather than array identity, in line with the
        // Arrays.hashCode calls in hashCode.
        if (!Arrays.equals(mainSequence, other.mainSequence))
            return false;
        if (alignmentCoordinates == null) {
            if (other.alignmentCoordinates != null)
                return false;
        } else if (!alignmentCoordinates.equals(other.alignmentCoordinates))
            return false;
        if (multiMatch != other.multiMatch)
            return false;
        if (numberOfNonPerfectMappedChilds != other.numberOfNonPerfectMappedChilds)
            return false;
        if (numberOfPerfectMappedChilds != other.numberOfPerfectMappedChilds)
            return false;
        if (numberOfSkippedMappedChilds != other.numberOfSkippedMappedChilds)
            return false;
        if (!Arrays.equals(unalignedSequence, other.unalignedSequence))
            return false;
        return true;
    }

    /**
     * See {@link SignatureUnalignedEnd#ratioOfNonPerfectMapped()}
     */
    @Override
    public double ratioOfNonPerfectMapped() {
        // Share of non-perfect children among perfect and non-perfect ones, leaving skipped
        // children out. For example, 3 non-perfect and 1 perfect give 0.75; when both counts are
        // zero, 0.0/0 yields NaN.
        return (double) numberOfNonPerfectMappedChilds / (numberOfNonPerfectMappedChilds + numberOfPerfectMappedChilds);
    }

    @Override
    protected void addFeatureNotes(Feature f, SignatureFinderInterpreter.AnalysisType analysisType) {
        // A mixed consensus is written as the text "Mixed consensus" instead of its empty bytes.
        // The length note reports 0 both for that case and for a null sequence.
        if (hasMixedConsensus()) {
            SignatureTableColumns.UNALIGNED_SEQ.addNote("Mixed consensus", f, analysisType);
        } else {
            SignatureTableColumns.UNALIGNED_SEQ.addNote(unalignedSequence, f, analysisType);
        }
        SignatureTableColumns.UNALIGNED_SEQ_LENGTH.addNote(unalignedSequence == null ? 0 : unalignedSequence.length, f, analysisType);
        SignatureTableColumns.SELF_MAPPED.addNote(selfMappedString(), f, analysisType);
        SignatureTableColumns.PERFECT_MAPPED.addNote(numberOfPerfectMappedChilds, f, analysisType);
        SignatureTableColumns.NONPERFECT_MAPPED.addNote(numberOfNonPerfectMappedChilds, f, analysisType);
        SignatureTableColumns.IGNORED_MAPPED.addNote(numberOfSkippedMappedChilds, f, analysisType);
        SignatureTableColumns.NONPERFECT_PERC.addNote(ratioOfNonPerfectMapped(), f, analysisType);
        SignatureTableColumns.COMPLEXITY.addNote(complexity, f, analysisType);
        SignatureTableColumns.READS.addNote(reads, f, analysisType);
    }

    /**
     * The checks run in order, so a multi-match wins over every other label and a deletion wins
     * over an insertion. If no label applies, the result is the empty string.
     */
    private String selfMappedString() {
        if (multiMatch) {
            return "Multimatch";
        } else if (isDeletion()) {
            return "Deletion";
        } else if (isInsertion()) {
            return "Insertion";
        } else if (isSelfMapped()) {
            return "Repeated sequence";
        }
        return "";
    }

    @Override
    protected int estimatedSize() {
        // Subclass part of the size estimate: fixed allowances plus one byte per element of each
        // sequence, with null arrays counted as zero.
        return SizeEstimateable.SizeUnit.REFERENCES.toBytes(3) + SizeEstimateable.SizeUnit.INTS.toBytes(3)
                + (unalignedSequence == null ? 0 : unalignedSequence.length)
                + (mainSequence == null ? 0 : mainSequence.length);
    }

    @Override
    public byte[] getUnaligned() {
        // Returns a copy, so callers cannot change the stored sequence; getMainSequence does the
        // same.
        return unalignedSequence.clone();
    }

    public boolean hasMixedConsensus() {
        // Arrays.equals compares contents, so any zero-length unaligned array counts as a mixed
        // consensus, not only the shared marker. A null array does not.
        return Arrays.equals(unalignedSequence, MIXED_CONSENSUS);
    }

    /**
     * The position of the alignment in the mapped Reference Allows you to
     * calculate how many unaligned bases are in the other side.
     */
    @Override
    public DoubleInt getMatchPositions() {
        return alignmentCoordinates == null ? null : alignmentCoordinates.mappedCoordinates;
    }

    @Override
    public Integer getUnalignedBreakpointPosition() {
        return alignmentCoordinates == null ? null : alignmentCoordinates.breakpointPosition;
    }

    @Override
    public boolean isSelfMapped() {
        return isDeletion() | isInsertion();
    }

    @Override
    public byte[] getMainSequence() {
        return mainSequence.clone();
    }

    @Override
    public byte[] getMappedMainSequence() {
        return getMainSequence();
    }

    public int getMainStartPosition() {
        // Moves the region's start back by 2 * MAX_EXTEND = 200 positions; getMainEndPosition
        // moves the end forward by the same amount.
        return getRegion().getFirstPos().getMin() - MAX_EXTEND * 2;
    }

    public int getMainEndPosition() {
        return getRegion().getLastPos().getMax() + MAX_EXTEND * 2;
    }

    @Override
    public Region getLargerRegion() {
        // Grows the region toward the unaligned side by the unaligned length, capped at
        // MAX_EXTEND, and by a fixed 10 on the other side. For region 1000-1050 as a right
        // breakpoint with 30 unaligned bases the result is 990-1080; with 250 bases it is
        // 990-1150. A left breakpoint mirrors this.
        int mainStart = getRegion().getFirstPos().getMin();
        int mainEnd = getRegion().getLastPos().getMax();

        if (isRightBreakPoint()) {
            mainEnd += Math.min(getUnalignedLength(), MAX_EXTEND);
            mainStart -= 10;
        } else {
            mainEnd += 10;
            mainStart -= Math.min(getUnalignedLength(), MAX_EXTEND);
        }
        return new Region(mainStart, mainEnd);
    }

    @Override
    public boolean isRightBreakPoint() {
        return getType() == StructuralVariantFeatureTypes.RIGHT_BREAKPOINT;
    }

    @Override
    public boolean isLeftBreakPoint() {
        return getType() == StructuralVariantFeatureTypes.LEFT_BREAKPOINT;
    }

    @Override
    public boolean isDeletion() {
        // Right breakpoints are judged on the first coordinate and left breakpoints on the second.
        // A signature of any other type, or one without coordinates, is never a deletion.
        if (alignmentCoordinates != null) {
            if (isRightBreakPoint()
                    && SignatureUtil.isRightBreakpointDeletion(alignmentCoordinates.mappedCoordinates))
                return true;
            if (isLeftBreakPoint() && SignatureUtil.isLeftBreakpointDeletion(alignmentCoordinates.mappedCoordinates))
                return true;
        }
        return false;
    }

    @Override
    public Region getDeletedRegion() {
        // Precondition: isDeletion must hold, otherwise this throws IllegalStateException. When it
        // holds, alignmentCoordinates is non-null.
        if (!isDeletion())
            throw new IllegalStateException("Can't return deleted region if there is no deletion");
        int mainStart;
        int mainEnd;
        // A right breakpoint starts at the minimum of the region's last position and spans the
        // positive first coordinate, so 5000 with n1 = 120 gives 5000-5120. A left breakpoint ends
        // at the maximum of the last position and reaches back by the negative second coordinate,
        // so 5000 with n2 = -80 gives 4920-5000.
        if (isRightBreakPoint()) {
            mainStart = getRegion().getLastPos().getMin();
            mainEnd = mainStart + alignmentCoordinates.mappedCoordinates.n1;
        } else {
            mainEnd = getRegion().getLastPos().getMax();
            mainStart = mainEnd + alignmentCoordinates.mappedCoordinates.n2;
        }
        return new Region(mainStart, mainEnd);
    }

    @Override
    public boolean isInsertion() {

        // Both breakpoint sides end up using the same SignatureUtil test: a negative first
        // coordinate and a positive second one.
        if (alignmentCoordinates != null) {
            if (isRightBreakPoint()
                    && SignatureUtil.isRightBreakpointInsertion(alignmentCoordinates.mappedCoordinates))
                return true;
            if (isLeftBreakPoint() && SignatureUtil.isLeftBreakpointInsertion(alignmentCoordinates.mappedCoordinates))
                return true;
        }
        return false;
    }

    @Override
    public int getUnalignedLength() {
        // A null unaligned sequence counts as length 0, here as well as in estimatedSize and the
        // feature notes.
        return unalignedSequence == null ? 0 : unalignedSequence.length;
    }

    @Override
    public String toString() {
        return "SignatureUnalignedEnd [mappedCoordinates=" + alignmentCoordinates + ", multiMatch=" + multiMatch
                + ", mean=" + reads + ", isSelfMapped()=" + isSelfMapped() + ", BreakPointType="
                + (isRightBreakPoint() ? "Right" : "Left") + ", isDeletion()=" + isDeletion() + ", isInsertion()="
                + isInsertion() + ", getUnalignedLength()=" + getUnalignedLength() + ", getRegion()=" + getRegion()
                + ", unalignedEnd="
                + (unalignedSequence == null ? "" : AlphabetTools.convertToString(unalignedSequence,
                        AlphabetTools.getDnaAlphabet())) + ", getRegion()=" + getRegion() + "]";
    }

    @Override
    public double getComplexity() {
        return complexity;
    }

    @Override
    public int getNumberOfNonPerfectMappedChilds() {
        return numberOfNonPerfectMappedChilds;
    }

    @Override
    public int getNumberOfPerfectMappedChilds() {
        return numberOfPerfectMappedChilds;
    }
}

/*
 * Holds one read's half of a paired-end mapping: its position range, match count, strand and left
 * flag, where its mate maps, and a pair id that links the two halves. getVersion infers from
 * mainEnd and referenceLength which fields are meaningful, and the getters for mainEnd, isLeft,
 * referenceName and referenceLength throw when the inferred version is too low. The validating
 * constructors build instances, clone and getMovedPairedEndAnnotation copy them, and writeReplace
 * serializes them into the newest value form. restoreState accepts any of five stored forms and
 * sets sentinel values, so older forms keep reporting their lower version.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.IdStrategy;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.PairedEndAnnotationImplValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PairedEndAnnotationImplValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.PairedEndAnnotationImplValue3;
import com.zalvevio.data.bioinformatics.sequencecluster.PairedEndAnnotationImplValue4;
import com.zalvevio.data.bioinformatics.sequencecluster.PairedEndAnnotationImplValue5;

import java.io.ObjectStreamException;

/**
 * Annotation for sequences with paired end information
 * There are two paired end annotations per pair of paired end reads. These two paired end annotations
 * form a "pair of paired end annotations", realized as two individual paired end annotations
 * sharing the same pair id.
 */
final class PairedEndAnnotationImpl implements PairedEndAnnotation,
        Replaceable, CloneableAnnotation, SizeEstimateable {

    // Version 0:
    // mainEnd is negative (not stored), isLeft is not stored
    // referenceLength = -1

    // Version 1
    // mainEnd is set to a non-negative value
    // referenceLength = -1

    // Version 2
    // referenceLength is set to a non -1 value, referenceName and referenceLength are stored
    private static final int REFERENCE_LENGTH_UNKNOWN = -1;
    private int mainStart;
    private int mainEnd;
    private int matchCount;
    private boolean isLeft;
    private boolean reversed;
    /**
     * No getter reads this field; it is only copied, serialized and printed.
     */
    private int distance;
    /**
     * No constructor sets this field; it arrives through restoreState or is copied by clone and
     * getMovedPairedEndAnnotation, and getPairId needs it when pairId is null.
     */
    private String sequenceId;
    /**
     * -1 marks a mate mapped to the same reference; see isMateOnSameChromosome.
     */
    private int referenceNr;
    private String referenceName;
    private int referenceLength;
    private String pairId; // shared by both annotations of a pair

    /**
     * The delegated constructor runs its reference checks before pairId is assigned.
     */
    public PairedEndAnnotationImpl(int mainStart, int mainEnd, int matchCount, boolean isLeft, boolean reversed, int distance, int referenceNr, String referenceName, int referenceLength, String pairId) {
        this(mainStart, mainEnd, matchCount, isLeft, reversed, distance, referenceNr, referenceName, referenceLength);
        this.pairId = pairId;

    }

    private PairedEndAnnotationImpl(int mainStart, int mainEnd, int matchCount, boolean isLeft, boolean reversed, int distance, int referenceNr, String referenceName, int referenceLength) {
        // When referenceLength is known, the three same-reference markers must agree: referenceNr
        // == -1, referenceName == null and referenceLength == 0 hold all together or not at all.
        // Example: (-1, null, 0) passes, (3, "chr3", 5000) passes, and (-1, "chr3", 5000) throws
        // at the first check. With referenceLength -1 nothing is checked, which is how version 0
        // and 1 states stay constructible.
        if (referenceLength != REFERENCE_LENGTH_UNKNOWN) {
            if ((referenceNr == -1) && ((referenceName != null) || (referenceLength != 0)))  {
                throw new IllegalArgumentException("If mate is mapped to the same reference (marked by referenceNr == -1), the referenceName must be null and referenceLength must be 0, here referenceName was '" + referenceName + "' and referenceLength was '" + referenceLength + "'");
            }
            if ((referenceName == null) && ((referenceNr != -1) || (referenceLength != 0)))  {
                throw new IllegalArgumentException("If mate is mapped to the same reference (marked by referenceName == null), the referenceNr must be -1 and the referenceLength must be 0, here referenceNr was '" + referenceNr + "' and referenceLength was '" + referenceLength + "'");
            }
            if ((referenceLength == 0) && ((referenceNr != -1) || (referenceName != null)))  {
                throw new IllegalArgumentException("If mate is mapped to the same reference (marked by referenceLength == 0), the referenceName must be null and the referenceNr must be -1, here referenceName was '" + referenceName + "' and referenceNr was '" + referenceNr + "'");
            }
        }
        this.mainStart = mainStart;
        this.mainEnd = mainEnd;
        this.distance = distance;
        this.matchCount = matchCount;
        this.isLeft = isLeft;
        this.reversed = reversed;
        this.referenceNr = referenceNr;
        this.referenceName = referenceName;
        this.referenceLength = referenceLength;
    }

    /**
     * Builds a fresh annotation for the new coordinates through the validating constructor, then
     * carries over pairId and sequenceId so the result stays linked to the same pair and read.
     */
    public PairedEndAnnotation getMovedPairedEndAnnotation(int mainStart, int mainEnd, int matchCount, boolean isLeft, boolean reversed, int referenceNr, String referenceName, int referenceLength) {
        PairedEndAnnotationImpl pea = new PairedEndAnnotationImpl(mainStart, mainEnd, matchCount, isLeft, reversed, matchCount, referenceNr, referenceName, referenceLength);
        pea.pairId = this.pairId;
        pea.sequenceId = this.sequenceId;
        return pea;
    }

    /**
     * The version is not stored but inferred: any referenceLength other than -1 gives 2; otherwise
     * a negative mainEnd gives 0 and a non-negative one gives 1. Example: referenceLength 5000
     * gives 2; referenceLength -1 with mainEnd -1 gives 0; with mainEnd 120 it gives 1.
     */
    public int getVersion() {
        if (referenceLength != -1) {
            return 2;
        } else {
            return mainEnd < 0 ? 0 : 1;
        }
    }

    public int getMainStart() {
        return mainStart;
    }

    public int getMainEnd() {
        // Values restored from the first two stored forms have mainEnd -1, so they report version
        // 0 and this getter throws.
        if (getVersion() < 1) {
            throw new IllegalStateException("mainEnd not stored with this version of PairedEndAnnotation");
        }
        return mainEnd;
    }

    public int getMatchCount() {
        return matchCount;
    }

    public boolean isLeft() {
        if (getVersion() < 1) {
            throw new IllegalStateException("isLeft not stored with this version of PairedEndAnnotation");
        }
        return isLeft;
    }

    public boolean getReversed() {
        return reversed;
    }

    public String getPairId(ScatteredLocalAlignment sla) {
        if ((sla == null) && (pairId == null)) {
            throw new IllegalArgumentException("Either the pair id must be known or a match must be supplied");
        }
        // Without a stored pairId, the id is derived from the mate's local id and this read's
        // sequenceId, with the larger string first, so both halves of a pair derive the same id.
        // Example: slaId "r7" with sequenceId "r2" gives "r7r2" from either side. sequenceId must
        // be non-null here, or String.compareTo throws NullPointerException.
        if (pairId == null) {
            String slaId = IdStrategy.getLocalId(sla.getId());
            return (slaId.compareTo(sequenceId) > 0) ? (slaId + sequenceId) : (sequenceId + slaId);
        } else {
            return pairId;
        }
    }

    public int getReferenceNr() {
        return referenceNr;
    }

    public String getReferenceName() {
        if (getVersion() < 2) {
            throw new IllegalStateException("getReferenceName not stored with this version of PairedEndAnnotation");
        }
        return referenceName;
    }

    public int getReferenceLength() {
        if (getVersion() < 2) {
            throw new IllegalStateException("getReferenceLength not stored with this version of PairedEndAnnotation");
        }
        return referenceLength;
    }

    /**
     * Reads referenceNr directly, so unlike getReferenceName it works for every version.
     */
    public boolean isMateOnSameChromosome() {
        return getReferenceNr() == -1;
    }

    private static final int BASE_SIZE = 128;

    /**
     * Counts two bytes per sequenceId character and sizes the other strings with EstimateSize.
     * Example: a 10-character sequenceId adds 20 to the base of 128.
     */
    public int getEstimatedSizeInBytes() {
        return BASE_SIZE + 2*(sequenceId != null ? sequenceId.length() : 0) +
            EstimateSize.of(pairId) + EstimateSize.of(referenceName);
    }

    /**
     * Uses the no-argument constructor, so the reference checks are skipped; every field is
     * copied, and the string references are shared rather than duplicated.
     */
    public Object clone() {
        PairedEndAnnotationImpl clone = new PairedEndAnnotationImpl();
        clone.mainStart = mainStart;
        clone.mainEnd = mainEnd;
        clone.distance = distance;
        clone.matchCount = matchCount;
        clone.isLeft = isLeft;
        clone.reversed = reversed;
        clone.sequenceId = sequenceId;
        clone.referenceNr = referenceNr;
        clone.referenceName = referenceName;
        clone.referenceLength = referenceLength;
        clone.pairId = pairId;
        return clone;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PairedEndAnnotationImpl)) {
            return false;
        }
        PairedEndAnnotationImpl other = (PairedEndAnnotationImpl)obj;
        // Only mainStart, mainEnd, matchCount, isLeft, reversed and referenceNr are compared.
        // distance, sequenceId, referenceName, referenceLength and pairId are ignored, so
        // annotations from different pairs with the same coordinates compare equal.
        return mainStart == other.mainStart &&
                mainEnd == other.mainEnd &&
                matchCount == other.matchCount &&
                isLeft == other.isLeft &&
                reversed == other.reversed &&
                referenceNr == other.referenceNr;
    }

    /**
     * Mixes exactly the six fields that equals compares, which keeps equal objects at equal
     * hashes.
     */
    public int hashCode() {
        int result = 19;

        result = 31 * result + mainStart;
        result = 31 * result + mainEnd;
        result = 31 * result + matchCount;
        result = 31 * result + (isLeft ? 1 : 0);
        result = 31 * result + (reversed ? 1 : 0);
        result = 31 * result + referenceNr;

        return result;
    }

    /**
     * sequenceId, referenceName and referenceLength are left out of the text.
     */
    public String toString() {
        return "PairedEndAnnotation[" + mainStart + ", " + mainEnd
             + ", " + distance + ", " + matchCount + ", " + isLeft +
            ", " + reversed + ", " + referenceNr + ", " + pairId + "]";
    }

    /**
     * Leaves every field at its Java default (0, false, null); clone fills the fields in
     * afterwards.
     */
    public PairedEndAnnotationImpl(){}

    public void restoreState(Object value) throws ObjectStreamException {
        // Each stored form sets every field it carries and resets the rest to its version's
        // sentinels. The first two forms force mainEnd and referenceLength to -1, so getVersion
        // reports 0, and they leave isLeft unassigned. The third keeps mainEnd, the fourth adds
        // referenceName and referenceLength, and only the fifth carries pairId. A value of any
        // other type leaves the object unchanged.
        if (value instanceof PairedEndAnnotationImplValue) {
            PairedEndAnnotationImplValue pa = (PairedEndAnnotationImplValue) value;
            distance = pa.distance;
            mainStart = pa.mainStart;
            mainEnd = -1;
            matchCount = pa.matchCount;
            reversed = pa.reversed;
            sequenceId = pa.sequenceId;
            referenceNr = pa.referenceNr;
            referenceName = null;
            referenceLength = -1;
            pairId = null;
        } else if (value instanceof PairedEndAnnotationImplValue2) {
            PairedEndAnnotationImplValue2 pa = (PairedEndAnnotationImplValue2) value;
            distance = pa.distance;
            mainStart = pa.mainStart;
            mainEnd = -1;
            matchCount = pa.matchCount;
            reversed = pa.reversed;
            sequenceId = pa.sequenceId;
            referenceNr = pa.referenceNr;
            referenceName = null;
            referenceLength = -1;
            pairId = null;
        } else if (value instanceof PairedEndAnnotationImplValue3) {
            PairedEndAnnotationImplValue3 pa = (PairedEndAnnotationImplValue3) value;
            distance = pa.distance;
            mainStart = pa.mainStart;
            mainEnd = pa.mainEnd;
            matchCount = pa.matchCount;
            isLeft = pa.isLeft;
            reversed = pa.reversed;
            sequenceId = pa.sequenceId;
            referenceNr = pa.referenceNr;
            referenceName = null;
            referenceLength = -1;
            pairId = null;
        } else if (value instanceof PairedEndAnnotationImplValue4) {
            PairedEndAnnotationImplValue4 pa = (PairedEndAnnotationImplValue4) value;
            distance = pa.distance;
            mainStart = pa.mainStart;
            mainEnd = pa.mainEnd;
            matchCount = pa.matchCount;
            isLeft = pa.isLeft;
            reversed = pa.reversed;
            sequenceId = pa.sequenceId;
            referenceNr = pa.referenceNr;
            referenceName = pa.referenceName;
            referenceLength = pa.referenceLength;
            pairId = null;
        } else if (value instanceof PairedEndAnnotationImplValue5) {
            PairedEndAnnotationImplValue5 pa = (PairedEndAnnotationImplValue5) value;
            distance = pa.distance;
            mainStart = pa.mainStart;
            mainEnd = pa.mainEnd;
            matchCount = pa.matchCount;
            isLeft = pa.isLeft;
            reversed = pa.reversed;
            sequenceId = pa.sequenceId;
            referenceNr = pa.referenceNr;
            referenceName = pa.referenceName;
            referenceLength = pa.referenceLength;
            pairId = pa.pairId;
        }
    }

    /**
     * Always writes the fifth form with all eleven fields, so reading it back through restoreState
     * reproduces every field and thus the same inferred version.
     */
    public Object writeReplace() throws ObjectStreamException {
        PairedEndAnnotationImplValue5 value = new PairedEndAnnotationImplValue5();
        value.distance = distance;
        value.mainStart = mainStart;
        value.mainEnd = mainEnd;
        value.matchCount = matchCount;
        value.sequenceId = sequenceId;
        value.isLeft = isLeft;
        value.reversed = reversed;
        value.referenceNr = referenceNr;
        value.referenceName = referenceName;
        value.referenceLength = referenceLength;
        value.pairId = pairId;
        return value;
    }
}

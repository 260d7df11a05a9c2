/*
 * Holds one mapped read's paired-end details: its own span and strand, its distance and match
 * count, and where its mate was mapped. Instances come from the constructors, from
 * getMovedPairedEndAnnotation, from clone, or from restoreState, which fills a no-argument
 * instance from any of five stored value shapes. getVersion works out from mainEnd and
 * referenceLength which of those shapes' fields are present, and the getters for mainEnd, isLeft,
 * referenceName and referenceLength throw when their field is absent. writeReplace always writes
 * the newest shape, so a written instance reads back with the same fields and the same version.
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
 * Serialization goes through writeReplace and restoreState, which convert to and from the separate
 * PairedEndAnnotationImplValue classes rather than writing these fields directly.
 */
final class PairedEndAnnotationImpl implements PairedEndAnnotation, Replaceable, CloneableAnnotation, SizeEstimateable {

    /**
     * A negative mainEnd marks an instance restored from the oldest shapes, where getVersion
     * reports 0 and getMainEnd throws.
     */
    private int mainStart, mainEnd;
    private int distance, matchCount;
    private boolean isLeft;
    private boolean reversed;
    /**
     * Set only by clone, restoreState and getMovedPairedEndAnnotation; getPairId needs it non-null
     * when pairId is null, because it is passed to String.compareTo.
     */
    private String sequenceId;
    /**
     * When null, getPairId builds the id on demand from the supplied match and sequenceId.
     */
    private String pairId;
    /**
     * -1 means the mate is on the same reference, which is what isMateOnSameChromosome tests.
     */
    private int referenceNr;
    private String referenceName;
    /**
     * -1 means reference name and length were not stored (version below 2); 0 means the mate is on
     * the same reference.
     */
    private int referenceLength;

    public PairedEndAnnotationImpl(int mainStart, int mainEnd, int matchCount, boolean isLeft,
                                   boolean reversed, int distance, int referenceNr,
                                   String referenceName, int referenceLength,
                                   String pairId) {
        // Delegates validation and field setup to the private constructor; only pairId is added
        // here, so sequenceId stays null.
        this(mainStart, mainEnd, matchCount, isLeft, reversed, distance, referenceNr,
             referenceName, referenceLength);
        this.pairId = pairId;
    }

    /**
     * @param referenceNr the number of the reference the mate was mapped to, -1 if the
     *                    mate was mapped to the same reference
     * @param referenceName the name of the reference the mate was mapped to, null if the
     *                      mate was mapped to the same reference
     * @param referenceLength the length of the reference the mate was mapped to, 0 if the
     *                      mate was mapped to the same reference
     */
    private PairedEndAnnotationImpl(int mainStart, int mainEnd, int matchCount, boolean isLeft, boolean reversed, int distance,
                                    int referenceNr, String referenceName, int referenceLength) {
        // The three checks enforce one rule, that referenceNr -1, referenceName null and
        // referenceLength 0 occur together or not at all. A referenceLength of -1 skips every
        // check. For example (3, "chr2", 5000) and (-1, null, 0) pass, while (3, null, 5000) fails
        // the second check and (-1, "chr2", 0) fails the first.
        if ((referenceLength != -1)
                && referenceNr == -1 &&
                !(referenceName == null && referenceLength == 0)) {
            throw new IllegalArgumentException("If mate is mapped to the same reference (marked by referenceNr == -1), the " +
                                               "referenceName must be null and referenceLength must be 0, " +
                                               "here referenceName was '" + referenceName + "' and referenceLength " +
                                               "was '" + referenceLength + "'");
        }
        if ((referenceLength != -1)
                && referenceName == null &&
                !(referenceNr == -1 && referenceLength == 0)) {
            throw new IllegalArgumentException("If mate is mapped to the same reference (marked by referenceName == null), the " +
                                               "referenceNr must be -1 and the referenceLength must be 0, " +
                                               "here referenceNr was '" + referenceNr + "' and referenceLength " +
                                               "was '" + referenceLength + "'");
        }
        // Catches the case the first two checks miss: length 0 with both nr and name set, such as
        // (3, "chr2", 0).
        if ((referenceLength == 0)
                && (referenceNr != -1 || referenceName != null)) {
            throw new IllegalArgumentException("If mate is mapped to the same reference (marked by referenceLength == 0), the " +
                                               "referenceName must be null and the referenceNr must be -1, " +
                                               "here referenceName was '" + referenceName + "' and referenceNr " +
                                               "was '" + referenceNr + "'");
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

    @Override
    public PairedEndAnnotation getMovedPairedEndAnnotation(int mainStart, int mainEnd, int distance,
                                                           boolean isLeft, boolean reversed,
                                                           int referenceNr, String referenceName,
                                                           int referenceLength) {
        PairedEndAnnotationImpl r = new PairedEndAnnotationImpl(mainStart, mainEnd, distance, isLeft,
                                                                reversed, distance,
                                                                referenceNr, referenceName, referenceLength);
        // The new position comes from the arguments, but the pair and sequence identity are
        // carried over so getPairId gives the same result for the moved annotation.
        r.pairId = this.pairId;
        r.sequenceId = this.sequenceId;
        return r;
    }

    /**
     * No-argument constructor used by clone and when restoring serialized state.
     */
    public PairedEndAnnotationImpl() {
    }

    /**
     * Returns which fields are stored: 0 without mainEnd and isLeft, 1 with them,
     * 2 also with the reference name and length.
     */
    @Override
    public int getVersion() {
        // Any stored reference length other than -1, including 0 for a same-reference mate, means
        // version 2. Otherwise a non-negative mainEnd gives 1, so shapes 1 and 2 from
        // restoreState, which set mainEnd to -1, give 0.
        if (referenceLength != -1) {
            return 2;
        }
        return mainEnd < 0 ? 0 : 1;
    }

    ////
    // implementation of PairedEndAnnotation

    /**{@inheritDoc}*/
    @Override
    public int getMainStart() {
        return mainStart;
    }

    /**{@inheritDoc}*/
    @Override
    public int getMainEnd() {
        // Version 0 instances hold mainEnd as -1, so returning it would pass off a marker as a
        // real coordinate.
        if (getVersion() < 1) {
            throw new IllegalStateException("mainEnd not stored with this version of PairedEndAnnotation");
        }
        return mainEnd;
    }

    @Override
    public int getMatchCount() {
        return matchCount;
    }

    @Override
    public boolean isLeft() {
        // In version 0 isLeft is never assigned by restoreState, so its value would mean nothing.
        if (getVersion() < 1) {
            throw new IllegalStateException("isLeft not stored with this version of PairedEndAnnotation");
        }
        return isLeft;
    }

    /**{@inheritDoc}*/
    @Override
    public boolean getReversed() {
        return reversed;
    }

    @Override
    public String getPairId(ScatteredLocalAlignment match) {
        // With neither a stored id nor a match there is nothing to build the id from.
        if (match == null && this.pairId == null) {
            throw new IllegalArgumentException("Either the pair id must be known or a match must be supplied");
        }
        if (this.pairId == null) {
            // The larger string goes first, so the result depends only on the two ids and not on
            // which mate is asking. For example, local id "b" with sequenceId "a" gives "ba", and
            // local id "a" with sequenceId "b" also gives "ba". Equal strings give sequenceId
            // followed by id.
            String id = IdStrategy.getLocalId(match.getId());
            if (id.compareTo(sequenceId) > 0) {
                return id + sequenceId;
            } else {
                return sequenceId + id;
            }
        } else {
            return pairId;
        }
    }

    /**{@inheritDoc}*/
    @Override
    public int getReferenceNr() {
        return referenceNr;
    }

    /**{@inheritDoc}*/
    @Override
    public String getReferenceName() {
        if (getVersion() < 2) {
            throw new IllegalStateException("getReferenceName not stored with this version of PairedEndAnnotation");
        }
        return referenceName;
    }

    /**{@inheritDoc}*/
    @Override
    public int getReferenceLength() {
        if (getVersion() < 2) {
            throw new IllegalStateException("getReferenceLength not stored with this version of PairedEndAnnotation");
        }
        return referenceLength;
    }

    /**{@inheritDoc}*/
    @Override
    public boolean isMateOnSameChromosome() {
        return getReferenceNr() == -1;
    }

    /**{@inheritDoc}*/
    @Override
    public int getEstimatedSizeInBytes() {
        // The fixed 128 bytes cover the object and its primitive fields. sequenceId adds two bytes
        // per char, so "read12" adds 12, and the two optional strings are sized by
        // EstimateSize.of.
        return 64 + 32 + 16 + 16
               + (sequenceId != null ? 2*sequenceId.length() : 0)
               + EstimateSize.of(pairId)
               + EstimateSize.of(referenceName)
               ;
    }

    ////
    // Annotation

    @Override
    public Object clone() {
        // Copies every field straight across without passing through constructor validation, so
        // the copy keeps the source's version and its pairId and sequenceId.
        PairedEndAnnotationImpl r = new PairedEndAnnotationImpl();
        r.mainStart = this.mainStart;
        r.mainEnd = this.mainEnd;
        r.distance = this.distance;
        r.matchCount = this.matchCount;
        r.isLeft = this.isLeft;
        r.reversed = this.reversed;
        r.sequenceId = this.sequenceId;
        r.referenceNr = this.referenceNr;
        r.referenceName = this.referenceName;
        r.referenceLength = this.referenceLength;
        r.pairId = this.pairId;
        return r;
    }

    ////
    // Object
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality depends on position, strand and reference number; distance, sequenceId, pairId,
        // referenceName and referenceLength are not compared.
        if (!(o instanceof PairedEndAnnotationImpl)) {
            return false;
        }
        PairedEndAnnotationImpl p = (PairedEndAnnotationImpl) o;
        if (this.mainStart != p.mainStart) {
            return false;
        }
        if (this.mainEnd != p.mainEnd) {
            return false;
        }
        if (this.matchCount != p.matchCount) {
            return false;
        }
        if (this.isLeft != p.isLeft) {
            return false;
        }
        if (this.reversed != p.reversed) {
            return false;
        }
        if (this.referenceNr != p.referenceNr) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds seven fields into the hash by repeated multiplication by 31, starting from 19.
        int hash = 19;
        hash = 31*hash + mainStart;
        hash = 31*hash + mainEnd;
        hash = 31*hash + distance;
        hash = 31*hash + matchCount;
        hash = 31*hash + (isLeft ? 1 : 0);
        hash = 31*hash + (reversed ? 1 : 0);
        hash = 31*hash + referenceNr;
        return hash;
    }

    @Override
    public String toString() {
        // sequenceId, referenceName and referenceLength are left out of the text.
        return "PairedEndAnnotation[" + mainStart + ", " + mainEnd + ", " + distance + ", " + matchCount
               + ", " + isLeft + ", " + reversed + ", " + referenceNr + ", " + pairId + "]"
               ;
    }

    ////
    // Replaceable
    @Override
    public void restoreState(Object internal) throws ObjectStreamException {
        // Each branch fills every field its shape carries and sets the rest to the markers
        // getVersion reads: shapes 1 and 2 become version 0, shape 3 version 1, and shapes 4 and 5
        // version 2 unless their stored referenceLength is -1. Any other object leaves the fields
        // unchanged.
        if (internal instanceof PairedEndAnnotationImplValue) {
            PairedEndAnnotationImplValue v = (PairedEndAnnotationImplValue) internal;
            distance = v.distance;
            mainStart = v.mainStart;
            // Forces version 0; isLeft is left as it was, since this shape has no such field.
            mainEnd = -1;
            matchCount = v.matchCount;
            reversed = v.reversed;
            sequenceId = v.sequenceId;
            referenceNr = v.referenceNr;
            referenceName = null;
            referenceLength = -1;
            pairId = null;
        } else if (internal instanceof PairedEndAnnotationImplValue2) {
            PairedEndAnnotationImplValue2 v = (PairedEndAnnotationImplValue2) internal;
            distance = v.distance;
            mainStart = v.mainStart;
            mainEnd = -1;
            matchCount = v.matchCount;
            reversed = v.reversed;
            sequenceId = v.sequenceId;
            referenceNr = v.referenceNr;
            referenceName = null;
            referenceLength = -1;
            pairId = null;
        } else if (internal instanceof PairedEndAnnotationImplValue3) {
            PairedEndAnnotationImplValue3 v = (PairedEndAnnotationImplValue3) internal;
            distance = v.distance;
            mainStart = v.mainStart;
            // Carries mainEnd and isLeft, but the reference name is cleared and the length set to
            // -1, so getVersion reports at most 1.
            mainEnd = v.mainEnd;
            matchCount = v.matchCount;
            isLeft = v.isLeft;
            reversed = v.reversed;
            sequenceId = v.sequenceId;
            referenceNr = v.referenceNr;
            referenceName = null;
            referenceLength = -1;
            pairId = null;
        } else if (internal instanceof PairedEndAnnotationImplValue4) {
            PairedEndAnnotationImplValue4 v = (PairedEndAnnotationImplValue4) internal;
            distance = v.distance;
            mainStart = v.mainStart;
            mainEnd = v.mainEnd;
            matchCount = v.matchCount;
            isLeft = v.isLeft;
            reversed = v.reversed;
            sequenceId = v.sequenceId;
            referenceNr = v.referenceNr;
            referenceName = v.referenceName;
            referenceLength = v.referenceLength;
            // Shape 4 has no pair id, so getPairId will rebuild one from a match.
            pairId = null;
        } else if (internal instanceof PairedEndAnnotationImplValue5) {
            PairedEndAnnotationImplValue5 v = (PairedEndAnnotationImplValue5) internal;
            distance = v.distance;
            mainStart = v.mainStart;
            mainEnd = v.mainEnd;
            matchCount = v.matchCount;
            isLeft = v.isLeft;
            reversed = v.reversed;
            sequenceId = v.sequenceId;
            referenceNr = v.referenceNr;
            referenceName = v.referenceName;
            referenceLength = v.referenceLength;
            pairId = v.pairId;
        }
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Writes the newest shape with every field, including the -1 markers, so restoreState's
        // last branch rebuilds the same state and version.
        PairedEndAnnotationImplValue5 v = new PairedEndAnnotationImplValue5();
        v.distance = distance;
        v.mainStart = mainStart;
        v.mainEnd = mainEnd;
        v.matchCount = matchCount;
        v.sequenceId = sequenceId;
        v.isLeft = isLeft;
        v.reversed = reversed;
        v.referenceNr = referenceNr;
        v.referenceName = referenceName;
        v.referenceLength = referenceLength;
        v.pairId = pairId;
        return v;
    }

}

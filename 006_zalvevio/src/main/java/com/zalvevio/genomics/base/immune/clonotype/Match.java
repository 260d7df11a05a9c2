/*
 * Records one aligned read for a clonotype: the read index, which mate or mates matched and in
 * which direction (a MatchType), the segment type, a reference identifier and the scored
 * alignment. pack and unpack write and read these fields in one fixed order, and subclasses can
 * add their own fields through the packInner, unpackInner and getEstimatedSizeInBytesInner hooks.
 * MutableMatchedReadsIdx collects match types per read index as a byte bitmask. When one mate
 * alone and both mates match in the same direction, it keeps the both-mates type. It is then
 * frozen into a MatchedReadsIdx for lookups. MatchType.get derives the type from a local
 * alignment's mate flags and reversal state.
 */
package com.zalvevio.genomics.base.immune.clonotype;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentWithScore;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;
import com.zalvevio.genomics.base.immune.TemporaryReadAnnotator;
import com.zalvevio.genomics.base.immune.clonotype.alignment.PairwiseAlignmentWithMotifPos;

import java.io.IOException;
import java.util.EnumSet;
import java.util.OptionalInt;
import java.util.Set;

import org.eclipse.collections.api.map.primitive.LongByteMap;
import org.eclipse.collections.api.map.primitive.MutableLongByteMap;
import org.eclipse.collections.impl.factory.primitive.LongByteMaps;

public class Match implements BytePackable, SizeEstimateable {
    /**
     * Fixed part of the size estimate: one long, three references and two ints' worth of bytes.
     * getEstimatedSizeInBytes adds the alignment's own estimate and any subclass extra on top.
     */
    private static final int BASE_SIZE = SizeUnit.LONGS.toBytes(1) + SizeUnit.REFERENCES.toBytes(2) + SizeUnit.INTS.toBytes(2) + SizeUnit.REFERENCES.toBytes(1);
    private long readIdx;
    private MatchType matchType;
    private SegmentType segmentType;
    private int referenceIdentifier;
    private AlignmentWithScore alignment;

    /**
     * Fields stay at their Java defaults until unpack fills them.
     */
    public Match() {
    }

    /**
     * Both the match type and the stored alignment come from the motif-aware wrapper. Only its
     * AlignmentWithScore is kept, so the motif position itself is not stored in this base class.
     */
    public Match(long readIdx, SegmentType segmentType, int referenceIdentifier, PairwiseAlignmentWithMotifPos alignment) {
        this.readIdx = readIdx;
        this.matchType = alignment.getMatchType();
        this.segmentType = segmentType;
        this.referenceIdentifier = referenceIdentifier;
        this.alignment = alignment.getAlignmentWithScore();
    }

    public Match(AbstractClonotypeEntryBuilders.ProcessedRead processedRead, SegmentType segmentType) {
        this(processedRead.getReadIdx(), segmentType, processedRead.getReferenceIdentifier(), processedRead.getAlignment());
    }

    public long getReadIdx() {
        return this.readIdx;
    }

    public MatchType getMatchType() {
        return this.matchType;
    }

    public SegmentType getSegmentType() {
        return this.segmentType;
    }

    public int getReferenceIdentifier() {
        return this.referenceIdentifier;
    }

    /**
     * The base class keeps no read motif, so this always returns empty here; subclasses may
     * override it.
     */
    protected OptionalInt getReadMotif() {
        return OptionalInt.empty();
    }

    protected AlignmentWithScore getAlignmentResult() {
        return this.alignment;
    }

    @Override
    public int getEstimatedSizeInBytes() {
        int size = BASE_SIZE;
        // The subclass hook is summed before the alignment, so the alignment must be set by this
        // point.
        size += this.getEstimatedSizeInBytesInner();
        size += this.alignment.getEstimatedSizeInBytes();
        return size;
    }

    protected int getEstimatedSizeInBytesInner() {
        return 0;
    }

    /**
     * Field order here is the wire format; unpack must read in exactly this order, and subclass
     * data always comes last via packInner.
     */
    public void pack(BytePackingOutputStream stream) throws IOException {
        stream.packLong(this.readIdx);
        stream.packEnum(this.matchType);
        stream.packEnum(this.segmentType);
        stream.packInt(this.referenceIdentifier);
        stream.packObject(this.alignment, false);
        this.packInner(stream);
    }

    protected void packInner(BytePackingOutputStream stream) throws IOException {
    }

    /**
     * Mirrors pack field for field; changing either method alone would misread every later field
     * in the stream.
     */
    public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
        this.readIdx = stream.unpackLong();
        this.matchType = (MatchType)stream.unpackEnum(MatchType.class);
        this.segmentType = (SegmentType)stream.unpackEnum(SegmentType.class);
        this.referenceIdentifier = stream.unpackInt();
        this.alignment = (AlignmentWithScore)stream.unpackObject();
        this.unpackInner(stream);
    }

    protected void unpackInner(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
    }

    /**
     * Maps each read index to a byte whose bit n is set when the MatchType with ordinal n was
     * seen. The seven constants use bits 0 to 6, so one byte holds them all.
     */
    static class MutableMatchedReadsIdx {
        private final MutableLongByteMap idxWithMatchType = LongByteMaps.mutable.empty();

        // Each set bit of the byte marks the match type with that ordinal
        private static Set<MatchType> toSet(byte b) {
            // Example: b = 6 (binary 110) sets bits 1 and 2, giving {R1_FWD, R2_REV}; b = 0 gives
            // an empty set.
            Set<MatchType> result = EnumSet.noneOf(MatchType.class);

            for (MatchType type : MatchType.values()) {
                if ((b & 1 << type.ordinal()) != 0) {
                    result.add(type);
                }
            }

            return result;
        }

        public void add(long readIdx, MatchType matchType) {
            // A primitive map returns 0 for an absent key, so a new read index starts with no
            // match types.
            byte existing = this.idxWithMatchType.get(readIdx);
            Set<MatchType> existingSet = toSet(existing);
            boolean add = true;
            MatchType remove = null;

            // Only the first existing type that covers the same mate in the same direction is
            // considered. If the new type has both mates, it replaces that one. Otherwise the new
            // single-mate type is dropped. Example: existing R1_FWD (bit 1), adding R1_FWD_R2_REV
            // (bit 5) clears bit 1 and sets bit 5, giving 32. Adding R1_FWD when R1_FWD_R2_REV is
            // already there changes nothing. Re-adding the same type just sets its bit again.
            for (MatchType existingMatchType : existingSet) {
                if (existingMatchType != matchType && existingMatchType.isSameReadAndDirection(matchType)) {
                    if (matchType.hasBothR1AndR2()) {
                        add = true;
                        remove = existingMatchType;
                    } else {
                        add = false;
                    }
                    break;
                }
            }

            if (add) {
                // Ordinals stay at 6 or below, so the shift never reaches the byte's sign bit.
                byte newValue = (byte)(existing | 1 << matchType.ordinal());
                if (remove != null) {
                    newValue &= ~(1 << remove.ordinal());
                }

                this.idxWithMatchType.put(readIdx, newValue);
            }

        }

        /**
         * Wraps the map's toImmutable result for read-only lookups.
         */
        public MatchedReadsIdx toImmutable() {
            return new MatchedReadsIdx(this.idxWithMatchType);
        }
    }

    public static class MatchedReadsIdx {
        private final LongByteMap idxWithMatchType;

        private MatchedReadsIdx(MutableLongByteMap mutable) {
            this.idxWithMatchType = mutable.toImmutable();
        }

        /**
         * An index never added reads as 0 and so yields an empty set.
         */
        public Set<MatchType> getMatchTypes(long readIdx) {
            byte value = this.idxWithMatchType.get(readIdx);
            return Match.MutableMatchedReadsIdx.toSet(value);
        }

        public boolean isEmpty() {
            return this.idxWithMatchType.isEmpty();
        }
    }

    /**
     * Each mate direction is a tri-state: true means forward, false means reversed, and null means
     * that mate is not part of the match. INVALID leaves both null.
     */
    public static enum MatchType {
        R1_REV(false, (Boolean)null),
        R1_FWD(true, (Boolean)null),
        R2_REV((Boolean)null, false),
        R2_FWD((Boolean)null, true),
        R1_REV_R2_FWD(false, true),
        R1_FWD_R2_REV(true, false),
        INVALID((Boolean)null, (Boolean)null);

        private final Boolean read1Forward;
        private final Boolean read2Forward;

        private MatchType(Boolean read1Forward, Boolean read2Forward) {
            // A type covering both mates must have them pointing in opposite directions, so the
            // pair constants are the only two valid combinations.
            if (read1Forward != null && read2Forward != null && read1Forward.equals(read2Forward)) {
                throw new IllegalArgumentException("R1 and R2 cannot point in the same direction");
            } else {
                this.read1Forward = read1Forward;
                this.read2Forward = read2Forward;
            }
        }

        /**
         * True for any type involving R2, including the R2-only types, not just the two-mate
         * types.
         */
        public boolean isPaired() {
            return this.read2Forward != null;
        }

        public boolean hasBothR1AndR2() {
            return this.read1Forward != null && this.read2Forward != null;
        }

        /**
         * The asked-for mate must be part of this type; unboxing its null direction would throw
         * NullPointerException.
         */
        public boolean isReversed(boolean isR1) {
            if (isR1) {
                return !this.read1Forward;
            } else {
                return !this.read2Forward;
            }
        }

        /**
         * Meant for single-mate types only. The two-mate types are rejected explicitly, and
         * INVALID reaches the R2 branch with a null direction.
         */
        public boolean isReversed() {
            if (this.hasBothR1AndR2()) {
                throw new IllegalStateException("Cannot tell if the read is reversed as it has both R1 and R2");
            } else if (this.read1Forward != null) {
                return !this.read1Forward;
            } else {
                return !this.read2Forward;
            }
        }

        /**
         * Splits a two-mate type into its R1 part. The final branch cannot be reached, because
         * only the two listed constants pass hasBothR1AndR2.
         */
        public MatchType getR1() {
            if (!this.hasBothR1AndR2()) {
                throw new IllegalStateException("Cannot use this method when not both R1 and R2 are present");
            } else if (this == R1_REV_R2_FWD) {
                return R1_REV;
            } else if (this == R1_FWD_R2_REV) {
                return R1_FWD;
            } else {
                throw new IllegalStateException("Did not expect to get here");
            }
        }

        public MatchType getR2() {
            if (!this.hasBothR1AndR2()) {
                throw new IllegalStateException("Cannot use this method when not both R1 and R2 are present");
            } else if (this == R1_REV_R2_FWD) {
                return R2_FWD;
            } else if (this == R1_FWD_R2_REV) {
                return R2_REV;
            } else {
                throw new IllegalStateException("Did not expect to get here");
            }
        }

        /**
         * Returns the single-mate type of whichever mate is reversed: R1_REV for R1_REV_R2_FWD and
         * R2_REV for R1_FWD_R2_REV.
         */
        public MatchType getInRev() {
            if (!this.hasBothR1AndR2()) {
                throw new IllegalStateException("Cannot use this method when not both R1 and R2 are present");
            } else if (this == R1_REV_R2_FWD) {
                return R1_REV;
            } else if (this == R1_FWD_R2_REV) {
                return R2_REV;
            } else {
                throw new IllegalStateException("Did not expect to get here");
            }
        }

        /**
         * Example: R1_FWD_R2_REV gives {R1_FWD, R2_REV}; R2_REV or INVALID gives a one-element set
         * of itself.
         */
        public Set<MatchType> getMatchTypesWithJustR1OrR2() {
            if (this.hasBothR1AndR2()) {
                return Set.of(this.getR1(), this.getR2());
            } else {
                return Set.of(this);
            }
        }

        /**
         * Two-mate types and INVALID go through getReadInRev, which throws IllegalStateException
         * for INVALID because it lacks both mates.
         */
        public BasicSequence getRead(BasicSequence r1, BasicSequence r2) {
            switch(this) {
            case INVALID:
            case R1_FWD_R2_REV:
            case R1_REV_R2_FWD:
                return this.getReadInRev(r1, r2);
            case R1_FWD:
            case R1_REV:
                return r1;
            case R2_FWD:
            case R2_REV:
                return r2;
            default:
                throw new IllegalStateException("Unknown match type " + this);
            }
        }

        /**
         * Picks the sequence of the reversed mate, matching the choice made by getInRev.
         */
        public BasicSequence getReadInRev(BasicSequence r1, BasicSequence r2) {
            if (this.hasBothR1AndR2()) {
                switch(this) {
                case INVALID:
                case R1_FWD:
                case R1_REV:
                case R2_FWD:
                case R2_REV:
                    throw new IllegalStateException("Unexpected match type " + this);
                case R1_FWD_R2_REV:
                    return r2;
                case R1_REV_R2_FWD:
                    return r1;
                default:
                    throw new IllegalStateException("Unknown match type " + this);
                }
            } else {
                throw new IllegalStateException("Cannot use this method on a match type that does not have both R1 and R2");
            }
        }

        /**
         * Compares R1 direction first when both types define it, and that result decides even if
         * R2 differs. Only otherwise is R2 compared. Types sharing no mate give false. Example:
         * R1_REV_R2_FWD against R2_FWD has no R1 on one side, so R2 decides: true versus true,
         * giving true. R1_FWD against R2_FWD gives false.
         */
        public boolean isSameReadAndDirection(MatchType other) {
            if (this == other) {
                return true;
            } else {
                Boolean sameR1 = equalIfNotNull(this.read1Forward, other.read1Forward);
                if (sameR1 != null) {
                    return sameR1;
                } else {
                    Boolean sameR2 = equalIfNotNull(this.read2Forward, other.read2Forward);
                    return sameR2 == null ? false : sameR2;
                }
            }
        }

        /**
         * A non-paired alignment always uses the left side. For a paired alignment, the side
         * chosen is the one holding the reversed mate, consistent with getReadInRev. Single-mate
         * types and INVALID are rejected there.
         */
        public boolean isUseLeft(ScatteredLocalAlignment alignment) {
            if (!(alignment instanceof PairedEndLocalAlignment)) {
                return true;
            } else {
                PairedEndLocalAlignment pairedAlignment = (PairedEndLocalAlignment)alignment;
                switch(this) {
                case INVALID:
                case R1_FWD:
                case R1_REV:
                case R2_FWD:
                case R2_REV:
                    throw new IllegalArgumentException("Unexpected match type " + this);
                case R1_FWD_R2_REV:
                    return !isLeftR1(pairedAlignment);
                case R1_REV_R2_FWD:
                    return isLeftR1(pairedAlignment);
                default:
                    throw new IllegalArgumentException("Unknown match type " + this);
                }
            }
        }

        /**
         * Returns null when either side is undefined, so callers can tell "no shared mate" apart
         * from "different direction".
         */
        private static Boolean equalIfNotNull(Boolean b1, Boolean b2) {
            return b1 != null && b2 != null ? b1.equals(b2) : null;
        }

        /**
         * For a paired alignment, the reversal flags of left and right are assigned to R1 and R2
         * according to which side carries the first-segment flag. Both reversed or both forward
         * yields INVALID. For a single alignment, the mate comes from the read annotator and the
         * direction from ReverseTools.
         */
        public static MatchType get(ScatteredLocalAlignment match) {
            if (match instanceof PairedEndLocalAlignment) {
                PairedEndLocalAlignment pela = (PairedEndLocalAlignment)match;
                boolean leftR1 = isLeftR1(pela);
                boolean isR1Reversed;
                boolean isR2Reversed;
                if (leftR1) {
                    isR1Reversed = ReverseTools.isLeftReversed(pela);
                    isR2Reversed = ReverseTools.isRightReversed(pela);
                } else {
                    isR1Reversed = ReverseTools.isRightReversed(pela);
                    isR2Reversed = ReverseTools.isLeftReversed(pela);
                }

                if (isR1Reversed && isR2Reversed) {
                    return INVALID;
                } else if (!isR1Reversed && !isR2Reversed) {
                    return INVALID;
                } else {
                    return isR1Reversed ? R1_REV_R2_FWD : R1_FWD_R2_REV;
                }
            } else {
                BasicSequence basicSequence = match.getBasicSequence();
                boolean isR1 = TemporaryReadAnnotator.isR1(basicSequence);
                boolean isReversed = ReverseTools.isReversed(match);
                if (isR1) {
                    return isReversed ? R1_REV : R1_FWD;
                } else {
                    return isReversed ? R2_REV : R2_FWD;
                }
            }
        }

        /**
         * The left side counts as R1 only when its flags contain FIRST_SEGMENT; otherwise the
         * right side is treated as R1.
         */
        public static boolean isLeftR1(PairedEndLocalAlignment pela) {
            return pela.getLeftLocalAlignment().getFlags().contains(AlignmentFlag.FIRST_SEGMENT);
        }
    }
}

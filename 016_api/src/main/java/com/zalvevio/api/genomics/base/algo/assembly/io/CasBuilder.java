/*
 * Declares a sink for CAS alignment data: callers feed it references through addReference and one
 * entry per read through addMatch or addNoMatch. ReferenceInfo and MatchInfo are the value objects
 * passed in, carrying numbers plus sets drawn from the ReferenceFlags and MatchFlags enums. Apart
 * from unpack and its lazily cached end position, MatchInfo does not change after construction;
 * its adjusted methods return either this or a new MatchInfo that shares the unchanged flag set
 * and arrays. MatchInfo can also be written to and read back from byte-packing streams, with pack
 * and unpack walking the fields in the same order, and it reports an estimated memory size.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public interface CasBuilder
extends CasMetaDataBuilder
{
  /**
   * Properties of a single match held in MatchInfo's flag set; isReversed, isPaired and hasQuality
   * test REVERSED, PART_OF_PAIR and HAS_QUALITY.
   */
  public enum MatchFlags { REVERSED, MULTI_MATCH, PART_OF_PAIR, HAS_QUALITY, WRAPPED, READ_CONVERSION, REFERENCE_CONVERSION }

  /**
   * CIRCULAR is the one constant read here, by isCircular and withCircularity; with the fifteen
   * unused constants there are sixteen in all, so CasIoTools.writeEnumSet would write this enum as
   * exactly two bytes, one bit per constant in declaration order.
   */
  public enum ReferenceFlags { CIRCULAR,
                               UNUSED_1, UNUSED_2, UNUSED_3, UNUSED_4, UNUSED_5,
                               UNUSED_6, UNUSED_7, UNUSED_8, UNUSED_9, UNUSED_10,
                               UNUSED_11, UNUSED_12, UNUSED_13, UNUSED_14, UNUSED_15 }

  /**
   * Add a single reference entry.
   */
  public void addReference(ReferenceInfo reference) throws IOException, PersistenceException, InterruptedException;

  /**
   * Add an empty entry.
   */
  public void addNoMatch() throws IOException, PersistenceException, InterruptedException;
  /**
   * Add a single match entry.
   */
  public void addMatch(MatchInfo match) throws IOException, PersistenceException, InterruptedException;

  /**
   * Represent a CAS reference.
   */
  public static final class ReferenceInfo
  implements CasData.CasReference
  {
    /**
     * Keeps the given flag set itself, not a copy, so later changes to that set show through
     * getFlags, equals and hashCode.
     */
    public ReferenceInfo(int referenceLength, int referenceNumber, Set<ReferenceFlags> flags)
    {
      this.referenceLength = referenceLength;
      this.referenceNumber = referenceNumber;
      this.flags = flags;
    }

    @Override
    public int getReferenceNumber()
    {
      return referenceNumber;
    }

    @Override
    public int getReferenceLength()
    {
      return referenceLength;
    }

    @Override
    public Set<ReferenceFlags> getFlags()
    {
      return flags;
    }

    public boolean isCircular()
    {
      return flags.contains(ReferenceFlags.CIRCULAR);
    }
    
    /**
     * Returns this when the circularity already matches; otherwise it copies the flags before
     * adding or removing CIRCULAR, so the original set is left untouched.
     */
    public ReferenceInfo withCircularity(boolean isCircular)
    {
      if (isCircular == isCircular())
        return this;
      
      // EnumSet.copyOf accepts an EnumSet of any size or a non-empty other collection; an empty
      // set of another kind makes it throw IllegalArgumentException.
      Set<ReferenceFlags> newFlags = EnumSet.copyOf(flags);
      if (isCircular)
        newFlags.add(ReferenceFlags.CIRCULAR);
      else
        newFlags.remove(ReferenceFlags.CIRCULAR);
      
      return new ReferenceInfo(referenceLength, referenceNumber, newFlags);
    }

    @Override
    public boolean equals(Object obj)
    {
      if (obj == this)
        return true;

      if (!(obj instanceof ReferenceInfo))
      {
        return false;
      }
      ReferenceInfo other = (ReferenceInfo) obj;

      // Flags compare by Set.equals, so two ReferenceInfo objects with equal numbers and the same
      // flag members are equal whatever Set implementation each holds.
      return
            this.referenceLength == other.referenceLength &&
            this.referenceNumber == other.referenceNumber &&
            this.flags.equals(other.flags);
    }

    @Override
    public int hashCode()
    {
      // Combines the same three fields equals uses, keeping equal objects on equal hash codes.
      int result = 19;

      result = 31 * result + this.referenceLength;
      result = 31 * result + this. referenceNumber;
      result = 31 * result + this.flags.hashCode();

      return result;
    }

    @Override
    public String toString()
    {
      // Prints length, number and flags in that order, for example ReferenceInfo[1000, 3,
      // [CIRCULAR]].
      return
        "ReferenceInfo[" +
        referenceLength + ", " +
        referenceNumber + ", " +
        flags +
        "]";
    }

    private final int referenceLength;
    private final int referenceNumber;
    private final Set<ReferenceFlags> flags;
  }

  /**
   * Represent a CAS read with potential matches.
   */
  public static final class MatchInfo
  implements CasData.CasMatch, Serializable, SizeEstimateable, BytePackable, RnaSeqMatchInfo
  {
    /**
     * Create a new match info object without counting of multiple alignments
     * for the match.
     *
     * @param referenceNumber the reference number
     * @param referencePosition the reference position
     * @param multiMatchCount how many times the match was made to different
     *   places in the reference
     * @param matchData the match data
     */
    public MatchInfo(int referenceNumber, int referencePosition, Set<MatchFlags> flags, int multiMatchCount, byte quality, byte[] matchData)
    {
      // alignmentNumber 0 with alignmentCount 1 marks a lone alignment, which toString shows as
      // 1/1; the null gap arrays make isSplicedMatch false.
      this.referenceNumber = referenceNumber;
      this.referencePosition = referencePosition;
      this.flags = flags;
      this.multiMatchCount = multiMatchCount;
      this.quality = quality;
      this.matchData = matchData;
      this.alignmentNumber = 0;
      this.alignmentCount = 1;
      this.gapPositions = null;
      this.gapSizes = null;
    }

    /**
     * Create a new match info object with counting of multiple alignments
     * for the match, but without spliced alignment support.
     */
    public MatchInfo(int referenceNumber, int referencePosition, Set<MatchFlags> flags, int multiMatchCount, byte quality, byte[] matchData,
                      int alignmentNumber, int alignmentCount)
    {
      this.referenceNumber = referenceNumber;
      this.referencePosition = referencePosition;
      this.flags = flags;
      this.multiMatchCount = multiMatchCount;
      this.quality = quality;
      this.matchData = matchData;
      this.alignmentNumber = alignmentNumber;
      this.alignmentCount = alignmentCount;
      this.gapPositions = null;
      this.gapSizes = null;
    }

    /**
     * Create a new match info object with counting of multiple alignments
     * for the match, also with spliced alignment support.
     * A spliced alignment has non-null, non-empty gapSizes.
     */
    public MatchInfo(int referenceNumber, int referencePosition, Set<MatchFlags> flags, int multiMatchCount, byte quality, byte[] matchData,
                      int alignmentNumber, int alignmentCount, int[] gapPosition, int[] gapSize)
    {
      // The gap arrays are stored as given and read pairwise by index in toString, so gapSize
      // needs at least as many entries as gapPosition whenever gapPosition is non-null.
      this.referenceNumber = referenceNumber;
      this.referencePosition = referencePosition;
      this.flags = flags;
      this.multiMatchCount = multiMatchCount;
      this.quality = quality;
      this.matchData = matchData;
      this.alignmentNumber = alignmentNumber;
      this.alignmentCount = alignmentCount;
      this.gapPositions = gapPosition;
      this.gapSizes = gapSize;
    }

    /**
     * Return a match info that is like this one, except the reference
     * position has been adjusted by adding an offset.
     * 
     * @param referencePositionOffset the offset
     * @return a match info with an adjusted reference position, or 
     *   <code>this</code> if the requested adjustment was zero
     */
    public MatchInfo adjustedReferencePosition(int referencePositionOffset)
    {
      // Zero offset returns this; any other offset yields a copy sharing this object's flag set,
      // matchData and gap arrays with only referencePosition moved, e.g. 120 with offset -20 gives
      // 100.
      if (referencePositionOffset == 0)
        return this;
      
      return new MatchInfo(
              referenceNumber,
              referencePosition + referencePositionOffset,
              flags,
              multiMatchCount,
              quality,
              matchData,
              alignmentNumber,
              alignmentCount,
              gapPositions,
              gapSizes);
    }
    
    /**
     * Return a match info that is like this one, except it has been
     * adjusted for trimming in a calling read.
     * 
     * @param possiblyTrimmedRead a read that may have been trimmed
     *
     * @return a match info that matches the given calling read, or
     *   <code>this</code> if no trim adjustment is required
     */
    public MatchInfo adjustedForTrimming(BasicSequence possiblyTrimmedRead)
    {
      // Untrimmed reads leave the match unchanged. For a trimmed read the counts come from the
      // good region: with length 100, a first position minimum of 10 and a last position maximum
      // of 90, trimFrontCount is 10 and trimBackCount is 100 - 90 = 10.
      if (TrimTools.isTrimmed(possiblyTrimmedRead))
      {
        Region trim = TrimTools.getGoodRegion(possiblyTrimmedRead);
        
        int trimFrontCount = trim.getFirstPos().getMin();
        int trimBackCount = possiblyTrimmedRead.getLength() - trim.getLastPos().getMax();
        
        // A good region that starts at 0 and reaches the full read length needs no adjustment.
        if (trimFrontCount == 0 && trimBackCount == 0)
          return this;
      
        // Only matchData is rewritten, by CasTools.getTrimAdjusted; the reference position and
        // every other field carry over.
        return new MatchInfo(
                referenceNumber,
                referencePosition,
                flags,
                multiMatchCount,
                quality,
                CasTools.getTrimAdjusted(matchData, trimFrontCount, trimBackCount),
                alignmentNumber,
                alignmentCount,
                gapPositions,
                gapSizes);
      }
      
      return this;
    }
    
    /**
     * Return a match info that is like this one, except it has been
     * adjusted for potential wrapping on a circular target sequence.
     * 
     * @param reference the reference definition
     * @return a wrapping-adjusted match info, or <code>this</code> if the
     *  reference is not circular or if there was no wrapping
     */
    public MatchInfo adjustedForWrapping(ReferenceInfo reference)
    {
      // Non-circular references never wrap, so the match is returned as is.
      if (!reference.isCircular())
        return this;
      
      int refLen = reference.getReferenceLength();
      
      int matchStartPos = getMatchStartPosition();
      int startPos = referencePosition - matchStartPos;
      
      // How many whole reference lengths?
      int offset = 0;
      // Adds whole reference lengths until the start is no longer negative: with refLen 1000,
      // referencePosition 5 and a match start of 20, startPos is -15, offset becomes 1000 and the
      // result sits at 1005. The loop needs refLen to be positive whenever startPos is negative,
      // since only a growing offset ends it.
      while ((startPos + offset) < 0)
      {
        offset += refLen;
      }
      
      // A start already at zero or above leaves offset 0, and adjustedReferencePosition then
      // returns this.
      return adjustedReferencePosition(offset);
    }
  
    @Override
    public int getReferenceNumber()
    {
      return referenceNumber;
    }

    @Override
    public int getReferencePosition()
    {
      return referencePosition;
    }

    @Override
    public int getMultiMatchCount()
    {
      return multiMatchCount;
    }

    @Override
    public byte[] getMatchData()
    {
      return matchData;
    }

    @Override
    public Set<MatchFlags> getFlags()
    {
      return flags;
    }

    @Override
    public int getAlignmentNumber()
    {
      return alignmentNumber;
    }

    @Override
    public int getAlignmentCount()
    {
      return alignmentCount;
    }
  
    @Override
    public byte getQuality()
    {
      return quality;
    }
  
    public boolean hasQuality()
    {
      return flags.contains(MatchFlags.HAS_QUALITY);
    }

    /**
     * Return the gap start positions.
     * 
     * @return the start positions of the gaps
     */
    public int[] getGapPositions()
    {
      return gapPositions;
    }

    /**
     * Return the gap sizes
     * 
     * @return the sizes of the gaps.
     */
    public int[] getGapSizes()
    {
      return gapSizes;
    }
    
    @Override
    public boolean isSplicedMatch() {
      // Only gapSizes decides splicing: null or empty means unspliced, whatever gapPositions
      // holds.
      return (this.gapSizes != null && this.gapSizes.length > 0);
    }
    
    @Override
    public boolean isReversed() {
      return flags.contains(MatchFlags.REVERSED);
    }
    
    public boolean isPaired() {
      return flags.contains(MatchFlags.PART_OF_PAIR);
    }
    
    public boolean isUniqueMatch() {
      // Exactly one placement counts as unique; a count of 0 or above 1 does not.
      return (multiMatchCount == 1);
    }
    
    @Override
    public int getReferenceStartPosition() {
      return getReferencePosition();
    }
    
    @Override
    public int getReferenceEndPosition()
    {
      // Computed once from matchData and kept in a transient field, so after Java deserialization
      // it is recomputed on first use; start 100 with 50 main residues gives 150.
      if (cachedReferenceEndPosition == null)
      {
        cachedReferenceEndPosition = getReferenceStartPosition() + CasTools.getMainResidueCount(matchData);
      }
      return cachedReferenceEndPosition;
    }
    
    @Override
    public int getMatchStartPosition()
    {
      // Both match positions are read by CasTools from the start of matchData, offset 0.
      return CasTools.getMatchStartPosition(matchData, 0);
    }

    @Override
    public int getMatchEndPosition()
    {
      return CasTools.getMatchEndPosition(matchData, 0);
    }

    @Override
    public boolean equals(Object obj)
    {
      if (obj == this)
        return true;

      if (!(obj instanceof MatchInfo))
      {
        return false;
      }
      MatchInfo other = (MatchInfo) obj;

      // Arrays compare by content through Arrays.equals, where two nulls are equal; the cached end
      // position is left out because it is derived from referencePosition and matchData.
      return
            this.referenceNumber == other.referenceNumber &&
            this.referencePosition == other.referencePosition &&
            this.flags.equals(other.flags) &&
            this.multiMatchCount == other.multiMatchCount &&
            this.alignmentNumber == other.alignmentNumber &&
            this.alignmentCount == other.alignmentCount &&
            this.quality == other.quality &&
            Arrays.equals(this.matchData, other.matchData) &&
            Arrays.equals(this.gapPositions, other.gapPositions) &&
            Arrays.equals(this.gapSizes, other.gapSizes);
    }

    @Override
    public int hashCode()
    {
      // Uses the fields equals uses, hashing arrays by content with Arrays.hashCode, so equal
      // objects share a hash code.
      int result = 19;

      result = 31 * result + this.referenceNumber;
      result = 31 * result + this.referencePosition;
      result = 31 * result + this.flags.hashCode();
      result = 31 * result + this.multiMatchCount;
      result = 31 * result + this.alignmentNumber;
      result = 31 * result + this.alignmentCount;
      result = 31 * result + this.quality;
      result = 31 * result + Arrays.hashCode(this.matchData);
      result = 31 * result + Arrays.hashCode(this.gapPositions);
      result = 31 * result + Arrays.hashCode(this.gapSizes);
      return result;
    }

    @Override
    public String toString()
    {
      // Builds the bracketed tail: match data bytes as unsigned values, then optional gap pairs.
      // For matchData {3, -56} and no gaps the tail reads [3, 200]]; the first closing bracket
      // ends the byte list and the second closes MatchInfo[.
      StringBuilder sb = new StringBuilder();
      for (byte b : matchData)
      {
        if (sb.length() > 0)
        {
          sb.append(", ");
        }
        sb.append(0xff & b);
      }
      if (gapPositions != null)
      {
        sb.append("], ");
        for (int i = 0; i < gapPositions.length; i++)
        {
          if (i > 0)
          {
            sb.append(", ");
          }
          // Each gap prints as [size,position], size first, e.g. [500,42] for a gap of 500 at 42.
          sb.append("[");
          sb.append(gapSizes[i]);
          sb.append(',');
          sb.append(gapPositions[i]);
          sb.append("]");
        }
      }
      else
      {
        sb.append("]");
      }

      // alignmentNumber is shown one-based, so alignment 0 of 2 prints as 1/2.
      return
        "MatchInfo[" +
        referenceNumber + ", " +
        referencePosition + ", " +
        flags + ", " +
        multiMatchCount + ", " +
        (alignmentNumber + 1) + "/" +
        alignmentCount + ", " +
        quality + ", " +
        "[" + sb.toString() +
        "]";
    }

    /**
     * Leaves all fields at Java defaults; they are filled in only by unpack.
     */
    private MatchInfo()
    {
    }

    private int referenceNumber;
    private int referencePosition;
    private Set<MatchFlags> flags;
    private int multiMatchCount;
    private byte quality;
    private byte[] matchData;
    private int alignmentNumber;
    private int alignmentCount;
    private int[] gapPositions;
    private int[] gapSizes;
    /**
     * Null until getReferenceEndPosition first runs; transient so Java serialization does not
     * write it.
     */
    private transient Integer cachedReferenceEndPosition; // computed on demand

    /**
     * Writes fields in a fixed order that unpack reads back one for one, so changing either order
     * alone breaks round trips. Flags go out as a count followed by each constant.
     */
    public void pack(BytePackingOutputStream stream) throws IOException
    {
      stream.packNonNegativeInt(referenceNumber);
      // referencePosition goes through packNonNegativeInt, so it is expected to be zero or more at
      // this point.
      stream.packNonNegativeInt(referencePosition);

      stream.packNonNegativeInt(flags.size());
      for (MatchFlags f : flags)
      {
        stream.packEnum(f);
      }

      stream.packNonNegativeInt(multiMatchCount);
      stream.packByte(quality);
      stream.packByteArray(matchData);

      stream.packNonNegativeInt(alignmentNumber);
      stream.packNonNegativeInt(alignmentCount);

      stream.packIntArray(gapPositions);
      stream.packIntArray(gapSizes);
    }

    public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException
    {
      this.referenceNumber = stream.unpackNonNegativeInt();
      this.referencePosition = stream.unpackNonNegativeInt();

      // Flags always come back as a fresh EnumSet, whatever Set type the packed object held;
      // equals still holds since Set.equals compares members.
      this.flags = EnumSet.noneOf(MatchFlags.class);

      int flagCount = stream.unpackNonNegativeInt();
      for (int i = 0; i < flagCount; ++i)
      {
        this.flags.add((MatchFlags)stream.unpackEnum(MatchFlags.class));
      }

      this.multiMatchCount = stream.unpackNonNegativeInt();
      this.quality = stream.unpackByte();
      this.matchData = stream.unpackByteArray();

      this.alignmentNumber = stream.unpackNonNegativeInt();
      this.alignmentCount = stream.unpackNonNegativeInt();

      this.gapPositions = stream.unpackIntArray();
      this.gapSizes = stream.unpackIntArray();
    }

    /**
     * Fixed part of the size estimate: a constant 81 plus four references and five ints as
     * SizeUnit converts them.
     */
    private static final int BASE_SIZE =
              81 +
              SizeUnit.REFERENCES.toBytes(4) +
              SizeUnit.INTS.toBytes(5);

    /**
     * Adds one byte per matchData entry and one int per gap entry, counting a null gap array as
     * zero; matchData must be non-null here. With 12 match bytes and gap arrays of 2 each, the
     * variable part is 12 bytes plus 4 ints.
     */
    public int getEstimatedSizeInBytes()
    {
      return
              BASE_SIZE +
              SizeEstimateable.SizeUnit.BYTES.toBytes(matchData.length) +
              SizeEstimateable.SizeUnit.INTS.toBytes(
                      (gapPositions == null ? 0 : gapPositions.length) +
                      (gapSizes == null ? 0 : gapSizes.length)
                      );
    }

    private static final long serialVersionUID = 621829556746438837l;
  }
}

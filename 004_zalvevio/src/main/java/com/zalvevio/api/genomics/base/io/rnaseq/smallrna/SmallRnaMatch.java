/*
 * Holds one annotation result: the alignment, its Score category, a mismatch value, a feature id
 * string and an arrival index, with comparators that sort by id, by reference or by index. It can
 * be written out and read back with byte packing, and it reports an estimated memory size.
 */
package com.zalvevio.api.genomics.base.io.rnaseq.smallrna;

import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

public final class SmallRnaMatch implements Serializable, BytePackable, SizeEstimateable
{
  // Types and Constants
  
  public static final Comparator<SmallRnaMatch> FEATURE_ID_COMPARATOR = new Comparator<SmallRnaMatch>()
  {
    @Override
    public int compare(SmallRnaMatch o1, SmallRnaMatch o2)
    {
      return o1.featureId.compareTo(o2.featureId);
    }
  };
  
  /**
   * Orders by feature id, then by the alignment's reference number when the ids are equal.
   */
  public static final Comparator<SmallRnaMatch> FEATURE_ID_AND_REFERENCE_COMPARATOR = new Comparator<SmallRnaMatch>()
  {
    @Override
    public int compare(SmallRnaMatch o1, SmallRnaMatch o2)
    {
      final int result1 = o1.featureId.compareTo(o2.featureId);
      if(result1 != 0)
      {
        return result1;
      }
      return o1.getReferenceNr() - o2.getReferenceNr();
    }
  };
  
  public static final Comparator<SmallRnaMatch> REFERENCE_COMPARATOR = new Comparator<SmallRnaMatch>()
  {
    @Override
    public int compare(SmallRnaMatch o1, SmallRnaMatch o2)
    {
      return o1.getReferenceNr() - o2.getReferenceNr();
    }
  };
  
  /**
   * Orders by the index given at construction; SmallRnaAnnotationConsumer assigns it in add order.
   */
  public static final Comparator<SmallRnaMatch> MATCH_INDEX_COMPARATOR = new Comparator<SmallRnaMatch>()
  {
    @Override
    public int compare(SmallRnaMatch o1, SmallRnaMatch o2)
    {
      return o1.index - o2.index;
    }
  };
  // Private
  
  private static final long serialVersionUID = -656152395754929997L;
  
  /**
   * Fixed part of the size estimate: 32 bytes plus three references and two ints, as converted by
   * SizeUnit.
   */
  private static final int BASE_SIZE =
          + 32
          + SizeUnit.REFERENCES.toBytes(3)
          + SizeUnit.INTS.toBytes(2)
          ;
  // Data
  
  private CasBuilder.MatchInfo matchInfo;
  private SmallRnaMatchScorer.Score score;
  private int mismatch;
  private String featureId;
  private int index;

  // Constructors

  public SmallRnaMatch(String featureId,
                       SmallRnaMatchScorer.Score score,
                       int mismatches,
                       CasBuilder.MatchInfo matchInfo,
                       int index)
  {
    this.matchInfo = matchInfo;
    this.featureId = featureId;
    this.score = score;
    this.mismatch = mismatches;
    this.index = index;
  }

  /**
   * Leaves every field at its default value; unpack fills them.
   */
  private SmallRnaMatch()
  {
  }

  // API
  
  @Override
  public int getEstimatedSizeInBytes()
  {
    // A 10-character id adds SizeUnit.CHARS.toBytes(10) on top of BASE_SIZE and the match's own
    // estimate.
    return BASE_SIZE +
            SizeUnit.CHARS.toBytes(featureId.length()) +
            matchInfo.getEstimatedSizeInBytes();
  }

  @Override
  public void pack(BytePackingOutputStream stream) throws IOException
  {
    // unpack reads the same five values in this same order, so any change must be made in both
    // methods.
    stream.packObject(matchInfo, false);
    stream.packEnum(score);
    stream.packNonNegativeInt(mismatch);
    stream.packUnsharedString(featureId);
    stream.packNonNegativeInt(index);
  }

  @Override
  public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException
  {
    matchInfo = (CasBuilder.MatchInfo) stream.unpackObject();
    score = (SmallRnaMatchScorer.Score) stream.unpackEnum(SmallRnaMatchScorer.Score.class);
    mismatch = stream.unpackNonNegativeInt();
    featureId = stream.unpackUnsharedString();
    index = stream.unpackNonNegativeInt();
  }

  /**
   * Delegates to the stored alignment; both reference comparators rely on it.
   */
  public int getReferenceNr()
  {
    return matchInfo.getReferenceNumber();
  }

  public SmallRnaMatchScorer.Score getScore()
  {
    return score;
  }

  public int getIndex()
  {
    return index;
  }

  public String getFeatureId()
  {
    return featureId;
  }

  /**
   * Returns the value passed in, which the builder fills from its mismatches-allowed setting
   * rather than from a count per alignment.
   */
  public int getMismatches()
  {
    return mismatch;
  }

  @Override
  public String toString()
  {
    return "SmallRnaFeatureMatch["
            + index
            +                                                                         ", "
            + featureId
            +                                                                         ", "
            + score
            +                                                                         ", "
            + mismatch
            + ", ["
            + matchInfo.toString()
            + "]}";
  }

  public CasBuilder.MatchInfo getMatchInfo()
  {
    return matchInfo;
  }
}

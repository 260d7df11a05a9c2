/*
 * Holds a compact summary of an assembly cluster or of a bare sequence: name, lengths,
 * circularity, read counts, coverage and reference naming. Factory methods build it either from a
 * populated cluster or from a single sequence with zero counts. De novo results leave every
 * reference field null, which isDeNovo relies on. For serialization, writeReplace copies the
 * fields into a ClusterDigestValue, and restoreState copies them back into an instance made by the
 * package-private no-argument constructor, so both methods must list the same fields.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.table.ClusterDigestValue;

import java.io.ObjectStreamException;

final class ClusterDigest implements Replaceable
{
  //////////
  // PUBLIC FACTORY METHODS

  public static ClusterDigest of(final AssemblySequenceCluster cluster)
  {
    return new ClusterDigest(cluster);
  }

  public static ClusterDigest ofEmptyReadMapping(final Sequence reference)
  {
    // An empty read mapping keeps the sequence as its own reference, so its name and species names
    // fill the reference fields.
    return new ClusterDigest(reference, false);
  }
  
  public static ClusterDigest ofEmptyDeNovo(final Sequence contig)
  {
    // An empty de novo digest leaves the reference fields null, so isDeNovo returns true.
    return new ClusterDigest(contig, true);
  }

  //////////
  // PRIVATE CONSTRUCTORS

  private ClusterDigest(final AssemblySequenceCluster cluster)
  {
    // Consensus length and reference names are read only for reference-based results, and de novo
    // clusters store null there. The paired count is the grouped count of REGULAR sequences for
    // the argument 2.
    this(
      cluster.getName(),
      cluster.getMainSequenceLength(),
      cluster.isCircular(),
      cluster.isDeNovoResult() ? null : cluster.getConsensus().getSequence().getLength(),
      cluster.getMatchCount(),
      cluster.getBasicSequenceAccessor().getGroupedBasicSequenceCount(SequenceType.REGULAR, 2),
      cluster.getAverageCoverage(),
      cluster.isDeNovoResult() ?                null : cluster.getMainSequence().getName(),
      cluster.isDeNovoResult() ? null : cluster.getMainSequence().getCommonName(),
      cluster.isDeNovoResult() ? null : cluster.getMainSequence().getLatinName()
    );
  }

  private ClusterDigest(final Sequence cluster, final boolean isDeNovoResult)
  {
    // Circularity is the negation of isLinear. Consensus length is null, and all counts and the
    // coverage are zero, since a bare sequence carries no reads.
    this(
      cluster.getName(),
      cluster.getLength(),
      !cluster.isLinear(),
      null,
      0,
      0,
      0,
      isDeNovoResult ?                null : cluster.getName(),
      isDeNovoResult ? null : cluster.getCommonName(),
      isDeNovoResult ? null : cluster.getLatinName()
    );
  }


  private ClusterDigest(
    final String name,
    final int mainLength,
    final boolean isCircular,
    final Integer consensusLength,
    final long matchCount,
    final long pairedMatchCount,
    final double averageCoverage,
    final String referenceName,
    final String referenceSpeciesCommon,
    final String referenceSpeciesLatin)
  {
    this.name = name;
    this.mainLength = mainLength;
    this.isCircular = isCircular;
    this.consensusLength = consensusLength;
    // readCount is the sum of the plain match count and the paired count, so 10 matches and 4
    // paired ones record 14, while pairedMatchCount keeps the 4 separately.
    this.readCount = matchCount + pairedMatchCount;
    this.pairedMatchCount = pairedMatchCount;
    this.averageCoverage = averageCoverage;
    this.referenceName = referenceName;
    this.referenceSpeciesCommon = referenceSpeciesCommon;
    this.referenceSpeciesLatin = referenceSpeciesLatin;
  }

  //////////
  // BEHAVIOR

  public boolean isDeNovo()
  {
    // A null reference name is the marker for de novo digests, as the constructors set it.
    return referenceName == null;
  }

  public Chromosome asChromosome()
  {
    if (referenceName == null)
    {
      // Without a reference, the chromosome is named after the digest with a trailing " mapping"
      // suffix removed, so "chr1 mapping" yields "chr1".
      if (name.endsWith(" mapping"))
      {
        return new Chromosome(
          name.substring(0, name.lastIndexOf(" mapping")),
          mainLength, isCircular);
      }
      else
      {
        return new Chromosome(name, mainLength, isCircular);
      }
    }
    return new Chromosome(referenceName, mainLength, isCircular);
  }

  public int getConsensusLength()
  {
    // De novo digests report the main length as the consensus length; otherwise a missing
    // consensus length reads as 0.
    if (isDeNovo()) return mainLength;
    else return consensusLength == null ? 0 : consensusLength;
  }



  //////////
  // STANDARD INTERFACE METHODS

  @Override
  public int hashCode()
  {
    // Hashes the same ten fields that equals compares, using the Null helpers for nullable fields
    // and the usual high/low fold for longs, so equal digests hash alike.
    int result = 19;
    result = 31 * result + name.hashCode();
    result = 31 * result + mainLength;
    result = 31 * result + (isCircular ? 1 : 0);
    result = 31 * result + Null.hashCode(consensusLength);
    result = 31 * result + (int)(readCount ^ (readCount >>> 32));
    result = 31 * result + (int)(pairedMatchCount ^ (pairedMatchCount >>> 32));
    result = 31 * result + Double.hashCode(averageCoverage);
    result = 31 * result + Null.hashCode(referenceName);
    result = 31 * result + Null.hashCode(referenceSpeciesCommon);
    result = 31 * result + Null.hashCode(referenceSpeciesLatin);
    return result;
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj) return true;
    if (!(obj instanceof ClusterDigest)) return false;
    final ClusterDigest other = (ClusterDigest)obj;

    // Nullable fields go through Null.equals, and the rest are compared directly.
    return
      name.equals(other.name) &&
        mainLength == other.mainLength &&
        isCircular == other.isCircular &&
        Null.equals(consensusLength, other.consensusLength) &&
        readCount == other.readCount &&
        pairedMatchCount == other.pairedMatchCount &&
        averageCoverage == other.averageCoverage &&
        Null.equals(referenceName, other.referenceName) &&
        Null.equals(referenceSpeciesCommon, other.referenceSpeciesCommon) &&
        Null.equals(referenceSpeciesLatin, other.referenceSpeciesLatin);
  }

  @Override
  public String toString()
  {
    return "ClusterDigest[" + name +
      ", " + mainLength +
      ", " + isCircular +
      ", " + consensusLength +
      ", " + readCount +
      ", " + pairedMatchCount +
      ", " + averageCoverage +
      ", " + referenceName +
      ", " + referenceSpeciesCommon +
      ", " + referenceSpeciesLatin +
    "]";
  }

  //////////
  // FIELDS

  public String name;
  public int mainLength;
  public boolean isCircular;
  /**
   * Null when the length is unknown, as for de novo digests and bare sequences; getConsensusLength
   * maps it to a number.
   */
  private Integer consensusLength;
  public long readCount;
  public long pairedMatchCount;
  public double averageCoverage;
  public String referenceName;
  public String referenceSpeciesCommon;
  public String referenceSpeciesLatin;

  //////////
  // REPLACEMENT METHODS

  /**
   * Used when restoring the state from a <code>ClusterDigestValue</code>.
   */
  ClusterDigest()
  {}

  /**
   * See interface documentation.
   *
   * @param obj the <code>ClusterDigestValue</code> to restore the state from
   * @throws java.io.ObjectStreamException
   * @see com.zalvevio.data.bioinformatics.sequencecluster.table.ClusterDigestValue
   */
  @Override
  public void restoreState(final Object obj) throws ObjectStreamException
  {
    // The cast throws a ClassCastException for anything other than a ClusterDigestValue.
    final ClusterDigestValue value = (ClusterDigestValue)obj;
    name = value.name;
    mainLength = value.mainLength;
    isCircular = value.isCircular;
    consensusLength = value.consensusLength;
    readCount = value.readCount;
    pairedMatchCount = value.pairedMatchCount;
    averageCoverage = value.averageCoverage;
    referenceName = value.referenceName;
    referenceSpeciesCommon = value.referenceSpeciesCommon;
    referenceSpeciesLatin = value.referenceSpeciesLatin;
  }

  /**
   * See interface documentation.
   *
   * @return the replacement object for <code>this</code>
   * @throws java.io.ObjectStreamException
   */
  @Override
  public Object writeReplace() throws ObjectStreamException
  {
    // The digest itself is not written; only this field-for-field value object is.
    final ClusterDigestValue value = new ClusterDigestValue();
    value.name = name;
    value.mainLength = mainLength;
    value.isCircular = isCircular;
    value.consensusLength = consensusLength;
    value.readCount = readCount;
    value.pairedMatchCount = pairedMatchCount;
    value.averageCoverage = averageCoverage;
    value.referenceName = referenceName;
    value.referenceSpeciesCommon = referenceSpeciesCommon;
    value.referenceSpeciesLatin = referenceSpeciesLatin;
    return value;
  }
}

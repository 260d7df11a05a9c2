package com.zalvevio.api.base.bioinformatics.cloning;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * Element representing an end of a sequence.
 *
 */
public enum SequenceEnd {

  /**
   * The 5' end.
   */
  FIVE_PRIME("5'") {

    /**
     * {@inheritDoc}
     */
    @Override
    public SequenceEnd other() {
      return THREE_PRIME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPosition(int sequenceLength) {
      // The 5' end is position 0 whatever the sequence length, so the two ends are always exactly
      // sequenceLength apart.
      return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Interval getAnchoredInterval(int intervalLength, int sequenceLength, Region.Strand strand) {
      // The length check runs before the interval is built, so a negative or over-long length
      // fails with IllegalArgumentException.
      checkIntervalLength(intervalLength, sequenceLength);
      return Interval.createSimple(0, intervalLength, strand);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAnchored(Interval interval, int sequenceLength) {
      // Only the lowest first position is compared, so an interval of any length starting at 0
      // counts as anchored here.
      return interval.getFirstPos().getMin() == 0;
    }
  },

  /**
   * The 3' end.
   */
  THREE_PRIME("3'") {

    /**
     * {@inheritDoc}
     */
    @Override
    public SequenceEnd other() {
      return FIVE_PRIME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPosition(int sequenceLength) {
      // The 3' end is reported as the sequence length itself. This matches the end bound used by
      // getAnchoredInterval and isAnchored below.
      return sequenceLength;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Interval getAnchoredInterval(int intervalLength, int sequenceLength, Region.Strand strand) {
      checkIntervalLength(intervalLength, sequenceLength);
      // Example: intervalLength 4 and sequenceLength 10 give bounds 6 and 10. The length check
      // keeps the start from going below 0.
      return Interval.createSimple(sequenceLength - intervalLength, sequenceLength, strand);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAnchored(Interval interval, int sequenceLength) {
      // The end is compared with sequenceLength, the same value passed as the end bound when
      // building the anchored interval.
      return interval.getLastPos().getMax() == sequenceLength;
    }
  };


  /**
   * Short name of sequence end.
   */
  public final String shortName;


  /**
   * Construct instance.
   *
   * @param shortName the short name of the sequence end
   */
  private SequenceEnd(String shortName) {
    this.shortName = shortName;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return shortName;
  }


  /**
   * Get the other sequence end.
   *
   * @return the sequence end other than this sequence end
   */
  public abstract SequenceEnd other();

  /**
   * Get the position in a sequence of this end.
   *
   * @param sequenceLength the length of the sequence
   * @return the position
   */
  public abstract int getPosition(int sequenceLength);

  /**
   * Get an interval that starts or ends in this sequence end.
   *
   * @param intervalLength the length of the interval
   * @param sequenceLength the sequence length
   * @param strand the strand to assign to the interval
   * @return the interval
   */
  public abstract Interval getAnchoredInterval(int intervalLength, int sequenceLength, Region.Strand strand);

  /**
   * Test if an interval starts or ends in this sequence end.
   *
   * @param interval the interval
   * @param sequenceLength the sequence length
   * @return true if the interval is anchored in this end
   */
  public abstract boolean isAnchored(Interval interval, int sequenceLength);

  /**
   * Test if a region starts or ends in this sequence end.
   *
   * @param region the region
   * @param sequenceLength the sequence length
   * @return true if any interval of the region is anchored in this end
   */
  public boolean isAnchored(Region region, int sequenceLength) {
    // An empty region has no intervals, so it is never anchored.
    for (Interval interval : region) {
      if (isAnchored(interval, sequenceLength)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Validate interval length.
   *
   * @param intervalLength the interval length to validate
   * @param sequenceLength the allowed sequence length
   * @throws IllegalArgumentException if interval length is negative
   * @throws IllegalArgumentException if interval length is longer than sequence length
   */
  private static void checkIntervalLength(int intervalLength, int sequenceLength) {
    // Zero is allowed and yields an empty interval at this end.
    if (intervalLength < 0) {
      throw new IllegalArgumentException("Interval length cannot be negative: " + intervalLength);
    }
    // A length equal to the sequence length is allowed and spans the whole sequence.
    if (sequenceLength < intervalLength) {
      throw new IllegalArgumentException("Interval cannot be longer than sequence: " + intervalLength + "/" + sequenceLength);
    }
  }
}

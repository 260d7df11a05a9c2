/*
 * Builds a per-position coverage histogram for one chromosome from alignments pushed through put.
 * Every child alignment adds one to each position of its range. Linear chromosomes keep counts in
 * a sliding array that is drained into the IntStatsAccumulator as the start position moves on,
 * with skipped positions counted as zeros. Circular chromosomes keep a count for every position
 * until the end, since wrapped ranges add at low positions. getStats must come last and be called
 * once.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.DefaultSlidingIntArray;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.SlidingIntArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;

class CoverageCounter implements Target<ScatteredLocalAlignment>
{

  private final int chromosomeLength;
  private final IntStatsAccumulator histogram;
  /**
   * Exactly one of slidingCounts and circularCounts is non-null, chosen by
   * chromosome.isCircular(); each method branches on slidingCounts being null.
   */
  private final SlidingIntArray slidingCounts;
  /**
   * First position not yet drained into the histogram; only the linear branch uses it.
   */
  private int currentPosition = 0;
  private final IoArray.Session.Int circularCounts;

  CoverageCounter (Chromosome chromosome, Granularity granularity)
  {
    chromosomeLength = chromosome.getLength();
    histogram = new IntStatsAccumulator(chromosomeLength, granularity);
    if (chromosome.isCircular()) {
      circularCounts = IoArrayFactory.createIntArray(chromosomeLength).createSession();
      slidingCounts = null;
    }
    else {
      circularCounts = null;
      slidingCounts = new DefaultSlidingIntArray();
    }
  }

  @Override
  public void put (final ScatteredLocalAlignment alignment)
  {
    if (slidingCounts != null) {
      advanceTo(alignment.getMainStartPosition());
    }
    for (int i = 0; i < alignment.getChildLocalAlignmentCount(); ++i) {
      final BasicLocalAlignment child = alignment.getChildLocalAlignment(i);
      addRange(child.getMainStartPosition(), child.getMainEndPosition());
    }
  }

  void addRange (final int minPos, final int maxPos)
  {
    if (slidingCounts != null) {
      for (int pos = minPos; pos < maxPos; ++pos)
        slidingCounts.add(pos, 1);
    }
    else {
      // A range crossing the end is split, e.g. length 100 and range 95..105 counts 95..99 and
      // then 0..4.
      if (minPos < chromosomeLength && maxPos >= chromosomeLength) {
        for (int pos = minPos; pos < chromosomeLength; ++pos)
          circularCounts.add(pos, 1);
        for (int pos = 0; pos < maxPos - chromosomeLength; ++pos)
          circularCounts.add(pos, 1);
      }
      else {
        // Otherwise both ends are wrapped, e.g. 205..210 with length 100 counts 5..9; when mod0 is
        // not below mod1 the loop adds nothing.
        int mod0 = minPos % chromosomeLength;
        final int mod1 = maxPos % chromosomeLength;
        while (mod0 < mod1)
          circularCounts.add(mod0++, 1);
      }
    }
  }

  void advanceTo (final int position)
  {
    if (currentPosition == position)
      return;
    // Draining happens only in steps of at least 1024 positions. A position at or past the
    // chromosome end always drains, which is how getStats flushes the tail.
    if (position < chromosomeLength && position < currentPosition + 1024)
      return;
    final int[] removed = slidingCounts.dropUntil(position, null);
    for (final int value : removed)
      histogram.add(value);
    // Positions between the drained counts and the target had no entry, e.g. currentPosition 0,
    // target 2000 and 1500 removed counts give 500 zeros.
    final int additionalZeros = position - (currentPosition + removed.length);
    histogram.addZeros(additionalZeros);
    currentPosition = position;
  }

  IntStatsData getStats ()
  {
    if (slidingCounts != null) {
      advanceTo(chromosomeLength);
    }
    else {
      // Closes the session before reading counts back, then cleans up the array, so no put may
      // follow.
      circularCounts.close();
      for (int pos = 0, n = circularCounts.length(); pos < n; ++pos) {
        histogram.add(circularCounts.get(pos));
      }
      circularCounts.getIoArray().cleanup();
    }
    return histogram.build();
  }
}

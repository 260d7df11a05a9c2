/*
 * Holds three per-position count arrays for one feature: both-strand, forward and reverse. Above
 * 100000 positions the counts go in `IoArray` sessions instead of plain `int` arrays, and `onDisk`
 * picks which store each accessor uses. The class also reduces the counts to a frequency
 * distribution, a fixed number of bins, or the first and last counts.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;

public class CoverageData implements Cleanupable {
  public enum Direction { FORWARD, REVERSE, BOTH }

  final int[] forwardCounts;
  final int[] reverseCounts;
  final int[] bothCounts;

  final IoArray.Session.Int forwardSession;
  final IoArray.Session.Int reverseSession;
  final IoArray.Session.Int bothSession;

  /**
   * When true only the sessions are set; when false only the arrays are, so each accessor must
   * test this before touching either.
   */
  final boolean onDisk;
  final int size;

  public CoverageData(int size) {
    if (size > 100000) {
      forwardSession = IoArrayFactory.createIntArray(size).createSession();
      reverseSession = IoArrayFactory.createIntArray(size).createSession();
      bothSession = IoArrayFactory.createIntArray(size).createSession();
      forwardCounts = null;
      reverseCounts = null;
      bothCounts = null;
      onDisk = true;
    }
    else {
      forwardCounts = new int[size];
      reverseCounts = new int[size];
      bothCounts = new int[size];
      forwardSession = null;
      reverseSession = null;
      bothSession = null;
      onDisk = false;
    }
    this.size = size;
  }

  @Override
  public void cleanup() {
    // Plain arrays need no release; only the `IoArray` stores are cleaned up.
    if (onDisk) {
      forwardSession.getIoArray().cleanup();
      reverseSession.getIoArray().cleanup();
      bothSession.getIoArray().cleanup();
    }
  }

  public void incrementBoth(int index) {
    if (onDisk) bothSession.add(index, 1);
    else bothCounts[index]++;
  }

  public void addBoth(int index, int value) {
    if (onDisk) bothSession.add(index, value);
    else bothCounts[index] += value;
  }


  public void incrementForward(int index) {
    if (onDisk) forwardSession.add(index, 1);
    else forwardCounts[index]++;
  }

  public void addForward(int index, int value) {
    if (onDisk) forwardSession.add(index, value);
    else forwardCounts[index] += value;
  }

  public void incrementReverse(int index) {
    if (onDisk) reverseSession.add(index, 1);
    else reverseCounts[index]++;
  }

  public void addReverse(int index, int value) {
    if (onDisk) reverseSession.add(index, value);
    else reverseCounts[index] += value;
  }

  public int getCount(int index, Direction direction) {
    switch (direction) {
      case FORWARD:
        if (onDisk) return forwardSession.get(index);
        else return forwardCounts[index];
      case REVERSE:
        if (onDisk) return reverseSession.get(index);
        else return reverseCounts[index];
      // Any direction other than FORWARD or REVERSE, that is BOTH, reads the both-strand counts.
      default:
        if (onDisk) return bothSession.get(index);
        else return bothCounts[index];
    }
  }

  public FrequencyDistribution getDistribution(Direction direction) {
    FrequencyDistribution distribution = new FrequencyDistribution();
    for (int i = 0; i < size; i++) {
      distribution.add(getCount(i, direction));
    }
    return distribution;
  }

  /*
   Compute Binned data at runtime
   */
  public int[] getBinnedCounts(final Direction direction) {
    // When there are more positions than bins, position `i` goes to bin `round(i/step)` and each
    // bin holds the integer average of its positions. With size 250 the step is 2.5, so positions
    // 0 and 1 fall in bin 0, and their average is written when position 2 opens bin 1.
    if (FeatureCoverage.BIN_COUNT < size) {// Condensate bins
      final int[] bins = new int[FeatureCoverage.BIN_COUNT];
      double bin_step = size / (double) FeatureCoverage.BIN_COUNT;

      int curr_bin = 0;
      int entries_for_bin = 0;
      int bin_cummulative = 0;
      int bin_end = 0;

      for (int i = 0; i < size; i++) {
        int new_bin = (int) Math.round(i / bin_step);
        if (new_bin == curr_bin) {
          bin_cummulative = bin_cummulative + getCount(i, direction);
          entries_for_bin++;
        }
        else {
          int bin_coverage = bin_cummulative/entries_for_bin;
          bins[new_bin-1] = bin_coverage;

          bin_cummulative = getCount(i, direction);
          entries_for_bin = 1;
          curr_bin = new_bin;
        }
      }
      return bins;
    }
    else if (FeatureCoverage.BIN_COUNT > size) {// Expand to Sequence length
      final int[] bins = new int[FeatureCoverage.BIN_COUNT];
      double bin_step = size / (double) FeatureCoverage.BIN_COUNT;

      for (int i = 0; i < size; i++) {
        int bin_start = (int) Math.round(i / bin_step);
        int bin_end = (int) Math.round((i+1) / bin_step);
        for (int j = bin_start; j < bin_end; j++) {
          bins[j] = getCount(i, direction);
        }
      }
      return bins;
    }
    else {
      int[] bins = new int[FeatureCoverage.BIN_COUNT];
      for (int i = 0; i < FeatureCoverage.BIN_COUNT; i++) {
        bins[i] = getCount(i, direction);
      }
      return bins;
    }
  }

  /**
   * Returns at most `BIN_COUNT` counts from the start, and all of them for shorter features.
   */
  public int[] getFirstCounts(final Direction direction) {
    final int length = Math.min(size, FeatureCoverage.BIN_COUNT);
    final int[] counts = new int[length];
    for (int i = 0; i < length; i++) {
      counts[i] = getCount(i, direction);
    }

    return counts;
  }

  public int[] getLastCounts(final Direction direction) {
    final int length = Math.min(size, FeatureCoverage.BIN_COUNT);
    final int[] counts = new int[length];
    // With size 250 the origin is 150, so the last 100 positions are copied in order.
    final int origin = size - length;
    for (int i = length - 1; i >= 0; i--) {
      counts[i] = getCount(i + origin, direction);
    }

    return counts;
  }

  @Override
  public String toString() {
    return "[Coverage data] size="+size;
  }

  public int getSize() {
    return size;
  }

}

/*
 * Presents a feature source in which each feature wrapping past the sequence end is replaced by a
 * head piece and a tail piece. The constructor finds the wrapping features once and records both
 * pieces and the way back to the original. The iterators swap an original for whichever of its
 * pieces touch the query window, and getOriginOf maps pieces back. Counts and type sets come from
 * the wrapped source, apart from the total count.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.features;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/** FeatureSource wrapper that splits Features into heads and tails.
 * It does not modify the regions of the actual Feature objects.
 *
 * Immutable, thread-safe.
 */
class HeadsAndTailsFeatureSource implements FeatureSource {
  private final FeatureSource delegate;
  /**
   * Each wrapping original maps to its head and tail pieces; heads and tails map the pieces back
   * to the original.
   */
  private final Map<Feature, Pair<Feature, Feature>> splits = new HashMap<Feature, Pair<Feature, Feature>>();
  private final Map<Feature, Feature> heads = new HashMap<Feature, Feature>();
  private final Map<Feature, Feature> tails = new HashMap<Feature, Feature>();

  public HeadsAndTailsFeatureSource(FeatureSource delegate) {
    this.delegate = delegate;

    // Find the wrapped around features.
    int n = delegate.getLength();
    // An empty sequence has no end to wrap past.
    if (0 < n) {
      // Only features reaching the last position are checked for wrapping, across all types.
      Iterator<Feature> it = delegate.getFeatureIterator((String)null, n-1, n);
      while (it.hasNext()) {
        Feature f = it.next();
        Region r = f.getRegion();
        Region lin = RegionTools.getLinearized(r, n);
        // getLinearized returning a different object marks a wrapping region.
        if (lin != r) {
          // This is a wrapped around Feature.
          Region headRegion = lin.getIntersection(0, n);
          // The part past n is shifted back by n: a linearized 90..110 on a length-100 sequence
          // gives head 90..100 and tail 0..10.
          Region tailRegion = lin.getShifted(-n).getIntersection(0, n);
          Feature head = f.getFeatureWithRegion(headRegion);
          Feature tail = f.getFeatureWithRegion(tailRegion);
          heads.put(head, f);
          tails.put(tail, f);
          splits.put(f, Pair.of(head, tail));
        }
      }
    }
  }

  /** Maps back split Feature heads and tails to their original Feature object. */
  public Feature getOriginOf(Feature feature) {
    Region region = feature.getRegion();
    // Pieces start at 0 or end at the sequence length, so a feature doing neither is returned
    // unchanged without a lookup.
    if (0 < region.getFirstPos().getMin() && region.getLastPos().getMax() != getLength()) {
      // Not a wrapped around Feature.
      return feature;
    }
    Feature head = heads.get(feature);
    if (head != null) {
      return head;
    }
    Feature tail = tails.get(feature);
    if (tail != null) {
      return tail;
    }
    return feature;
  }

  @Override
  public int getLength() {
    return delegate.getLength();
  }

  @Override
  public int getFeatureCount() {
    // Each split original is returned as two pieces, which adds one to the total.
    return delegate.getFeatureCount() + heads.size();
  }

  @Override
  public Set<String> getFeatureTypes() {
    return delegate.getFeatureTypes();
  }

  @Override
  public Iterator<Feature> getFeatureIterator() {
    return getFeatureIterator((Set<String>)null, 0, delegate.getLength(), 0);
  }

  @Override
  public int getFeatureCount(String s) {
    return delegate.getFeatureCount(s);
  }

  @Override
  public Iterator<Feature> getFeatureIterator(String s) {
    return getFeatureIterator(s == null ? (Set<String>)null : Collections.singleton(s), 0, delegate.getLength(), 0);
  }

  @Override
  public int getFeatureCount(String s, int start, int end) {
    return delegate.getFeatureCount(s, start, end);
  }

  @Override
  public Iterator<Feature> getFeatureIterator(String s, int start, int end) {
    return getFeatureIterator(s == null ? (Set<String>)null : Collections.singleton(s), start, end, 0);
  }

  @Override
  public int getFeatureCount(Set<String> types, int start, int end) {
    return delegate.getFeatureCount(types, start, end);
  }

  @Override
  public Iterator<Feature> getFeatureIterator(final Set<String> types, final int start, final int end) {
    return getFeatureIterator(types, start, end, 0);
  }

  @Override
  public Iterator<Feature> getFeatureIterator(int start, int end, int minSize) {
    return getFeatureIterator((Set<String>)null, start, end, minSize);
  }

  @Override
  public Iterator<Feature> getFeatureIterator(final Set<String> types, final int start, final int end, final int minSize) {
    return new Iterator<Feature>() {
      private final Iterator<Feature> inner = delegate.getFeatureIterator(types, start, end, minSize);
      private Feature tail;
      // Declared after inner, since findNext reads inner during construction.
      private Feature next = findNext();

      @Override
      public boolean hasNext() {
        return next != null;
      }

      @Override
      public Feature next() {
        if (next == null) {
          throw new NoSuchElementException();
        }
        Feature result = next;
        next = findNext();
        return result;
      }

      private Feature findNext() {
        // A queued tail is handed out before anything more is read from the inner iterator.
        if (tail == null) {
          Feature found = null;
          while (inner.hasNext()) {
            Feature f = inner.next();
            Pair<Feature, Feature> split = splits.get(f);
            if (split == null) {
              found = f;
              break;
            }
            Feature head = split.left();
            Feature tail = split.right();
            // A split original yields only the pieces with an interesting bound for the window and
            // minimum size. If both have one, the head comes now and the tail next; if neither
            // does, the original is skipped.
            if (FeatureTools.hasInterestingBound(head.getRegion(), start, end, minSize)) {
              found = head;
              if (FeatureTools.hasInterestingBound(tail.getRegion(), start, end, minSize)) {
                this.tail = tail;
              }
              break;
            }
            if (FeatureTools.hasInterestingBound(tail.getRegion(), start, end, minSize)) {
              found = tail;
              break;
            }
          }
          return found;
        } else {
          Feature result = tail;
          tail = null;
          return result;
        }
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  public Iterator<Feature> getSortedIterator(String s) {
    // Sorted iteration comes straight from the wrapped source, without splitting.
    return delegate.getSortedIterator(s);
  }

  /**
   * Lets callers skip mapping pieces back when nothing wraps.
   */
  public boolean hasSplits() {
    return !splits.isEmpty();
  }
}

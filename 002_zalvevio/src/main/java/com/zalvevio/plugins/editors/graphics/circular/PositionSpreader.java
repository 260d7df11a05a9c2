/*
 * Pushes overlapping positions apart to a spacing of delta while keeping each merged group's mean
 * where the originals' mean was. Each position starts as a one-element cluster. resolveOverlaps
 * merges any cluster that overlaps the one before it, shifting the merged start by a weighted
 * share of the overlap. spreadWithin then writes the clusters back in steps of delta. Only
 * neighbouring clusters are compared, so the input is expected in ascending order.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class PositionSpreader {

  private PositionSpreader() {
  }

  public static void spread(double[] positions, double delta) {
    spreadWithin(positions, delta, Double.POSITIVE_INFINITY);
  }

  /**
   * Example: positions 0, 2, 4 with delta 10 merge into one cluster starting at -8 and come back
   * as -8, 2, 12, whose mean of 2 matches the input's. Range limits how far a cluster start may
   * move; a merge that would pass its bounds is refused.
   */
  public static void spreadWithin(double[] positions, double delta,
                                  double range) {
    List<SpreadItem> items = new LinkedList<SpreadItem>();

    for (int i = 0; i < positions.length; i++) {
      items.add(new SpreadItem(i, i, 1, positions[i], delta,
          positions[i] - range, positions[i] + range));
    }

    resolveOverlaps(items);

    for (SpreadItem item : items) {
      double pi = item.position;
      for (int i = item.first; i <= item.last; i++) {
        positions[i] = pi;
        pi += delta;
      }
    }
  }

  private static class SpreadItem implements Comparable<SpreadItem> {
    public int first;
    public int last;
    public double weight;
    public double position;
    public double extent;
    public double lowerBound;
    public double upperBound;

    public SpreadItem(int first, int last, double w, double p, double d,
                      double l, double u) {
      this.first = first;
      this.last = last;
      this.weight = w;
      this.position = p;
      this.extent = d;
      this.lowerBound = l;
      this.upperBound = u;
    }

    public int compareTo(SpreadItem o) {
      return Double.compare(position, o.position);
    }

    public String toString() {
      return first + "-" + last + " (" + weight + ") " + position + " " + extent;
    }
  }

  private static void resolveOverlaps(List<SpreadItem> items) {
    ListIterator<SpreadItem> it = items.listIterator();
    SpreadItem a;

    while (it.hasNext()) {
      a = it.next();
      for (; ; ) {
        double eprev = previousEnd(it);
        double d = a.position - eprev;
        if (d < 0 && !Double.isNaN(d)) {
          SpreadItem b = a;
          // After the remove, previous() returns the cluster before b, which absorbs it; the loop
          // then rechecks the grown cluster against its own predecessor, so merges can cascade
          // backwards.
          it.remove();
          a = it.previous();

          // Merge a and b
          double da = d * b.weight / (a.weight + b.weight);
          // A refused merge puts b back after a and leaves the two overlapping.
          if (a.position + da < a.lowerBound || a.position + da > a.upperBound) {
            it.next();
            it.add(b);
            break;
          }

          a.position += da;
          a.last = b.last;
          a.weight += b.weight;
          a.extent += b.extent;
          a.lowerBound = Math.max(a.lowerBound, b.lowerBound);
          a.upperBound = Math.min(a.upperBound, b.upperBound);
          it.next();
        } else {
          break;
        }
      }
    }
  }

  private static double previousEnd(ListIterator<SpreadItem> it) {
    // Steps back over the current item and forward again, leaving the cursor just after it; the
    // first item has no predecessor and reports negative infinity, so it never merges.
    it.previous();
    if (!it.hasPrevious()) {
      it.next();
      return Double.NEGATIVE_INFINITY;
    } else {
      SpreadItem prev = it.previous();
      double end = prev.position + prev.extent;
      it.next();
      it.next();
      return end;
    }
  }

}

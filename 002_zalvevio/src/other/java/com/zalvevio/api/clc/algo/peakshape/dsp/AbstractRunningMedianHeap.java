package com.zalvevio.api.clc.algo.peakshape.dsp;

/**
 * A data structure following the interface of a heap with efficient retrieval of the median value
 * of a rolling window.
 * Idea:
 * - The median is kept in the middle slot of the storage
 * - The values smaller than the median are kept in a max-heap stored before the median slot
 * - The values greater than the median are kept in a min-heap stored after the median slot
 * - New values alternate between the two heaps, and after each change the heaps are
 * rebalanced by swapping the top of a heap with the median if needed
 * - The window position of each stored value is tracked so the oldest value can be replaced
 */
@SuppressWarnings("JavaDoc")
abstract class AbstractRunningMedianHeap<T> extends AbstractHeap<T> {

  /**
   * Marks a window slot holding no value, either before the window fills or after an ignored
   * value. It is never a valid storage index.
   */
  private static final int IGNORED = Integer.MAX_VALUE;
  /**
   * positionToHeap maps a window slot to a storage index, and heapToPosition is its inverse. Every
   * swap keeps both in step.
   */
  private final int[] positionToHeap;
  private final int[] heapToPosition;
  private int currentPosition;
  private final int medianIdx;
  private final int greaterHeapStartIdx;

  private final AbstractHeap<T> smallerVals;
  private final AbstractHeap<T> greaterVals;

  public AbstractRunningMedianHeap(int size) {
    positionToHeap = new int[size];
    heapToPosition = new int[size];
    for (int i = 0; i < size; i++) {
      positionToHeap[i] = IGNORED;
    }
    currentPosition = 0;
    // Storage layout for size 5: the smaller heap uses 0-1, the median sits at 2 and the greater
    // heap uses 3-4.
    medianIdx = size / 2;
    greaterHeapStartIdx = medianIdx + 1;

    smallerVals = new AbstractHeap<T>() {

      @SuppressWarnings("SuspiciousMethodCalls")
      @Override
      void swap(int pos1, int pos2) {
        T tmp = get(pos1);
        set(pos1, get(pos2));
        set(pos2, tmp);
        int tmp1 = heapToPosition[pos2];
        int tmp2 = heapToPosition[pos1];
        positionToHeap[tmp1] = pos1;
        positionToHeap[tmp2] = pos2;
        heapToPosition[pos1] = tmp1;
        heapToPosition[pos2] = tmp2;
      }

      @Override
      int compare(T obj1, T obj2) {
        // The arguments are reversed so this heap keeps its largest value on top. Its heap indices
        // equal storage indices.
        return AbstractRunningMedianHeap.this.compare(obj2, obj1);
      }

      @Override
      T get(int idx) {
        return AbstractRunningMedianHeap.this.get(idx);
      }

      @Override
      void set(int idx, T obj) {
        AbstractRunningMedianHeap.this.set(idx, obj);
      }

      @Override
      public void add(T obj) {
        // The mapping is registered before super.add because the swaps during bubbleUp read
        // heapToPosition for the new entry.
        positionToHeap[currentPosition] = size();
        heapToPosition[size()] = currentPosition;
        super.add(obj);
      }
    };

    greaterVals = new AbstractHeap<T>() {

      @Override
      void swap(int pos1, int pos2) {
        T tmp = get(pos1);
        set(pos1, get(pos2));
        set(pos2, tmp);
        // Heap indices here are offset by greaterHeapStartIdx, so index -1 maps to medianIdx. This
        // is how swap(0, -1) exchanges the top with the median.
        int tmp1 = heapToPosition[greaterHeapStartIdx + pos2];
        int tmp2 = heapToPosition[greaterHeapStartIdx + pos1];
        positionToHeap[tmp1] = greaterHeapStartIdx + pos1;
        positionToHeap[tmp2] = greaterHeapStartIdx + pos2;
        heapToPosition[greaterHeapStartIdx + pos1] = tmp1;
        heapToPosition[greaterHeapStartIdx + pos2] = tmp2;
      }

      @Override
      int compare(T obj1, T obj2) {
        return AbstractRunningMedianHeap.this.compare(obj1, obj2);
      }

      @Override
      T get(int idx) {
        return AbstractRunningMedianHeap.this.get(idx + greaterHeapStartIdx);
      }

      @Override
      void set(int idx, T obj) {
        AbstractRunningMedianHeap.this.set(idx + greaterHeapStartIdx, obj);
      }

      @Override
      public void add(T obj) {
        positionToHeap[currentPosition] = greaterHeapStartIdx + size();
        heapToPosition[greaterHeapStartIdx + size()] = currentPosition;
        super.add(obj);
      }
    };

    // n counts every stored value, median included; the inner heaps keep their own counts.
    n = 0;
  }

  abstract boolean ignoreValue(T obj);

  /**
   * Remove the first value and add the new one... similar to a queue,
   * but the purpose of this method is similar to querying an element and then shifting a queue.
   */
  public T addAndShift(T obj) {
    // Ignored values drop the oldest entry without storing anything. An occupied slot means the
    // window is full there, so the oldest value is overwritten; otherwise the window is still
    // filling.
    if (ignoreValue(obj)) {
      skip();
    } else if (positionToHeap[currentPosition] != IGNORED) {
      replace(obj);
    } else {
      add(obj);

    }
    return peek();
  }

  /**
   * Overwrites the value that entered at currentPosition one window length ago, wherever in
   * storage it now sits.
   */
  public void replace(T obj) {
    // At this point, the positionToHeap points to the next slot to be replaced in the window.
    if (positionToHeap[currentPosition] < medianIdx) {
      // The smaller elements
      smallerVals.replace(positionToHeap[currentPosition], obj);
      // Check heap integrity - if the largest of the smaller values is larger
      // swap it with the median.
      if (compare(smallerVals.peek(), peek()) > 0) {
        // smallerVals swaps in storage indices, so medianIdx addresses the median slot directly.
        smallerVals.swap(0, medianIdx);
      }
    } else if (positionToHeap[currentPosition] > medianIdx) {
      // The larger elements
      greaterVals.replace(positionToHeap[currentPosition] - greaterHeapStartIdx, obj);
      // Check heap integrity - if we removed the new median fix it accordingly
      if (compare(greaterVals.peek(), peek()) < 0) {
        greaterVals.swap(0, -1);
      }
    } else {
      // The median element
      set(positionToHeap[currentPosition], obj);
    }
    // It may have been a mistake
    checkIntegrity();
    // Advance the relative position
    currentPosition = (currentPosition + 1) % positionToHeap.length;
  }

  public void skip() {
    int heapPos = positionToHeap[currentPosition];
    if (heapPos == IGNORED) {
      // During the initial build up phase this may very well happen
      // Advance the relative position
      currentPosition = (currentPosition + 1) % positionToHeap.length;
      return;
    }
    // With at most one value, only the median is held, so clearing n is enough.
    if (n <= 1) {
      n = 0;
    } else {
      // Odd n means both heaps are equally full, so the smaller heap gives up a slot; even n means
      // the greater heap holds the extra one. The last entry of the shrinking heap moves into the
      // vacated slot, which may lie in the other heap or be the median.
      if ((n & 1) == 1) {
        // The smaller elements
        smallerVals.swap(smallerVals.size() - 1, heapPos);
        smallerVals.n--;
      } else {
        // The larger elements
        greaterVals.swap(greaterVals.size() - 1, heapPos - greaterHeapStartIdx);
        greaterVals.n--;
      }
      n--;
      // The moved value may be out of order in either direction at its new slot, so both sift
      // directions run.
      if (heapPos < medianIdx) {
        // The smaller elements
        smallerVals.bubbleUp(heapPos);
        smallerVals.bubbleDown(heapPos);
        // Check heap integrity - if the largest of the smaller values is larger
        // swap it with the median.
        if (!smallerVals.isEmpty() && compare(smallerVals.peek(), peek()) > 0) {
          smallerVals.swap(0, medianIdx);
        }
      } else {
        // The larger elements
        greaterVals.bubbleUp(heapPos - greaterHeapStartIdx);
        greaterVals.bubbleDown(heapPos - greaterHeapStartIdx);
        // Check heap integrity - if we removed the new median fix it accordingly
        if (!greaterVals.isEmpty() && compare(greaterVals.peek(), peek()) < 0) {
          greaterVals.swap(0, -1);
        }
      }
      // It may have been a mistake
      checkIntegrity();
    }
    // The swap left this window slot pointing at the freed slot past the end. Marking it IGNORED
    // makes the next visit add rather than replace.
    positionToHeap[currentPosition] = IGNORED;
    // Advance the relative position
    currentPosition = (currentPosition + 1) % positionToHeap.length;
  }

  @Override
  public final void add(T obj) {
    // Check if we're full
    if (n >= positionToHeap.length) {
      throw new IllegalStateException("The heap is full. Max size: " + n);
    }
    // Add it to the first available slot!
    if (n == 0) {
      // The first value becomes the median directly.
      positionToHeap[currentPosition] = medianIdx;
      heapToPosition[medianIdx] = currentPosition;
      set(medianIdx, obj);
      n++;
    } else {
      // Values alternate between the heaps: odd n goes to the greater heap and even n to the
      // smaller. The greater heap is never smaller and never more than one larger.
      if ((n & 1) == 1) {
        // The greater elements
        greaterVals.add(obj);
        n++;
        // Check heap integrity - if we added a new median fix it accordingly
        if (compare(greaterVals.peek(), peek()) < 0) {
          greaterVals.swap(0, -1);
        }
      } else {
        // The smaller elements
        smallerVals.add(obj);
        n++;
        // Check heap integrity - if we added a new median fix it accordingly
        if (compare(smallerVals.peek(), peek()) > 0) {
          smallerVals.swap(0, medianIdx);
        }
      }
      // It may have been a mistake
      checkIntegrity();
    }
    // Advance the relative position
    currentPosition = (currentPosition + 1) % positionToHeap.length;
  }

  @Override
  public T pop() {
    T out = peek();
    // Removes the entry at the current window slot, which need not be the returned median.
    skip();
    return out;
  }

  private void checkIntegrity() {
    // At most one side is fixed per call. The median swapped into a heap top is then sifted down
    // to restore that heap.
    if (!smallerVals.isEmpty() && compare(get(medianIdx), smallerVals.peek()) < 0) {
      smallerVals.swap(0, medianIdx);
      smallerVals.bubbleDown(0);
    } else if (!greaterVals.isEmpty() && compare(get(medianIdx), greaterVals.peek()) > 0) {
      greaterVals.swap(0, -1);
      greaterVals.bubbleDown(0);
    }
  }

  @Override
  public T peek() {
    return get(medianIdx);
  }

  @Override
  public String toString() {
    return "" + smallerVals + " " + (size() > 0 ? peek() : "") + " " + greaterVals;
  }

  public static final AbstractRunningMedianHeap<Double> getRunningMedian(final int size) {
    final double[] data = new double[size];
    return new AbstractRunningMedianHeap<Double>(size) {

      @Override
      Double get(int idx) {
        return data[idx];
      }

      @Override
      void set(int idx, Double obj) {
        data[idx] = obj;
      }

      @Override
      int compare(Double obj1, Double obj2) {
        return Double.compare(obj1, obj2);
      }

      @Override
      public boolean ignoreValue(Double obj) {
        // NaN inputs are never stored, and an empty window reports NaN from peek.
        return Double.isNaN(obj);
      }

      @Override
      public Double peek() {
        return isEmpty() ? Double.NaN : super.peek();
      }
    };
  }
}

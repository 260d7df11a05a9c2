package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helper class to assign and give access to a dynamic linkage name. This is
 * done by collecting the linkage name sources of recent positions in a buffer
 * and assigning a generated name when a linkage group is seen again.
 */
public class DynamicLinkageNameGenerator {

  /**
   * Compared by reference at the name check: until a name is assigned, new name sources hold
   * exactly this instance.
   */
  public static final String UNDEFINED = "";

  /**
   * Generated names are "1", "2", and so on. This counter is not reset per chromosome, so names
   * stay unique across chromosomes.
   */
  private Long dynamicLinkageNameSource;
  // Number of positions to keep in the buffer:
  private final static int BUFFERSIZE = 10;

  // Buffer is implemented as a list of list of pairs of linkage group to name sources,
  // one entry per position (null for positions without entries).
  private LinkedList<List<Pair<String, AtomicReference<String>>>> buffer;
  private int currentPosition;

  public DynamicLinkageNameGenerator() {
    dynamicLinkageNameSource = 1L;
    buffer = new LinkedList<>();
    resetForNewChromsome();
  }

  public AtomicReference<String> getDynamicLinkageName(Variant v) {
    String lg = v.getLinkageGroup().getId();
    AtomicReference<String> dynamicNameSource = null;
    int start = v.getSequenceAlteration().getStart();

    if (start < currentPosition) {
      throw new IllegalArgumentException("Additions can only be made in non-decreasing positional order");
    }
    // Each call appends its own buffer entry, even at a repeated position, so the window is the
    // last BUFFERSIZE entries.
    moveBufferToPosition(start - 1);
    for (List<Pair<String, AtomicReference<String>>> positionList : buffer) {
      if (positionList != null) {
        for (Pair<String, AtomicReference<String>> p : positionList) {
          if (lg.equals(p.left())) {
            dynamicNameSource = p.right();
            // A group gets a number only once it is seen a second time within the window. A group
            // seen once keeps UNDEFINED.
            if (dynamicNameSource.get() == UNDEFINED) {
              dynamicNameSource.set(dynamicLinkageNameSource.toString());
              dynamicLinkageNameSource++;
            }
            break;
          }
        }
        if (dynamicNameSource != null) {
          break;
        }
      }
    }
    // The group was not found in the window, so it starts a fresh, unnamed source.
    if (dynamicNameSource == null) {
      dynamicNameSource = new AtomicReference<>(UNDEFINED);
    }
    // Callers hold the shared reference, so its value may be set after this returns, when a later
    // variant of the same group arrives.
    add(start, Pair.of(lg, dynamicNameSource));
    return dynamicNameSource;
  }

  /**
   * Reset the generator to handle a new chromosome.
   */
  public void resetForNewChromsome() {
    currentPosition = 0;
    buffer = new LinkedList<>();
    // Start with a single empty entry so the buffer is never empty after a reset.
    addToBuffer(new ArrayList<>());
  }

  /**
   * Move the buffer forward to the given position.
   *
   * @param position
   */
  private void moveBufferToPosition(int position) {
    // If we have to skip more than a certain number of positions, clear the buffer instead.
    if (position - 10 >= currentPosition) {
      buffer.clear();
    } else if (position > currentPosition) {
      // Null entries age older positions out of the window.
      skipPositions(position - currentPosition);
    }
    this.currentPosition = position;
  }

  /**
   * Skip the given number of positions without caching anything. This causes
   * data to be evicted from the buffer.
   *
   * @param numSkips
   */
  private void skipPositions(int numSkips) {
    while (numSkips > 0) {
      addToBuffer(null);
      numSkips--;
    }
  }

  /**
   * Cache the assigned linkage-name source in the next buffered position.
   * This causes data to be evicted from the buffer.
   *
   * @param position
   * @param nameSourcePair
   */
  private void add(int position, Pair<String, AtomicReference<String>> nameSourcePair) {
    addToBuffer(new ArrayList<>());
    currentPosition = position;
    buffer.getLast().add(nameSourcePair);
  }

  /**
   * Add list of name source pairs to the buffer.
   *
   * @param positionList list of name sources to assign to the particular
   * buffered position. If NULL, represents an unbuffered position).
   */
  private void addToBuffer(List<Pair<String, AtomicReference<String>>> positionList) {
    buffer.add(positionList);
    // Keeps at most BUFFERSIZE entries by removing the oldest first.
    while (buffer.size() > BUFFERSIZE) {
      buffer.remove();
    }
  }

}

/*
 * Keeps one integer tally per constant of an enum type for a group named by name and resource, and
 * records whether any tally has ever been added. The tally array is sized to the enum's constant
 * count and indexed by each constant's ordinal. Subclasses supply createUnused, which lets
 * createReset produce a copy with fresh zeroed tallies.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import java.io.Serializable;
import java.util.Arrays;

public abstract class Group<E extends Enum<E>> implements Serializable
{
  private static final long serialVersionUID = 1L;

  public final String name;
  public final String resource;

  private final int[] counts;
  private boolean isUsed;

  protected Group(Class<E> enumType, String name, String resource)
  {
    this.name = name;
    this.resource = resource;
    this.counts = new int[enumType.getEnumConstants().length];
  }

  public final Group<E> createReset()
  {
    // The copy keeps this group's used flag but starts with zero tallies, so isUsed can be true
    // while every getCount returns 0.
    Group<E> result = createUnused();
    result.isUsed = isUsed;
    return result;
  }

  /** Create an unused Group with same name and resource as this one. */
  public abstract Group<E> createUnused();

  public final int getCount(E c) { return counts[c.ordinal()]; }

  /**
   * Any call sets the used flag, even with a delta of zero or below.
   */
  public final void addCount(E c, int delta) { counts[c.ordinal()] += delta; isUsed = true; }

  /** Returns true iff any counts have been added. */
  public final boolean isUsed() { return isUsed; }

  @Override
  public final String toString() { return "Group["+name+", "+resource+", "+Arrays.toString(counts)+"]"; }
}

package com.zalvevio.progene.base.workflow.control.util;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts according to the order of the groups passed in in the constructor,
 * comparing position by position.
 */
public class CompensateForExplodedInnerComparator implements Comparator<List<String>> {

  private final List<List<String>> groupNamesInOrderEncountered;

  /**
   * Copies the given lists, so later changes to the caller's collection do not change the ranking.
   */
  public CompensateForExplodedInnerComparator(Collection<List<String>> inOrderEncountered) {
    ControlWorkflowAsserts.assertConnectionBasedNestedAreExploded();
    this.groupNamesInOrderEncountered = new ArrayList<>(inOrderEncountered);
  }

  @Override
  public int compare(List<String> o1, List<String> o2) {

    // Runs over o1's length only, so o2 must be at least as long or get throws. Example: with
    // encounter order [[a,x],[b,y]], comparing [b,x] with [b,y] ties on b (rank 1 each) and then x
    // ranks 0 against y's 1, so [b,x] sorts first.
    for (int position = 0; position < o1.size(); position++) {
      String s1 = o1.get(position);
      String s2 = o2.get(position);
      int rank1 = getEncounterOrder(position, s1);
      int rank2 = getEncounterOrder(position, s2);
      // if groups have gotten same order here, still need to keep driving in order to ensure always same order
      int byRank = Integer.compare(rank1, rank2);
      if (byRank != 0) {
        return byRank;
      }
    }
    // apparently the same group
    return 0;
  }

  /**
   * Finds the index of the first encountered group list that has testGroupName at the given position.
   */
  private int getEncounterOrder(int position, String testGroupName) {
    // A name that is at this position in none of the lists makes compare throw
    // IllegalStateException.
    for (int order = 0; order < groupNamesInOrderEncountered.size(); order++) {
      List<String> groupNames = groupNamesInOrderEncountered.get(order);
      // Every encountered list must have an entry at this position, or get throws.
      String groupName = groupNames.get(position);
      if (testGroupName.equals(groupName)) {
        // First match wins, so a name found in several lists takes the rank of the earliest one.
        return order;
      }
    }
    // ops... did not find this
    throw new IllegalStateException("Did not find " + testGroupName + " at position " + position
        + " in any of " + groupNamesInOrderEncountered);

  }
}

/*
 * Computes flows that pass through one element in each stack from a left stack to a right stack,
 * as the members all those elements share. getContinuousFlow counts the result of
 * getCommonMembersInFlow, and both are cached per equality key in synchronized maps.
 * getMembersInFlowSegment, uncached, finds which members of a start element cross one from-to
 * segment, narrowed by the stacks between. Subclasses supply members and the accessor.
 */
package com.zalvevio.api.clc.graphics.sankey.support;

import com.zalvevio.api.clc.graphics.sankey.ContinuousFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.ContinuousFlowSegmentDefinition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class DiscreteMembersContinuousFlowHelper<T> {

  /**
   * Stores every count, including 0, so any computed key is found again; a missing key reads as
   * null.
   */
  private final Map<ContinuousFlowDefinition.EqualityKey, Long> keyToFlow = Collections.synchronizedMap(new HashMap<>());
  private final Map<ContinuousFlowDefinition.EqualityKey, Set<? extends T>> keyToCommonMembers = Collections.synchronizedMap(new HashMap<>());

  protected abstract Set<? extends T> getMembers(SankeyPlotElement element);

  protected abstract SankeyPlotAccessor getAccessor();

  public long getContinuousFlow(ContinuousFlowDefinition flowDefinition) {
    ContinuousFlowDefinition.EqualityKey key = flowDefinition.getEqualityKey();
    Long cached = keyToFlow.get(key);
    if (cached != null) {
      return cached;
    }
    Set<? extends T> members = getCommonMembersInFlow(flowDefinition);
    long flowMagnitude = getFlowMagnitudeFromCommonMembers(members);
    keyToFlow.put(key, flowMagnitude);
    return flowMagnitude;
  }

  protected long getFlowMagnitudeFromCommonMembers(Set<? extends T> commonMembers) {
    return commonMembers.size();
  }

  public Set<? extends T> getCommonMembersInFlow(ContinuousFlowDefinition flowDefinition) {
    ContinuousFlowDefinition.EqualityKey key = flowDefinition.getEqualityKey();
    Set<? extends T> cached = keyToCommonMembers.get(key);
    if (cached != null) {
      return cached;
    }
    Set<? extends T> commonMembers = determineCommonMembersInFlow(flowDefinition);
    keyToCommonMembers.put(key, commonMembers);
    return commonMembers;
  }

  /**
   * Returns an empty set as soon as any stack's element has no members or nothing survives, so
   * later stacks are never read.
   */
  private Set<? extends T> determineCommonMembersInFlow(ContinuousFlowDefinition flowDefinition) {
    // Get members on the left
    SankeyPlotAccessor accessor = getAccessor();
    int leftStackIndex = flowDefinition.getLeftStackIndex();
    int leftElementIndex = flowDefinition.getElementIndex(leftStackIndex);
    SankeyPlotElement leftElement = accessor.getElement(leftStackIndex, leftElementIndex);
    Collection<? extends T> leftMembers = getMembers(leftElement);
    if (leftMembers.isEmpty()) {
      return Collections.emptySet();
    }
    // Get members on the right
    int rightStackIndex = flowDefinition.getRightStackIndex();
    int rightElementIndex = flowDefinition.getElementIndex(rightStackIndex);
    SankeyPlotElement rightElement = accessor.getElement(rightStackIndex, rightElementIndex);
    Collection<? extends T> rightMembers = getMembers(rightElement);
    if (rightMembers.isEmpty()) {
      return Collections.emptySet();
    }
    // Intersect left and right
    Set<T> commonInLeftAndRight = intersect(leftMembers, rightMembers);
    if (commonInLeftAndRight.isEmpty()) {
      return Collections.emptySet();
    }
    // If there are stacks in between, keep only the stuff that is also in those
    Set<T> commonInLeftAndRightAndInBetween = commonInLeftAndRight;
    // Each stack strictly between left and right keeps only members also in that stack's chosen
    // element; adjacent stacks skip the loop. Example: left and right {a,b,c}, middle {b,c,d}
    // leaves {b,c}.
    for (int stackIndex = leftStackIndex + 1; stackIndex < rightStackIndex; ++stackIndex) {
      int elementIndex = flowDefinition.getElementIndex(stackIndex);
      SankeyPlotElement element = accessor.getElement(stackIndex, elementIndex);
      Collection<? extends T> members = getMembers(element);
      if (members.isEmpty()) {
        return Collections.emptySet();
      }
      // Filled while walking the middle element's members, so the result follows that element's
      // order.
      Set<T> commonInLeftAndRightAndMembers = new LinkedHashSet<>();
      for (T member : members) {
        if (commonInLeftAndRightAndInBetween.contains(member)) {
          commonInLeftAndRightAndMembers.add(member);
        }
      }
      if (commonInLeftAndRightAndMembers.isEmpty()) {
        return Collections.emptySet();
      }
      commonInLeftAndRightAndInBetween = commonInLeftAndRightAndMembers;
    }
    return commonInLeftAndRightAndInBetween;
  }

  /**
   * The direction comes from whether the to stack lies right of the start stack.
   */
  public Set<? extends T> getMembersInFlowSegment(ContinuousFlowSegmentDefinition flowDefinition) {
    // Get members in starting stack
    SankeyPlotAccessor accessor = getAccessor();
    int startStackIndex = flowDefinition.getStartStackIndex();
    int startElementIndex = flowDefinition.getStartElementIndex();
    SankeyPlotElement startElement = accessor.getElement(startStackIndex, startElementIndex);
    Collection<? extends T> startElementMembers = getMembers(startElement);
    if (startElementMembers.isEmpty()) {
      return Collections.emptySet();
    }
    // Get members in from element
    int fromStackIndex = flowDefinition.getLeftStackIndex();
    int fromElementIndex = flowDefinition.getLeftElementIndex();
    SankeyPlotElement fromElement = accessor.getElement(fromStackIndex, fromElementIndex);
    Collection<? extends T> fromElementMembers = getMembers(fromElement);
    // Get members in to element
    int toStackIndex = flowDefinition.getRightStackIndex();
    int toElementIndex = flowDefinition.getRightElementIndex();
    SankeyPlotElement toElement = accessor.getElement(toStackIndex, toElementIndex);
    Collection<? extends T> toElementMembers = getMembers(toElement);
    // Get members in both elements
    Set<T> fromToCommonMembers = intersect(fromElementMembers, toElementMembers);
    if (fromElementMembers.isEmpty()) {
      return Collections.emptySet();
    }
    if (toStackIndex > startStackIndex) {
      //-- Going to the right
      // If next stack
      if (toStackIndex == startStackIndex + 1) {
        return fromToCommonMembers;
      }
      // If next-next stack
      if (toStackIndex == startStackIndex + 2) {
        return intersect(fromToCommonMembers, startElementMembers);
      }
      // Find members in previous stack that also are in the start element
      Set<? extends T> prevStackMembersAlsoInStart = new HashSet<>(startElementMembers);
      for (int stackIndex = startStackIndex + 1; stackIndex <= fromStackIndex; ++stackIndex) {
        prevStackMembersAlsoInStart = getUnionOfMembersAlsoIn(accessor, stackIndex, prevStackMembersAlsoInStart);
        if (prevStackMembersAlsoInStart.isEmpty()) {
          return Collections.emptySet();
        }
      }
      return intersect(fromToCommonMembers, prevStackMembersAlsoInStart);
    } else {
      //-- Going to the left
      // If next stack
      if (fromStackIndex == startStackIndex - 1) {
        return intersect(fromToCommonMembers, startElementMembers);
      }
      // Find members in next stack that also are in the start element
      Set<? extends T> nextStackMembersAlsoInStart = new HashSet<>(startElementMembers);
      for (int stackIndex = startStackIndex - 1; stackIndex >= toStackIndex; --stackIndex) {
        nextStackMembersAlsoInStart = getUnionOfMembersAlsoIn(accessor, stackIndex, nextStackMembersAlsoInStart);
        if (nextStackMembersAlsoInStart.isEmpty()) {
          return Collections.emptySet();
        }
      }
      return intersect(fromToCommonMembers, nextStackMembersAlsoInStart);
    }
  }

  /**
   * Returns a new mutable set of whitelist members appearing in at least one element of the stack,
   * each kept once.
   */
  private Set<? extends T> getUnionOfMembersAlsoIn(SankeyPlotAccessor accessor, int stackIndex, Set<? extends T> whitelist) {
    Set<T> unionOfMembersAlsoInWhiteList = new HashSet<>();
    int elementCount = accessor.getElementCount(stackIndex);
    for (int elementIndex = 0; elementIndex < elementCount; ++elementIndex) {
      SankeyPlotElement element = accessor.getElement(stackIndex, elementIndex);
      Collection<? extends T> members = getMembers(element);
      for (T member : members) {
        if (whitelist.contains(member)) {
          unionOfMembersAlsoInWhiteList.add(member);
        }
      }
    }
    return unionOfMembersAlsoInWhiteList;
  }

  /**
   * Package-private so the adjacent helper shares it. Keeps lhs order, drops members not in rhs,
   * and returns the immutable Collections.emptySet when nothing is left, so callers must not add
   * to it.
   */
  static <T> Set<T> intersect(Collection<? extends T> lhs, Collection<? extends T> rhs) {
    Set<T> intersection = new LinkedHashSet<>(lhs);
    intersection.retainAll(rhs);
    if (intersection.isEmpty()) {
      return Collections.emptySet();
    }
    return intersection;
  }

}

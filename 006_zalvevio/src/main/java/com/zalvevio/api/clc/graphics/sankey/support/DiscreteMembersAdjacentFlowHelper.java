/*
 * Computes the flow between two elements of adjacent stacks as the members both share, with
 * members supplied by a subclass and elements looked up through its accessor. getAdjacentFlow
 * counts the shared set from getMembersInFlow, and both results are cached per equality key.
 */
package com.zalvevio.api.clc.graphics.sankey.support;

import com.zalvevio.api.clc.graphics.sankey.AdjacentFlow;
import com.zalvevio.api.clc.graphics.sankey.AdjacentFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class DiscreteMembersAdjacentFlowHelper<T> {

  /**
   * A key whose shared-member count is zero maps to null here, meaning no flow.
   */
  private final Map<AdjacentFlowDefinition.EqualityKey, AdjacentFlow> keyToFlow = Collections.synchronizedMap(new HashMap<>());
  private final Map<AdjacentFlowDefinition.EqualityKey, Set<? extends T>> keyToCommonMembers = Collections.synchronizedMap(new HashMap<>());

  protected abstract Collection<? extends T> getMembers(SankeyPlotElement element);

  protected abstract SankeyPlotAccessor getAccessor();

  public AdjacentFlow getAdjacentFlow(AdjacentFlowDefinition flowDefinition) {
    AdjacentFlowDefinition.EqualityKey key = flowDefinition.getEqualityKey();
    // Uses containsKey rather than a null check on get, so a cached null is returned without
    // recomputing.
    if (keyToFlow.containsKey(key)) {
      return keyToFlow.get(key);
    }
    Set<? extends T> commonMembers = getMembersInFlow(flowDefinition);
    long flowMagnitude = getFlowMagnitudeFromCommonMembers(commonMembers);
    AdjacentFlow flow;
    // Callers must treat a null return as no flow.
    if (flowMagnitude > 0) {
      flow = new AdjacentFlow(flowMagnitude);
    } else {
      flow = null;
    }
    keyToFlow.put(key, flow);
    return flow;
  }

  /**
   * Counts one per shared member. A subclass may override this with another measure.
   */
  protected long getFlowMagnitudeFromCommonMembers(Set<? extends T> commonMembers) {
    return commonMembers.size();
  }

  /**
   * Empty results are non-null sets, so they are cached too, and repeat calls return the same set
   * instance.
   */
  public Set<? extends T> getMembersInFlow(AdjacentFlowDefinition flowDefinition) {
    AdjacentFlowDefinition.EqualityKey key = flowDefinition.getEqualityKey();
    Set<? extends T> cached = keyToCommonMembers.get(key);
    if (cached != null) {
      return cached;
    }
    Set<? extends T> commonMembers = determineCommonMembersInFlow(flowDefinition);
    keyToCommonMembers.put(key, commonMembers);
    return commonMembers;
  }

  private Set<? extends T> determineCommonMembersInFlow(AdjacentFlowDefinition flowDefinition) {
    // Get members on the left
    SankeyPlotAccessor accessor = getAccessor();
    int leftStackIndex = flowDefinition.getLeftStackIndex();
    int leftElementIndex = flowDefinition.getLeftElementIndex();
    SankeyPlotElement leftElement = accessor.getElement(leftStackIndex, leftElementIndex);
    Collection<? extends T> leftMembers = getMembers(leftElement);
    // An empty left side returns before the right element is fetched.
    if (leftMembers.isEmpty()) {
      return Collections.emptySet();
    }
    // Get members on the right
    int rightStackIndex = flowDefinition.getRightStackIndex();
    int rightElementIndex = flowDefinition.getRightElementIndex();
    SankeyPlotElement rightElement = accessor.getElement(rightStackIndex, rightElementIndex);
    Collection<? extends T> rightMembers = getMembers(rightElement);
    if (rightMembers.isEmpty()) {
      return Collections.emptySet();
    }
    // Intersect
    return DiscreteMembersContinuousFlowHelper.intersect(leftMembers, rightMembers);
  }

}

/*
 * Works out the original input rank for a sub-workflow input. It reads the rank straight from
 * WorkflowInputElementRanks, or walks connections of the original workflow upstream until it
 * reaches elements whose rank is supported. Ranks of input or import elements are cached per
 * unique id in elementIdToRank, so one instance computes each such rank once. The upstream search
 * passes through begin controls by matching their output channel to the input channel with the
 * same tandem index. It passes through end controls by a breadth-first search for the begin
 * controls above them. A single rank is returned only when all paths agree; conflicting or unknown
 * ranks give null.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Internal implementation of
 * {@link com.zalvevio.progene.base.workflow.control.split.SubWorkflowBuilder.OriginalInputRankProvider}. Initially,
 * try to get the rank from
 * {@link com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks}. Otherwise, try to find the rank via
 * upstream begin controls.
 */
class OriginalInputRankProviderImpl implements SubWorkflowBuilder.OriginalInputRankProvider {

  /**
   * Every connection scanned comes from this workflow; all upstream lookups read only its
   * connections.
   */
  private final Workflow originalWorkflow;
  private final AlgoParametersAccessor algoParametersAccessor;
  /**
   * Keyed by getUniqueId rather than by the element itself, filled on first lookup and never
   * cleared.
   */
  private final Map<String, Integer> elementIdToRank = new HashMap<>();

  public OriginalInputRankProviderImpl(Workflow originalWorkflow,
                                       AlgoParametersAccessor algoParametersAccessor) {
    this.originalWorkflow = originalWorkflow;
    this.algoParametersAccessor = algoParametersAccessor;
  }

  @Override
  public int getOriginalInputRank(WorkflowElement inputOrImport) {
    String elementId = inputOrImport.getUniqueId();
    Integer cached = elementIdToRank.get(elementId);
    if (cached != null) {
      return cached;
    }
    int rank = WorkflowInputElementRanks.getRank(inputOrImport, originalWorkflow, algoParametersAccessor);
    elementIdToRank.put(elementId, rank);
    return rank;
  }

  @Override
  public Integer tryGetOriginalInputRankUpstreamOf(CrossSubWorkflowInputElement inputElement,
                                                  WorkflowElement target,
                                                  WorkflowHandler inputReference) {
    // The class key names the channel of target that the sub-workflow input fed; both branches
    // look only at connections entering that channel.
    String targetChannelClassKey = inputReference.getClassKey();
    // Backcheck inputs use the traversal that skips begin controls of unknown rank, while the
    // other branch gives up as soon as any upstream rank is unknown.
    if (inputElement.isUsedForBackcheck()) {
      return getOriginalInputRankUpstreamOfBackcheck(target, targetChannelClassKey);
    } else {
      Predicate<WorkflowConnection> matchingInputReference =
              new TargetChannelClassKeyEqualsPredicate(targetChannelClassKey);
      return getOriginalInputRankUpstreamOf(target, matchingInputReference);
    }

  }

  /**
   * Collects one rank per matching incoming connection, either directly from a rank-supported
   * source or through the tandem channel of a begin-control source. Any other kind of source, or a
   * begin control whose rank is unknown, makes the whole answer null. No matching connections
   * leaves the set empty, which doGetRank also turns into null.
   */
  private Integer getOriginalInputRankUpstreamOf(WorkflowElement target, Predicate<WorkflowConnection> incomingConnectionPredicate) {
    Set<Integer> distinct = new HashSet<>();
    Collection<WorkflowConnection> incomingConnections = getIncomingConnections(target, incomingConnectionPredicate);
    for (WorkflowConnection incomingConnection : incomingConnections) {
      WorkflowElement source = incomingConnection.getSource();
      if (WorkflowInputElementRanks.isRankSupported(source)) {
        int originalInputRank = getOriginalInputRank(source);
        distinct.add(originalInputRank);
      } else {
        BeginControlType beginControlType = BeginControlType.tryGetBeginControlType(source);
        if (beginControlType != null) {
          // The channel the begin control emits on selects which of its input channels to follow
          // upstream.
          WorkflowHandler outputReference = incomingConnection.getOutputReference();
          String sourceChannelClassKey = outputReference.getClassKey();
          Integer forIterate = getOriginalInputRankUpstreamOfBeginControl(source, sourceChannelClassKey);
          if (forIterate != null) {
            distinct.add(forIterate);
          }else {
            // don't know rank
            return null;
          }
        } else {
          return null;
        }
      }
    }
    return doGetRank(distinct);
  }

  /**
   * Follows the begin control's input channel paired with the given output channel. When end
   * controls feed that channel, the answer comes from the begin controls above them, but only if
   * every connection on the channel comes from an end control; a mix gives null. Without end
   * controls it recurses into getOriginalInputRankUpstreamOf, so the two methods call each other
   * until rank-supported sources are reached.
   */
  private Integer getOriginalInputRankUpstreamOfBeginControl(WorkflowElement beginControl,
                                                             String sourceChannelClassKey) {
    Predicate<WorkflowConnection> tandemChannelsMatching = new BeginControlTargetChannelClassKeyPredicate(sourceChannelClassKey);
    // ConjunctionPredicate tests the end-control check first and stops at the first false.
    Predicate<WorkflowConnection> endOfControlAtChannel = new ConjunctionPredicate(Arrays.asList(EndOfControlPredicate.END_CONTROL, tandemChannelsMatching));
    Collection<WorkflowConnection> connectionsFromEndOfControl = getIncomingConnections(beginControl, endOfControlAtChannel);
    if (connectionsFromEndOfControl.size()>0) {
      Collection<WorkflowConnection> allConnections = getIncomingConnections(beginControl, tandemChannelsMatching);
      // Both counts cover the same channel, with and without the end-control filter, so a larger
      // total means at least one source on the channel is not an end control.
      if (allConnections.size()>connectionsFromEndOfControl.size()) {
        return null; // don't know rank
      } else {
        return getOriginalInputRankByTraversingForBeginControls(connectionsFromEndOfControl);
      }
    } else {
      return getOriginalInputRankUpstreamOf(beginControl, tandemChannelsMatching);
    }
  }

  /**
   * Starts the breadth-first search from the connections entering target on the given channel.
   */
  private Integer getOriginalInputRankUpstreamOfBackcheck(WorkflowElement target, String targetChannelClassKey) {
    Predicate<WorkflowConnection> matchingInputReference =
            new TargetChannelClassKeyEqualsPredicate(targetChannelClassKey);
    Collection<WorkflowConnection> incomingConnections =
            getIncomingConnections(target, matchingInputReference);
    return getOriginalInputRankByTraversingForBeginControls(incomingConnections);
  }

  /**
   * Breadth-first search upstream. Rank-supported sources end a branch, and begin controls are
   * recorded with the output channel they emit on, which also ends the branch. Every other
   * element, end controls included, is expanded through all its incoming connections. Each
   * recorded begin control is then resolved and unknown ranks are dropped, so begin controls
   * giving 1, 1 and null yield 1, while 1 and 2 yield null.
   */
  private Integer getOriginalInputRankByTraversingForBeginControls(final Collection<WorkflowConnection> incomingConnections) {
    Set<Pair<WorkflowElement, String>> beginControlAndSourceChannelClassKeys = new HashSet<>();
    Queue<WorkflowConnection> toVisit = new LinkedList<>();
    // Only non-begin-control elements are marked, so each is expanded once even when reachable
    // along several paths; begin controls are deduplicated by the pair set instead.
    Set<WorkflowElement> visited = new HashSet<>();
    toVisit.addAll(incomingConnections);
    while (!toVisit.isEmpty()) {
      WorkflowConnection incomingConnection = toVisit.poll();
      WorkflowElement source = incomingConnection.getSource();
      if (WorkflowInputElementRanks.isRankSupported(source)) {
        // ignore
      } else {
        BeginControlType beginControlType = BeginControlType.tryGetBeginControlType(source);
        if (beginControlType != null) {
          String sourceChannelClassKey = incomingConnection.getOutputReference().getClassKey();
          // A begin control reached on two different output channels is kept as two pairs and
          // resolved per channel.
          beginControlAndSourceChannelClassKeys.add(Pair.of(source, sourceChannelClassKey));
        } else {
          if (visited.contains(source)) {
            // skip
          } else {
            EndControlType.isEndControl(source);
            Collection<WorkflowConnection> upstreamIncomingConnections = getIncomingConnections(source, AllChannelsPredicate.ALL);
            toVisit.addAll(upstreamIncomingConnections);
            visited.add(source);
          }
        }
      }
    }
    Set<Integer> distinct = new HashSet<>();
    for (Pair<WorkflowElement, String> pair : beginControlAndSourceChannelClassKeys) {
      WorkflowElement beginControl = pair.left();
      String sourceChannelClassKey = pair.right();
      Integer rank = getOriginalInputRankUpstreamOfBeginControl(beginControl, sourceChannelClassKey);
      if (rank != null) {
        distinct.add(rank);
      } else {
        // skip
      }
    }
    return doGetRank(distinct);
  }

  /**
   * Scans every connection of the original workflow on each call, so cost grows with workflow
   * size; results keep the workflow's connection order.
   */
  private Collection<WorkflowConnection> getIncomingConnections(WorkflowElement target,
                                                                Predicate<WorkflowConnection> connectionPredicate) {
    Collection<? extends WorkflowConnection> connections = originalWorkflow.getWorkflowConnections();
    Collection<WorkflowConnection> result = new ArrayList<>();
    for (WorkflowConnection connection : connections) {
      WorkflowElement curTarget = connection.getTarget();
      if (target.equals(curTarget) && connectionPredicate.test(connection)) {
        result.add(connection);
      }
    }
    return result;
  }

  /**
   * Yields a rank only when exactly one distinct value was found: {3} gives 3, while {1, 2} and
   * the empty set give null.
   */
  private static Integer doGetRank(Set<Integer> distinct) {
    if (distinct.size() == 1) {
      return distinct.iterator().next();
    } else {
      return null;
    }
  }

  /**
   * Class key of the channel the connection enters on its target.
   */
  private static String getTargetChannelClassKey(WorkflowConnection connection) {
    return connection.getInputReference().getClassKey();
  }

  /**
   * Test whether connections have a particular target channel class key (input reference).
   * <p>
   * NB! This only makes sense if the connections do point to the same element.
   */
  private static class TargetChannelClassKeyEqualsPredicate implements Predicate<WorkflowConnection> {

    /**
     * Must be non-null, since test calls equals on it.
     */
    private final String targetChannelClassKey;

    public TargetChannelClassKeyEqualsPredicate(String targetChannelClassKey) {
      this.targetChannelClassKey = targetChannelClassKey;
    }

    @Override
    public boolean test(WorkflowConnection connection) {
      String thatTargetChannelClassKey = getTargetChannelClassKey(connection);
      return targetChannelClassKey.equals(thatTargetChannelClassKey);
    }
  }

  /**
   * Test that given predicate match including that a outgoing channel index is the same as a given incoming channel
   * index (at the begin control).
   */
  private static class BeginControlTargetChannelClassKeyPredicate implements Predicate<WorkflowConnection> {

    /**
     * Resolved once here; test compares it with the input channel index of each connection's
     * target channel, pairing output n with input n.
     */
    private final int sourceChannelIndex;

    public BeginControlTargetChannelClassKeyPredicate(String sourceChannelClassKey) {
      sourceChannelIndex = TandemChannels.getOutputChannelIndexByClassKey(sourceChannelClassKey);
    }

    @Override
    public boolean test(WorkflowConnection connection) {
      String thatTargetChannelClassKey = getTargetChannelClassKey(connection);
      int targetChannelIndex = TandemChannels.getInputChannelIndexByClassKey(thatTargetChannelClassKey);
      return sourceChannelIndex == targetChannelIndex;
    }
  }

  /**
   * Test whether a connection origins from an end-control, i.e. for a possible incoming connection to a begin
   * control.
   */
  private static class EndOfControlPredicate implements Predicate<WorkflowConnection> {

    /**
     * Holds no state, so one shared instance serves every lookup.
     */
    public static final Predicate<WorkflowConnection> END_CONTROL = new EndOfControlPredicate();

    @Override
    public boolean test(WorkflowConnection connection) {
      WorkflowElement source = connection.getSource();
      return EndControlType.isEndControl(source);
    }

  }

  /**
   * Accepts every connection.
   */
  private static class AllChannelsPredicate implements Predicate<WorkflowConnection> {

    /**
     * Stateless as well, so one instance serves every traversal step.
     */
    public static final Predicate<WorkflowConnection> ALL = new AllChannelsPredicate();

    @Override
    public boolean test(WorkflowConnection connection) {
      return true;
    }
  }

  /**
   * Logical AND of its predicates; an empty collection accepts every connection.
   */
  private static class ConjunctionPredicate implements Predicate<WorkflowConnection> {

    private final Collection<? extends Predicate<WorkflowConnection>> predicates;

    public ConjunctionPredicate(Collection<? extends Predicate<WorkflowConnection>> predicates) {
      this.predicates = predicates;
    }

    @Override
    public boolean test(WorkflowConnection connection) {
      for (Predicate<WorkflowConnection> predicate : predicates) {
        if (!predicate.test(connection)) {
          return false;
        }
      }
      return true;
    }
  }

}

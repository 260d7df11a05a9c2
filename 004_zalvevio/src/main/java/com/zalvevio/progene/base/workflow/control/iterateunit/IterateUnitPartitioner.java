/*
 * Groups the iterate elements of a workflow into trees of WorkflowElementNode units.
 * buildIterateUnits first checks that some element is an iterate begin control, then builds a
 * sub-workflow graph and walks its edges. Input edges add original input elements as entries of
 * the group keyed by the target control element and tandem channel. Cross edges either link a
 * target group to an upstream iterate group or close it. All helpers share one insertion-ordered
 * map of groups. Each group with entries that is ready becomes a unit, with its ready downstream
 * groups as children, and the units are then sorted by execution number and tandem index.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.InputOperationType;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.IterateControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlInEmptySubWorkflowConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithToChannel;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTargetWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementOriginalBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputToSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputFromSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.workflow.util.WorkflowElementUniqueIdUtils;
import com.zalvevio.progene.base.workflow.control.split.BeginControl;
import com.zalvevio.progene.base.workflow.control.split.ControlException;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowBuilder2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Partitions graph into iterate units.
 * <p/>
 * The partitioning works on the sub-workflow graph that is built by
 * {@link com.zalvevio.progene.base.workflow.control.split.SubWorkflowBuilder2 SubWorkflowBuilder2}.
 */
public class IterateUnitPartitioner {
  /**
   * Receives warnings about unexpected edge kinds and tandem channel keys that cannot be resolved.
   */
  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, IterateUnitPartitioner.class);

  /**
   * Results in a list of joined elements that in form of a group can make out
   * an iterate unit.
   * <p>
   * The analysis matches the upstream connections of an element with its
   * joined element.
   */
  public static List<WorkflowElementNode> buildIterateUnits(Workflow workflow) {
    // A workflow with no iterate begin control returns an empty list without building any graph.
    try {
      if (!hasIterateElements(workflow))
        return Collections.emptyList();
    } catch (ControlException e) {
      throw rethrowControl(e);
    }
    final SubWorkflowBuilder2 subWorkflowBuilder = new SubWorkflowBuilder2();
    final SubWorkflowGraph graph;
    try {
      graph = subWorkflowBuilder.createGraph(workflow);
    } catch (ControlException e) {
      // A failure while building the graph is wrapped with the workflow in the message. Control
      // failures later in this method propagate as the same exception object.
      throw new IterateUnitException2("Failed to partition " + workflow, e);
    }
    final Collection<SubWorkflowConnection> edges = graph.getEdges();
    // The LinkedHashMap keeps groups in the order their keys first appear, and groupOf returns one
    // group per equal key. An input edge and a cross edge that reach the same control element and
    // channel therefore fill the same group.
    final Map<JoinKey, IterateGroup> joins = new LinkedHashMap<JoinKey, IterateGroup>();
    // Each edge is handled according to its type. Output edges leave the sub-workflow and add
    // nothing, and any other edge kind is only logged.
    for (SubWorkflowConnection edge : edges) {
      try {
        if (edge instanceof InputToSubWorkflowConnection) {
          addInputEdge((InputToSubWorkflowConnection)edge, joins);
          continue;
        }
      } catch (ControlException e) {
        throw rethrowControl(e);
      }
      try {
        if (edge instanceof CrossSubWorkflowConnection) {
          addCrossEdge((CrossSubWorkflowConnection)edge, joins);
          continue;
        }
      } catch (ControlException e) {
        throw rethrowControl(e);
      }
      try {
        if (edge instanceof OutputFromSubWorkflowConnection)
          continue;
      } catch (ControlException e) {
        throw rethrowControl(e);
      }
      logger.warn("Unexpected kind of edge " + edge.getClass().getSimpleName());
    }
    final List<WorkflowElementNode> results = new ArrayList<WorkflowElementNode>();
    // Only groups that hold input entries become top-level units. A group fed by a single other
    // iterate group has no entries, so it is skipped here and reached instead as a child when its
    // upstream group runs toIterateUnit.
    for (IterateGroup iterateGroup : joins.values()) {
      try {
        if (!iterateGroup.hasEntries())
          continue;
      } catch (ControlException e) {
        throw rethrowControl(e);
      }
      try {
        if (!iterateGroup.isReady())
          continue;
      } catch (ControlException e) {
        throw rethrowControl(e);
      }
      try {
        results.add(iterateGroup.toIterateUnit());
      } catch (ControlException e) {
        throw rethrowControl(e);
      }
    }
    // Sorting happens only after all units are built, so child lists keep the order in which their
    // downstream links were added.
    Collections.sort(results, UnitComparator.INSTANCE);
    return results;
  }

  /**
   * Adds the original input element behind an input edge as an entry of the group for the begin
   * control it enters.
   */
  private static void addInputEdge(InputToSubWorkflowConnection edge, Map<JoinKey, IterateGroup> joins) {
    final OriginalWorkflowInputElement source = edge.getSource();
    final ConnectionTargetWithOwner target = edge.getTarget();
    final JoinKey key = resolveTargetKey(source, target);
    final IterateGroup iterateGroup = groupOf(key, joins);
    // The edge priority becomes the entry's channel, which toIterateUnit sorts by. A later edge
    // from an element with the same unique id is ignored by addEntry, so the first priority seen
    // is kept.
    iterateGroup.addEntry(source.getOriginalElement(), edge.getPriority());
  }

  /**
   * Edges whose target is not an iterate begin control are ignored. If the source is itself an
   * iterate begin control, the target group records that source's group as upstream. Any other
   * source closes the target group, and a closed group is never ready.
   */
  private static void addCrossEdge(CrossSubWorkflowConnection edge,
                                   Map<JoinKey, IterateGroup> joins) {
    final ConnectionSourceWithOwner source = edge.getSource();
    final ConnectionTargetWithOwner target = edge.getTarget();
    JoinKey key = resolveTargetKey(source, target);
    try {
      if (null == key)
        return;
    } catch (ControlException e) {
      throw rethrowControl(e);
    }
    IterateGroup iterateGroup = groupOf(key, joins);
    // The upstream key uses the source's output-side tandem channel, which may differ from the
    // input-side channel used for the target key.
    final JoinKey sourceKey = resolveSourceKey(source);
    if (sourceKey != null) {
      // addUpstream also records this group as downstream of the other group, and that link is how
      // toIterateUnit later finds this group as a child.
      iterateGroup.addUpstream(groupOf(sourceKey, joins));
    } else {
      iterateGroup.close();
    }
  }

  /**
   * Builds a key only for targets that are begin controls, either original-input targets or ones
   * in an empty sub-workflow; any other target, or a control that does not iterate, gives null.
   * The channel stays null unless the control iterates in tandem mode and the source carries a
   * destination channel class key that TandemChannels maps to an index other than -1. For example,
   * a key that maps to 1 gives JoinKey(control, 1), while an unknown key logs a warning and falls
   * back to a null channel.
   */
  private static JoinKey resolveTargetKey(ConnectionSource source, ConnectionTargetWithOwner target) {
    final WorkflowElement controlElement;
    final ControlWorkflowInputInfo info;
    if (target instanceof InputElementOriginalBeginControlConnectionTarget) {
      final InputElementOriginalBeginControlConnectionTarget withOriginal = (InputElementOriginalBeginControlConnectionTarget)target;
      controlElement = withOriginal.getOriginalControlElement();
      info = withOriginal.getInfo();
    } else
    if (target instanceof BeginControlInEmptySubWorkflowConnectionTarget) {
      final BeginControlInEmptySubWorkflowConnectionTarget withOriginal = (BeginControlInEmptySubWorkflowConnectionTarget)target;
      controlElement = withOriginal.getOriginalControlElement();
      info = withOriginal.getInfo();
    } else {
      return null;
    }
    try {
      if (!isIterate(info))
        return null;
    } catch (ControlException e) {
      throw rethrowControl(e);
    }
    Integer tandem = null;
    try {
      if (!isTandem(info))
        return new JoinKey(controlElement, tandem);
    } catch (ControlException e) {
      throw rethrowControl(e);
    }
    try {
      // A tandem control reached through a source without a destination channel still gets a key,
      // with a null channel, so its edges land in the group with no channel.
      if (!(source instanceof ConnectionSourceWithToChannel)) {
        logger.warn("Supposedly tandem-mode, but no tandem channels");
        return new JoinKey(controlElement, tandem);
      }
    } catch (ControlException e) {
      throw rethrowControl(e);
    }
    final ConnectionSourceWithToChannel withIndex = (ConnectionSourceWithToChannel)source;
    final String channelKey = withIndex.getOriginalToChannelClassKey();
    final int channelIndex = TandemChannels.getInputChannelIndexByClassKey(channelKey);
    if (-1 != channelIndex)
      tandem = channelIndex;
    else
      logger.warn("Invalid tandem channel: " + channelKey);
    return new JoinKey(controlElement, tandem);
  }

  /**
   * Works like resolveTargetKey for the upstream side, but reads the source's from-channel and
   * maps it with the output-channel lookup. A non-iterate control, or a source that is not a begin
   * control, gives null, which makes addCrossEdge close the target group.
   */
  private static JoinKey resolveSourceKey(ConnectionSourceWithOwner source) {
    if (!(source instanceof BeginControlAsConnectionSource))
      return null;
    final BeginControlAsConnectionSource withControl = (BeginControlAsConnectionSource)source;
    final WorkflowElement controlElement = withControl.getOriginalControlElement();
    final ControlWorkflowInputInfo info = withControl.getInfo();
    try {
      if (!isIterate(info))
        return null;
    } catch (ControlException e) {
      throw rethrowControl(e);
    }
    Integer tandem = null;
    if (isTandem(info)) {
      final String channelKey = withControl.getOriginalFromChannelClassKey();
      final int channelIndex = TandemChannels.getOutputChannelIndexByClassKey(channelKey);
      if (-1 != channelIndex)
        tandem = channelIndex;
      else
        logger.warn("Invalid tandem channel: " + channelKey);
    }
    return new JoinKey(controlElement, tandem);
  }

  private static boolean isIterate(ControlWorkflowInputInfo info) {
    final InputOperationType type = info.getType();
    try {
      return InputOperationType.ITERATE == type;
    } catch (ControlException e) {
      throw rethrowControl(e);
    }
  }

  /**
   * Casts to the iterate-specific info, so callers must first confirm through isIterate that the
   * type is ITERATE, as both callers do.
   */
  private static boolean isTandem(ControlWorkflowInputInfo info) {
    final IterateControlWorkflowInputInfo infoTyped = (IterateControlWorkflowInputInfo)info;
    final IterateChannelMode channelMode = infoTyped.getIterateChannelMode();
    try {
      return IterateChannelMode.TANDEM == channelMode;
    } catch (ControlException e) {
      throw rethrowControl(e);
    }
  }

  /**
   * Returns the group for a key, creating and registering it on first use. Two element objects
   * with the same unique id and channel share one group.
   */
  private static IterateGroup groupOf(JoinKey key, Map<JoinKey, IterateGroup> joins) {
    IterateGroup iterateGroup = joins.get(key);
    if (iterateGroup == null) {
      iterateGroup = new IterateGroup(key);
      joins.put(key, iterateGroup);
    }
    return iterateGroup;
  }


  /**
   * Scans the elements in order and returns true at the first one whose BeginControl is ITERATE.
   */
  private static boolean hasIterateElements(Workflow workflow) {
    final Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
    for (WorkflowElement element : elements) {
      final BeginControl control = BeginControl.find(element);
      try {
        if (BeginControl.ITERATE == control)
          return true;
      } catch (ControlException e) {
        throw rethrowControl(e);
      }
    }
    return false;
  }

  /**
   * Ordering of the iterate units by execution number, then by tandem index
   */
  private static class UnitComparator implements Comparator<WorkflowElementNode> {
    public static final Comparator<WorkflowElementNode> INSTANCE = new UnitComparator();

    @Override
    public int compare(WorkflowElementNode o1, WorkflowElementNode o2) {
      final WorkflowElement e1 = o1.getElement();
      final WorkflowElement e2 = o2.getElement();
      final int num1 = WorkflowElementUniqueIdUtils.getExecutionNumber(e1.getUniqueId());
      final int num2 = WorkflowElementUniqueIdUtils.getExecutionNumber(e2.getUniqueId());
      if (num1 != num2)
        return Integer.compare(num1, num2);
      // Tandem indexes are compared only when both are set. If either is null the units compare
      // equal, and because Collections.sort is stable they keep their earlier map order.
      final Integer tandem1 = o1.getTandemIndex();
      final Integer tandem2 = o2.getTandemIndex();
      if (tandem1 != null && tandem2 != null)
        return Integer.compare(tandem1, tandem2);
      return 0;
    }
  }

  /**
   * One join group: the control element and channel it is keyed by, the input entries that feed
   * it, and its links to other groups. addUpstream keeps the upstream and downstream lists of both
   * groups in step.
   */
  private static class IterateGroup {
    private final WorkflowElement element;
    private final Integer channel;
    private final Collection<Entry> entries = new ArrayList<Entry>();
    private final Collection<IterateGroup> downstream = new ArrayList<IterateGroup>();
    private final Collection<IterateGroup> upstream = new ArrayList<IterateGroup>();
    /**
     * Set when a cross edge from a non-iterate source enters this group.
     */
    private boolean closed = false;

    public IterateGroup(JoinKey key) {
      this(key.getElement(), key.getChannel());
    }

    public IterateGroup(WorkflowElement element, Integer channel) {
      this.element = element;
      this.channel = channel;
    }

    public void addEntry(WorkflowElement element, Integer channel) {
      for (Entry e : entries)
        if (e.matches(element))
          return;  // already listed
      entries.add(new Entry(element, channel));
    }

    public boolean hasEntries() {
      return entries.size() > 0;
    }

    /**
     * A group is ready when it is not closed and draws from at most one place: entries with no
     * upstream group, one upstream group with no entries, or neither. For example, entries plus
     * one upstream gives false, and two upstream groups give false even without entries.
     */
    public boolean isReady() {
      if (upstream.size() > 1)
        return false;
      final boolean hasEntries = entries.size() > 0;
      final boolean hasUpstream = upstream.size() > 0;
      if (hasEntries && hasUpstream)
        return false; // Mixed group - not runnable
      if (closed)
        return false;
      return true;
    }

    public void close() {
      this.closed = true;
    }

    public void addUpstream(IterateGroup iterateGroup) {
      upstream.add(iterateGroup);
      iterateGroup.downstream.add(this);
    }

    /**
     * Entries sorted by channel become the node's element list. Each ready downstream group is
     * built recursively and gets this node as its parent. Downstream groups that are not ready are
     * left out, together with everything below them.
     */
    public WorkflowElementNode toIterateUnit() {
      final List<Entry> sortedEntries = new ArrayList<Entry>(entries);
      Collections.sort(sortedEntries, ChannelComparator.INSTANCE);
      final List<WorkflowElement> elements = new ArrayList<WorkflowElement>(sortedEntries.size());
      for (Entry entry : sortedEntries)
        elements.add(entry.getElement());
      final List<WorkflowElementNode> downstreamUnits = new ArrayList<WorkflowElementNode>();
      for (IterateGroup group : downstream)
        if (group.isReady())
          downstreamUnits.add(group.toIterateUnit());
      final WorkflowElementNode unit = new WorkflowElementNode(element, channel, elements, downstreamUnits);
      for (WorkflowElementNode child : downstreamUnits)
        child.setParent(unit);
      return unit;
    }
  }

  /**
   * An input element together with the channel used to order it. matches compares unique ids,
   * which is how addEntry drops duplicates.
   */
  private static class Entry {
    private final WorkflowElement element;
    private final Integer channel;

    public Entry(WorkflowElement element, Integer channel) {
      this.element = element;
      this.channel = channel;
    }

    public WorkflowElement getElement() {
      return element;
    }

    public Integer getChannel() {
      return channel;
    }

    public boolean matches(WorkflowElement other) {
      return this.element.getUniqueId().equals(other.getUniqueId());
    }
  }

  /**
   * Orders entries by ascending channel and places null channels after every numbered one; for
   * example, channels 2, null and 0 sort to 0, 2, null.
   */
  private static class ChannelComparator implements Comparator<Entry> {
    public static final Comparator<Entry> INSTANCE = new ChannelComparator();

    @Override
    public int compare(Entry o1, Entry o2) {
      final Integer c1 = o1.getChannel();
      final Integer c2 = o2.getChannel();
      if (c1 != null && c2 != null)
        return Integer.compare(c1, c2);
      if (c1 != null)
        return -1;
      if (c2 != null)
        return 1;
      return 0;
    }
  }

  /**
   * Both hashCode and equals use the element's unique id and the channel, which may be null, so
   * the two methods agree. A null channel is a different key from any index.
   */
  private static class JoinKey {
    private final WorkflowElement element;
    private final Integer channel;

    public JoinKey(WorkflowElement element, Integer channel) {
      this.element = element;
      this.channel = channel;
    }

    public WorkflowElement getElement() {
      return element;
    }

    public Integer getChannel() {
      return channel;
    }

    @Override
    public int hashCode() {
      return Objects.hash(element.getUniqueId(), channel);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof JoinKey) {
        final JoinKey other = (JoinKey)obj;
        return this.element.getUniqueId().equals(other.element.getUniqueId())
            && Objects.equals(this.channel, other.channel);
      }
      return false;
    }
  }


  /**
   * Returns the exception unchanged, so that each call site can write throw rethrowControl(e) and
   * pass the same exception on.
   */
  private static ControlException rethrowControl(ControlException e) {
    return e;
  }
}

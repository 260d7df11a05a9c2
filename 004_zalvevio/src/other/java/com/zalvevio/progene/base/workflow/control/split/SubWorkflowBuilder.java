/*
 * Builds one sub-workflow from a group of split-graph channel nodes and the links among them.
 * During wiring, callers ask it for connection sources and targets. Those calls lazily create
 * cross-sub-workflow output and input elements, one per connection key, and store them in maps
 * that build() reads later. build() first works out which cross outputs are forwarded to
 * output-boundary channels, then exports the channel elements, the cross elements and all their
 * connections into a WorkflowBean and wraps it as a Workflow. setChannels must come before
 * containsChannel, build or toString, and every create* call must come before build.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.ExternallyGivenAlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.IterateControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.IterateFailureMode;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBackcheckBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementOriginalBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementBackcheckEndControlConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementEndControlConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementOriginalEndControlConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParameters;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.BaseWorkflowElement;
import com.zalvevio.api.clc.workflows.OutputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.progene.base.workflow.WorkflowBeanBuilder;
import com.zalvevio.progene.base.workflow.control.ControlActions;
import com.zalvevio.progene.base.workflow.control.LogHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Gathers cross-sub-workflow elements while connections are wired, then turns them into a Workflow
 * when build() is called.
 */
class SubWorkflowBuilder extends ControlConnectionFactory {
  /**
   * Shared logger that logMessage passes to the control log handler.
   */
  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "SubWorkflowBuilder");
  /**
   * Supplies the ranks written onto input-like channel beans and onto the generated cross input
   * beans.
   */
  private final RankProvider rankProvider;
  /**
   * Each generated cross input bean takes its execution number from here, one nextNumber() call
   * per input element.
   */
  private final ExecutionNumberSource handlerFactory;
  /**
   * Only isEnabled() is read here; it decides whether build adds the externally-set metadata
   * holder element.
   */
  private final SplitOptions config;

  /**
   * Exports channel elements, connections and handlers as beans; buildWorkflow and the two
   * connection helpers all use this one instance.
   */
  private final WorkflowSerializer serializer = new WorkflowSerializer();
  /**
   * Null until setChannels is called. removeChannelAndCheckEmpty replaces it with a private copy.
   */
  private Collection<SplitGraph.ElementNode> sourceChannels;
  /**
   * Links registered by addChannelConnection. They are exported as inner connections and scanned
   * to bind output boundaries.
   */
  private final Collection<SplitGraph.ElementLink> channelConnections = new ArrayList<SplitGraph.ElementLink>();
  /**
   * One cross output element per connection key. Entries are never removed, so the element numbers
   * stay distinct.
   */
  private final Map<ConnectionEndpointKey, CrossSubWorkflowOutputElement> outputElements = new HashMap<ConnectionEndpointKey, CrossSubWorkflowOutputElement>();
  /**
   * One cross input element per prioritized connection key. Input beans and input connections are
   * built from each entry.
   */
  private final Map<PrioritizedConnectionKey, CrossSubWorkflowInputElement> inputElements = new HashMap<PrioritizedConnectionKey, CrossSubWorkflowInputElement>();
  /**
   * Maps each output-boundary channel to the cross outputs forwarded to it. It is empty until
   * resolveChannels runs inside build().
   */
  private final Map<SplitGraph.ElementNode, Collection<CrossSubWorkflowOutputElement>> outputChannelTargets = new HashMap<SplitGraph.ElementNode, Collection<CrossSubWorkflowOutputElement>>();

  public SubWorkflowBuilder(SubWorkflowKey subWorkflowKey, SplitContext settings, RankProvider rankProvider, ExecutionNumberSource handlerFactory, SplitOptions config) {
    super(subWorkflowKey, settings);
    this.rankProvider = rankProvider;
    this.handlerFactory = handlerFactory;
    this.config = config;
  }

  /**
   * Throws NullPointerException if setChannels has not been called yet.
   */
  public boolean containsChannel(SplitGraph.ElementNode channel) {
    return sourceChannels.contains(channel);
  }

  /**
   * Stores the given collection itself, not a copy. Returns this so calls can be chained.
   */
  public SubWorkflowBuilder setChannels(Collection<SplitGraph.ElementNode> sourceChannels) {
    this.sourceChannels = sourceChannels;
    return this;
  }

  public Collection<SplitGraph.ElementNode> getChannels() {
    return sourceChannels;
  }

  /**
   * Links are kept in arrival order and duplicates are not filtered out.
   */
  public SubWorkflowBuilder addChannelConnection(SplitGraph.ElementLink connection) {
    channelConnections.add(connection);
    return this;
  }

  /**
   * Picks the kind of source from the connection's endpoints. A begin-control source gives a plain
   * output source if it preserves, and otherwise goes to getBeginControlSource. Any other source
   * gets an output element for the connection key. That element becomes an end-control source when
   * the target is a non-distributing end-control, or when the source is a distributing
   * end-control. In every other case it is a plain output source.
   */
  public ConnectionSource createConnectionSource(WorkflowConnection c) {
    ConnectionEndpointKey key = new ConnectionEndpointKey(c);
    WorkflowElement source = c.getSource();
    AlgoParametersAccessor accessor = settings.getParametersAccessor();
    LogHandler controlInfo = settings.getControlInfo();
    if (isInputControlElement(source)) {
      if (isPreservedControl(source)) {
        CrossSubWorkflowOutputElement out = getOrCreateOutputElement(key);
        out.markUsedForNonControl();
        String outputClassKey = ControlConnections.getSourceOutputClassKey(c, accessor, controlInfo);
        return new OutputElementConnectionSource(out, outputClassKey);
      }
      else {
        return getBeginControlSource(c);
      }
    }
    else {
      CrossSubWorkflowOutputElement out = getOrCreateOutputElement(key);
      WorkflowElement target = c.getTarget();
      // The target is checked before the source, so a distributing end-control that feeds a
      // non-distributing end-control is wrapped with the target as the original element.
      if (isOutputControlElement(target) && !isBackcheckElement(target)) {
        return createEndControlSource(c, target, out);
      }
      if (isBackcheckElement(source)) {
        return createEndControlSource(c, source, out);
      }
      String outputClassKey = ControlConnections.getSourceOutputClassKey(c, accessor, controlInfo);
      out.markUsedForNonControl();
      return new OutputElementConnectionSource(out, outputClassKey);
    }
  }

  /**
   * End-control targets are accepted only when they distribute, and are then routed through
   * createPreservedControlTarget. Connections from a begin-control are rejected. Everything else
   * gets an input element marked for non-control use.
   */
  public ConnectionTarget createConnectionTarget(WorkflowConnection c) {
    PrioritizedConnectionKey key = new PrioritizedConnectionKey(c);
    WorkflowElement target = c.getTarget();
    if (isOutputControlElement(target)) {
      if (isBackcheckElement(target)) {
        return createPreservedControlTarget(c);
      }
      else {
        throw new SplitFailureException("Expected end-control-as-targets to be in empty sub-workflows");
      }
    }
    CrossSubWorkflowInputElement in = getOrCreateInputElement(key);
    WorkflowElement source = c.getSource();
    if (isInputControlElement(source)) {
      throw new SplitFailureException("Did not expect this to be called when connecting from a begin-control");
    }
    in.markUsedForNonControl();
    return new InputElementConnectionTarget(in);
  }

  /**
   * A distributing end-control target becomes a plain input target. A preserving begin-control
   * target becomes a begin-control target that keeps the original element. Any other target
   * throws.
   */
  public ConnectionTarget createPreservedControlTarget(WorkflowConnection c) {
    PrioritizedConnectionKey key = new PrioritizedConnectionKey(c);
    CrossSubWorkflowInputElement in = getOrCreateInputElement(key);
    WorkflowElement target = c.getTarget();
    if (isBackcheckElement(target)) {
      in.markUsedForNonControl();
      return new InputElementConnectionTarget(in);
    }
    else if (isPreservedControl(target)) {
      return createBeginControlTarget(target, in, c);
    }
    throw new SplitFailureException("Only expected this to be called for preserved controls");
  }

  /**
   * The input element is keyed by beginConnection, but the injected connection beans are looked up
   * for c. beginConnection must come from a non-preserving begin-control; otherwise this throws.
   */
  public ConnectionTarget createBackcheckTarget(WorkflowConnection c, WorkflowConnection beginConnection) {
    PrioritizedConnectionKey key = new PrioritizedConnectionKey(beginConnection);
    CrossSubWorkflowInputElement in = getOrCreateInputElement(key);
    WorkflowElement target = beginConnection.getTarget();
    WorkflowElement source = beginConnection.getSource();
    if (isInputControlElement(source)) {
      if (isPreservedControl(target)) {
        throw new SplitFailureException("Did not expect this to be called for preserved begin-controls");
      }
      return createBeginControlTarget(source, in, c);
    }
    throw new SplitFailureException("Did not expect this to be called for connection " + beginConnection);
  }

  /**
   * Marks the output for backchecking. The end info must be the same for every original ending, so
   * mixed original end-controls fail here.
   */
  public OutputElementEndControlConnectionSource createBackcheckEndSource(SplitGraph.EndBoundary branch, Collection<SplitGraph.ElementBranch> originalNodes) {
    CrossSubWorkflowOutputElement out = getOrCreateOutputElement(branch.getConnection());
    out.markUsedForBackchecking();
    ControlWorkflowOutputInfo mergeInfo = getBackcheckEndInfo(originalNodes);
    // The class key is fixed to the constant meaning the original-to-channel class key does not
    // matter for this source.
    String outputClassKey = OutputElementConnectionSource.ORIGINAL_TO_CHANNEL_CLASS_KEY_IRRELEVANT;
    return new OutputElementBackcheckEndControlConnectionSource(out, outputClassKey, mergeInfo);
  }

  /**
   * Marks the input for backchecking. The begin info is rebuilt from the original iterate
   * beginnings by getBackcheckBeginInfo.
   */
  public InputElementBeginControlConnectionTarget createBackcheckBeginTarget(SplitGraph.BeginBoundary branch, Collection<SplitGraph.ElementBranch> originalNodes) {
    CrossSubWorkflowInputElement in = getOrCreateInputElement(branch.getConnection());
    in.markUsedForBackchecking();
    ControlWorkflowInputInfo mergeInfo = getBackcheckBeginInfo(originalNodes);
    return new InputElementBackcheckBeginControlConnectionTarget(in, mergeInfo);
  }

  /**
   * Linear scan over every input key. It matches on the SourceKey of each key's connection, not on
   * the full prioritized key, so two different connections can both match.
   */
  public boolean hasInputElement(WorkflowConnection c) {
    SourceKey targetKey = new SourceKey(c);
    for (PrioritizedConnectionKey key : inputElements.keySet()) {
      SourceKey currentKey = new SourceKey(key.getConnection());
      if (targetKey.equals(currentKey)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same kind of linear scan as hasInputElement, comparing TargetKey values built from the output
   * keys' connections.
   */
  public boolean hasOutputElement(WorkflowConnection c) {
    TargetKey targetKey = new TargetKey(c);
    for (ConnectionEndpointKey key : outputElements.keySet()) {
      TargetKey currentKey = new TargetKey(key.getConnection());
      if (targetKey.equals(currentKey)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if any registered link has this node as its channel; the result is the same however many
   * links match.
   */
  public boolean hasConnectionFor(SplitGraph.ElementNode node) {
    for (SplitGraph.ElementLink link : channelConnections) {
      SplitGraph.ElementNode otherNode = link.getChannel();
      if (otherNode.equals(node)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies before removing, so the collection given to setChannels is not changed here. Removing a
   * channel that is not present leaves the list as it was, and the result then only says whether
   * it was already empty.
   */
  public boolean removeChannelAndCheckEmpty(SplitGraph.ElementNode channel) {
    sourceChannels = new ArrayList<SplitGraph.ElementNode>(sourceChannels); // Copy to modify
    sourceChannels.remove(channel);
    return sourceChannels.isEmpty();
  }

  /**
   * resolveChannels must run first, because buildWorkflow reads outputChannelTargets to decide
   * which output channels to leave out and which folders the cross outputs get.
   */
  public SubWorkflow build() {
    resolveChannels();
    Workflow workflow = buildWorkflow();
    return new SubWorkflow(subWorkflowKey, workflow);
  }

  /**
   * Returns the element of the first key whose value equals the given output, as a one-element
   * set. If none matches, it logs the miss and returns an empty set.
   */
  public Collection<WorkflowElement> findConnections(CrossSubWorkflowOutputElement outputElement) {
    for(Map.Entry<ConnectionEndpointKey, CrossSubWorkflowOutputElement> entry : outputElements.entrySet()) {
      if(outputElement.equals(entry.getValue())) {
        return Collections.singleton(entry.getKey().getElement());
      }
    }
    logMessage("Did not find any connections to " + outputElement);
    return Collections.emptySet();
  }

  /**
   * Flattens outputChannelTargets into one pair for each forwarded output and its boundary. Before
   * build() runs it returns an empty list.
   */
  public Collection<Pair<CrossSubWorkflowOutputElement, SplitGraph.ElementNode>> getOutputPairs() {
    Collection<Pair<CrossSubWorkflowOutputElement, SplitGraph.ElementNode>> ret = new ArrayList<Pair<CrossSubWorkflowOutputElement, SplitGraph.ElementNode>>();
    for (Map.Entry<SplitGraph.ElementNode, Collection<CrossSubWorkflowOutputElement>> entry : outputChannelTargets.entrySet()) {
      Collection<CrossSubWorkflowOutputElement> outs = entry.getValue();
      SplitGraph.ElementNode node = entry.getKey();
      for (CrossSubWorkflowOutputElement out : outs) {
        ret.add(Pair.of(out, node));
      }
    }
    return ret;
  }

  /**
   * The new element's number is the map size plus one, taken before insertion, so elements are
   * numbered 1, 2, 3 in creation order; the third new key gets 3.
   */
  private CrossSubWorkflowOutputElement getOrCreateOutputElement(ConnectionEndpointKey key) {
    CrossSubWorkflowOutputElement out = outputElements.get(key);
    if (out == null) {
      out = new CrossSubWorkflowOutputElement(subWorkflowKey, outputElements.size() + 1);
      outputElements.put(key, out);
    }
    return out;
  }

  /**
   * Numbered the same way as output elements: the count of existing inputs plus one.
   */
  private CrossSubWorkflowInputElement getOrCreateInputElement(PrioritizedConnectionKey key) {
    CrossSubWorkflowInputElement in = inputElements.get(key);
    if (in == null) {
      in = new CrossSubWorkflowInputElement(subWorkflowKey, inputElements.size() + 1);
      inputElements.put(key, in);
    }
    return in;
  }

  /**
   * A null end-control type means the element is not an end-control, so it is not treated as a
   * backcheck element.
   */
  private boolean isBackcheckElement(WorkflowElement element) {
    AlgoParametersAccessor accessor = settings.getParametersAccessor();
    EndControlType controlType = EndControlType.fromElement(element, accessor);
    return controlType != null && controlType.isDistributing();
  }

  /**
   * Null means the element is not a begin-control, so it is not preserved.
   */
  private boolean isPreservedControl(WorkflowElement element) {
    BeginControl beginControl = BeginControl.find(element);
    return beginControl != null && beginControl.isPreserving();
  }

  /**
   * Marks the output as used for control. The output info is built from the original end-control
   * element, which may be the source or the target of c depending on the caller.
   */
  private OutputElementEndControlConnectionSource createEndControlSource(WorkflowConnection c, WorkflowElement originalElement, CrossSubWorkflowOutputElement out) {
    String outputClassKey = ControlConnections.getSourceOutputClassKey(c, settings.getParametersAccessor(), settings.getControlInfo());
    out.markUsedForControl();
    ControlWorkflowOutputInfo originalInfo = createOutputInfo(originalElement);
    return new OutputElementOriginalEndControlConnectionSource(out, outputClassKey, originalInfo, originalElement);
  }

  /**
   * Marks the input as used for control. Attaches the connection beans that the connection
   * injector holds for c, one set per entry.
   */
  private InputElementOriginalBeginControlConnectionTarget createBeginControlTarget(WorkflowElement originalElement, CrossSubWorkflowInputElement in, WorkflowConnection c) {
    in.markUsedForControl();
    ControlWorkflowInputInfo originalInfo = createInputInfo(originalElement);
    Collection<Set<WorkflowConnectionBean>> beanSets = settings.getConnectionInjector().getConnectionBeans(c);
    return new InputElementOriginalBeginControlConnectionTarget(in, originalInfo, beanSets, originalElement);
  }

  /**
   * An empty collection throws. Otherwise the first ending's info is the reference and every later
   * one must be equivalent to it. For three endings where only the second differs, the exception
   * names the first and the second.
   */
  private ControlWorkflowOutputInfo getBackcheckEndInfo(Collection<SplitGraph.ElementBranch> originalNodes) {
    if (originalNodes.isEmpty()) {
      throw new SplitFailureException("Got no original endings for backcheck node");
    }
    ControlWorkflowOutputInfo endInfo = null;
    for (SplitGraph.ElementBranch branch : originalNodes) {
      WorkflowElement nextElement = branch.getElement().getElement();
      ControlWorkflowOutputInfo nextInfo = createOutputInfo(nextElement);
      if (endInfo == null) {
        endInfo = nextInfo;
      }
      else {
        if (!endInfo.isEquivalentTo(nextInfo)) {
          throw new SplitFailureException("Ambiguous endings for backcheck node: " + endInfo + " and " + nextInfo);
        }
      }
    }
    return endInfo;
  }

  /**
   * Uses the same first-wins, all-equivalent rule as getBackcheckEndInfo, but builds each info
   * through getIterateBeginInfo. Only iterate beginnings can get past it.
   */
  private ControlWorkflowInputInfo getBackcheckBeginInfo(Collection<SplitGraph.ElementBranch> originalNodes) {
    if (originalNodes.isEmpty()) {
      throw new SplitFailureException("Got no original beginnings for backcheck node");
    }
    ControlWorkflowInputInfo beginInfo = null;
    for (SplitGraph.ElementBranch branch : originalNodes) {
      WorkflowElement nextElement = branch.getElement().getElement();
      ControlWorkflowInputInfo nextInfo = getIterateBeginInfo(nextElement);
      if (beginInfo == null) {
        beginInfo = nextInfo;
      }
      else {
        if (!beginInfo.isEquivalentTo(nextInfo)) {
          throw new SplitFailureException("Ambiguous beginnings for backcheck node: " + beginInfo + " and " + nextInfo);
        }
      }
    }
    return beginInfo;
  }

  /**
   * Keeps the original failure mode and replaces the channel mode with the backcheck one. Any
   * non-iterate begin info throws with the element's class key.
   */
  private ControlWorkflowInputInfo getIterateBeginInfo(WorkflowElement nextElement) {
    ControlWorkflowInputInfo nextInfo = createInputInfo(nextElement);
    if (nextInfo instanceof IterateControlWorkflowInputInfo) {
      IterateChannelMode channelMode = IterateChannelMode.getForBackcheck();
      IterateFailureMode failureMode = ((IterateControlWorkflowInputInfo) nextInfo).getFailureMode();
      nextInfo = new IterateControlWorkflowInputInfo(channelMode, failureMode);
      return nextInfo;
    }
    else {
      throw new SplitFailureException("Need to implement support for " + nextElement.getClassKey());
    }
  }

  /**
   * The order matters: direct bindings first, then outputs reached through preserved controls, and
   * last the removal of boundaries that share an output.
   */
  private void resolveChannels() {
    bindOutputs();
    bindPreservedOutputs();
    removeDuplicateForwards();
  }

  /**
   * Binds an output boundary only to the cross output created for that very connection key. Links
   * without one are skipped here, and bindPreservedOutputs may still bind them.
   */
  private void bindOutputs() {
    ControlWorkflowAsserts.assertOnlyOneOutputPerChannel();
    for (SplitGraph.ElementLink connection : channelConnections) {
      SplitGraph.ElementNode channel = connection.getChannel();
      if (channel.isOutputBoundary()) {
        WorkflowConnection c = connection.getConnection();
        ConnectionEndpointKey key = new ConnectionEndpointKey(c);
        CrossSubWorkflowOutputElement out = outputElements.get(key);
        if (out != null) {
          addOutputConnection(channel, out);
        }
      }
    }
  }

  /**
   * Matches by the link connection's source key and adds every output found through preserved
   * injected controls. addOutputConnection ignores an output that a boundary already holds, so
   * overlap with bindOutputs does no harm.
   */
  private void bindPreservedOutputs() {
    for (SplitGraph.ElementLink connection : channelConnections) {
      SplitGraph.ElementNode channel = connection.getChannel();
      if (channel.isOutputBoundary()) {
        WorkflowConnection target = connection.getConnection();
        SourceKey sourceKey = new SourceKey(target);
        for (CrossSubWorkflowOutputElement out : findOutputsFor(sourceKey)) {
          addOutputConnection(channel, out);
        }
      }
    }
  }

  /**
   * The first pass records the first boundary seen for each output and flags any output seen under
   * another boundary. The second pass drops every boundary holding a flagged output. For example,
   * if output 1 is under boundaries A and B, both A and B are removed, with all their other
   * outputs.
   */
  private void removeDuplicateForwards() {
    ControlWorkflowAsserts.assertMultipleForwardToOutputDuplicates();
    Map<CrossSubWorkflowOutputElement, SplitGraph.ElementNode> outToBoundary = new HashMap<CrossSubWorkflowOutputElement, SplitGraph.ElementNode>();
    Set<CrossSubWorkflowOutputElement> duplicate = new HashSet<CrossSubWorkflowOutputElement>();
    for (Map.Entry<SplitGraph.ElementNode, Collection<CrossSubWorkflowOutputElement>> entry : outputChannelTargets.entrySet()) {
      SplitGraph.ElementNode boundary = entry.getKey();
      Collection<CrossSubWorkflowOutputElement> outputs = entry.getValue();
      for (CrossSubWorkflowOutputElement output : outputs) {
        SplitGraph.ElementNode okBoundary = outToBoundary.get(output);
        if (okBoundary != null) {
          duplicate.add(output);
        }
        else {
          outToBoundary.put(output, boundary);
        }
      }
    }
    // With no duplicates, outputChannelTargets is left exactly as bound.
    if (duplicate.isEmpty()) {
      return;
    }

    // A boundary can be listed more than once here; removing it again has no effect.
    Collection<SplitGraph.ElementNode> brokenBoundaries = new ArrayList<SplitGraph.ElementNode>();
    for (Map.Entry<SplitGraph.ElementNode, Collection<CrossSubWorkflowOutputElement>> entry : outputChannelTargets.entrySet()) {
      Collection<CrossSubWorkflowOutputElement> outputs = entry.getValue();
      for (CrossSubWorkflowOutputElement output : outputs) {
        if (duplicate.contains(output)) {
          SplitGraph.ElementNode boundary = entry.getKey();
          brokenBoundaries.add(boundary);
        }
      }
    }
    // A removed boundary is no longer in outputChannelTargets, so buildWorkflow exports that
    // output channel as an ordinary output instead of leaving it out.
    for (SplitGraph.ElementNode badBoundary : brokenBoundaries) {
      outputChannelTargets.remove(badBoundary);
    }
  }

  /**
   * For each forwarded boundary with a non-blank output key, only the part after the last slash is
   * kept. Each of its outputs is mapped to slash, its sub-folder, slash, that name: key a/b/c with
   * sub-folder x gives /x/c. Boundaries with a blank key are skipped, so their outputs keep their
   * own key.
   */
  private Map<CrossSubWorkflowOutputElement, String> getOutputFolders() {
    ControlWorkflowAsserts.assertForwardToOutputAppliesNamingPatternInCrossOutput();
    Map<CrossSubWorkflowOutputElement, String> ret = new HashMap<CrossSubWorkflowOutputElement, String>();
    for (Map.Entry<SplitGraph.ElementNode, Collection<CrossSubWorkflowOutputElement>> entry : outputChannelTargets.entrySet()) {
      WorkflowElement boundary = entry.getKey().getElement().getElement();
      AlgoParameters params = getElementParameters(boundary);
      OutputWorkflowElementInterpreter interpreter = new OutputWorkflowElementInterpreter(params);
      String key = interpreter.outputKey.get();
      if (StringUtils.isBlank(key)) {
        continue;
      }
      String pathSlash = "/";
      String fileName;
      if (key.contains(pathSlash)) {
        fileName = StringUtils.substringAfterLast(key, pathSlash);
      }
      else {
        fileName = key;
      }
      Collection<CrossSubWorkflowOutputElement> outputs = entry.getValue();
      for (CrossSubWorkflowOutputElement output : outputs) {
        ret.put(output, pathSlash + output.getOutputSubFolder() + pathSlash + fileName);
      }
    }
    return ret;
  }

  /**
   * Creates the boundary's list on first use. A repeated output for the same boundary is logged
   * and ignored instead of added twice.
   */
  private void addOutputConnection(SplitGraph.ElementNode channel, CrossSubWorkflowOutputElement out) {
    Collection<CrossSubWorkflowOutputElement> outputElements = outputChannelTargets.get(channel);
    if (outputElements == null) {
      ControlWorkflowAsserts.assertOnlyOneConnectionPerOutput();
      outputElements = new ArrayList<CrossSubWorkflowOutputElement>();
      outputChannelTargets.put(channel, outputElements);
    }
    if (outputElements.contains(out)) {
      logMessage("Did not expect to encounter the same cross output element twice for the same output - got " + out + " for " + channel);
      return;
    }
    outputElements.add(out);
  }

  /**
   * For each link with the same source key whose node has an injected begin, that node must
   * preserve, or this throws. Every outgoing edge that has a cross output contributes that output.
   * The LinkedHashSet keeps them in first-found order without repeats.
   */
  private Collection<CrossSubWorkflowOutputElement> findOutputsFor(SourceKey sourceKey) {
    Set<CrossSubWorkflowOutputElement> ret = new LinkedHashSet<CrossSubWorkflowOutputElement>();
    for (SplitGraph.ElementLink link : channelConnections) {

      WorkflowConnection connection = link.getConnection();
      SourceKey currentKey = new SourceKey(connection);
      if (sourceKey.equals(currentKey)) {
        SplitGraph.ElementNode elementNode = link.getChannel();
        WorkflowGraph.Node2 realNode = elementNode.getElement();
        if (realNode.hasInjectedBegin()) {
          if (!realNode.isPreservingInjected()) {
            throw new ControlException("Did not expect non-preserved end-control to be preserved: " + realNode);
          }
          for (WorkflowGraph.Edge edge : realNode.getOutgoingEdges()) {
            ConnectionEndpointKey key = new ConnectionEndpointKey(edge.getConnection());
            CrossSubWorkflowOutputElement out = outputElements.get(key);
            if (out != null) {
              ret.add(out);
            }
          }
        }
      }
    }
    return ret;
  }

  /**
   * Assembles the bean in this order: channel elements, cross output beans, cross input beans,
   * inner connections, then output and input connections. The later steps look up beans recorded
   * by the earlier ones.
   */
  private Workflow buildWorkflow() {
    Collection<WorkflowConnectionBean> connections = new ArrayList<WorkflowConnectionBean>();
    Collection<WorkflowElementBean> elements = new ArrayList<WorkflowElementBean>();
    List<WorkflowElementBean> inputs = new ArrayList<WorkflowElementBean>();
    Collection<WorkflowElementBean> outputs = new ArrayList<WorkflowElementBean>();
    Map<SplitGraph.ElementNode, WorkflowElementBean> channelBeans = new HashMap<SplitGraph.ElementNode, WorkflowElementBean>();
    Map<WorkflowElement, WorkflowElementBean> beansByElement = new HashMap<WorkflowElement, WorkflowElementBean>();
    Set<WorkflowElement> preservedElements = new HashSet<WorkflowElement>();
    // Sorts each channel into a group. Inputs are ranked. Outputs not forwarded are kept.
    // Forwarded outputs are left out. All other elements are ranked when supported and get the
    // runtime class key.
    for (SplitGraph.ElementNode channel : sourceChannels) {
      WorkflowElement workflowElement = channel.getElement().getElement();
      WorkflowElementBean beanCopy = serializer.exportElement(workflowElement);
      if (ControlActions.isInput(workflowElement)) {
        WorkflowInputElementRanks.assertRankSupportedForWorkflowInputs();
        setRankParameters(workflowElement, beanCopy);
        inputs.add(beanCopy);
      }
      else if (ControlActions.isOutput(workflowElement) && !outputChannelTargets.containsKey(channel)) {
        outputs.add(beanCopy);
      }
      else if (ControlActions.isOutput(workflowElement)) {
        // Outputs forwarded to cross outputs are left out, together with their connections
        preservedElements.add(workflowElement);
      }
      else {
        if (WorkflowInputElementRanks.isRankSupported(workflowElement)) {
          setRankParameters(workflowElement, beanCopy);
        }
        renameDistributeClass(beanCopy);
        elements.add(beanCopy);
      }
      // Every channel's bean is recorded, including left-out outputs, so the connection steps
      // below can resolve it.
      channelBeans.put(channel, beanCopy);
      beansByElement.put(channel.getElement().getElement(), beanCopy);
    }

    Collection<CrossSubWorkflowOutputElement> crossElements = new ArrayList<CrossSubWorkflowOutputElement>();
    crossElements.addAll(outputElements.values());

    Map<CrossSubWorkflowOutputElement, WorkflowElementBean> crossBeans = new HashMap<CrossSubWorkflowOutputElement, WorkflowElementBean>();
    Map<CrossSubWorkflowOutputElement, String> outputFolders = getOutputFolders();
    // A folder path from getOutputFolders takes precedence over the element's own output key. Each
    // new bean is created with the outputs gathered so far and then appended to them.
    for (CrossSubWorkflowOutputElement crossElement : crossElements) {
      String outputKey;
      String outputFileName = outputFolders.get(crossElement);
      if (outputFileName != null) {
        outputKey = outputFileName;
      }
      else {
        outputKey = crossElement.getOutputKey();
      }
      WorkflowElementBean applicationElement = WorkflowBeanBuilder.createOutputElement(crossElement.getName(), outputKey, outputs);
      outputs.add(applicationElement);
      crossBeans.put(crossElement, applicationElement);
    }
    Map<CrossSubWorkflowInputElement, WorkflowElementBean> inputElementBeans = new HashMap<CrossSubWorkflowInputElement, WorkflowElementBean>();
    // The rank comes from the element on the other side of the connection and its handler.
    // Execution numbers are drawn in map iteration order.
    for (Map.Entry<PrioritizedConnectionKey, CrossSubWorkflowInputElement> entry : inputElements.entrySet()) {
      CrossSubWorkflowInputElement crossSubWorkflowElement = entry.getValue();
      String name = crossSubWorkflowElement.getName();
      PrioritizedConnectionKey key = entry.getKey();
      WorkflowElement elementOnOtherSide = key.getElement();
      WorkflowHandler handler = key.getHandler();
      Integer inputRank = rankProvider.getInputRank(crossSubWorkflowElement, elementOnOtherSide, handler);
      int execNumber = handlerFactory.nextNumber();
      WorkflowElementBean applicationElement = WorkflowBeanBuilder.createInputElement(name, inputRank, execNumber);
      inputs.add(applicationElement);
      inputElementBeans.put(crossSubWorkflowElement, applicationElement);
      applyOutsideIgnore(applicationElement);
    }
    Collection<WorkflowElementBean> innerElements = channelBeans.values();
    for (SplitGraph.ElementLink channelConnection : channelConnections) {
      WorkflowConnection connection = channelConnection.getConnection();
      WorkflowElement source = connection.getSource();
      WorkflowElement target = connection.getTarget();

      // Links that touch a left-out output are dropped, because that output is replaced by a cross
      // output.
      if (preservedElements.contains(source) || preservedElements.contains(target)) {
        continue;
      }

      WorkflowConnectionBean beanCopy = serializer.exportConnection(innerElements, connection);
      validateConnection(beanCopy);
      connections.add(beanCopy);
    }
    // Connects each inner source element to its cross output bean. A key element with no recorded
    // bean makes validateConnection throw.
    for (Map.Entry<ConnectionEndpointKey, CrossSubWorkflowOutputElement> entry : outputElements.entrySet()) {
      WorkflowConnectionBean applicationBean = createOutputConnection(entry.getKey(), crossBeans.get(entry.getValue()), beansByElement);
      connections.add(applicationBean);
    }
    // Connects each cross input bean to its inner target element, using the same lookup as the
    // output connections.
    for (Map.Entry<PrioritizedConnectionKey, CrossSubWorkflowInputElement> entry : inputElements.entrySet()) {
      WorkflowConnectionBean applicationBean = createInputConnection(entry.getKey(), inputElementBeans.get(entry.getValue()), beansByElement);
      connections.add(applicationBean);
    }

    WorkflowBean bean = new WorkflowBean();
    bean.setWorkflowElements(elements);
    bean.setWorkflowInputs(inputs);
    bean.setWorkflowOutputs(outputs);
    bean.setWorkflowConnections(connections);
    // The sub-workflow key's name is used as both the id and the display name.
    bean.setId(subWorkflowKey.getName());
    bean.setName(subWorkflowKey.getName());
    bean.setApiVersion(ProgramInfo.getWorkflowVersion());
    if(config.isEnabled()) {
      ExternallySetMetadataParameters.addExternallySetMetadataHolderElementIfNotExists(bean);
    }
    BaseWorkflow workflow = new BaseWorkflow(bean);
    // The plain BaseWorkflow is passed through the definition's wrap before it is returned.
    return settings.getDefinition().wrap(workflow);
  }

  /**
   * Inside this method the local named settings holds the element's parameters, not the builder's
   * context. The rank is written into a new AlgoParameters filled from those parameters, which
   * then replaces the bean copy's parameters.
   */
  private void setRankParameters(WorkflowElement element, WorkflowElementBean beanCopy) {
    int rank = rankProvider.getRank(element);
    AlgoParametersAccessor parametersAccessor = settings.getParametersAccessor();
    AlgoParameters settings = parametersAccessor.getAlgoParameters(element);
    AlgoParameters newSettings = new AlgoParameters();
    newSettings.restoreFromMap(settings.asMap());
    WorkflowInputElementRanks.setRank(newSettings, rank);
    beanCopy.setParameters(WorkflowElementBeanParameterInternal.createFrom(newSettings));
    applyOutsideIgnore(beanCopy);
  }

  /**
   * Does nothing unless the parameters accessor is an ExternallyGivenAlgoParametersAccessor. If it
   * is, the bean is wrapped as a BaseWorkflowElement so the accessor can mark it to ignore outside
   * parameters.
   */
  private void applyOutsideIgnore(WorkflowElementBean beanCopy) {
    AlgoParametersAccessor parametersAccessor = settings.getParametersAccessor();
    if (!(parametersAccessor instanceof ExternallyGivenAlgoParametersAccessor)) {
      return;
    }
    BaseWorkflowElement newElement = new BaseWorkflowElement(beanCopy);
    ((ExternallyGivenAlgoParametersAccessor) parametersAccessor).forceIgnoreOutside(newElement);
  }

  /**
   * The source bean is found through the key's element, and the key's handler is exported for the
   * connection.
   */
  private WorkflowConnectionBean createOutputConnection(ConnectionEndpointKey key, WorkflowElementBean newOutput, Map<WorkflowElement, WorkflowElementBean> beansByElement) {
    ControlWorkflowAsserts.assertConnectionOutputChannelIsForSource();
    WorkflowElementBean innerElementBean = beansByElement.get(key.getElement());
    WorkflowHandler handler = key.getHandler();
    WorkflowConnectionBean bean = WorkflowBeanBuilder.createOutputConnection(innerElementBean, newOutput, serializer.createHandlerBean(handler));
    validateConnection(bean);
    return bean;
  }

  /**
   * A priority of Integer.MAX_VALUE is not copied, so the bean keeps its default priority in that
   * case.
   */
  private WorkflowConnectionBean createInputConnection(PrioritizedConnectionKey key, WorkflowElementBean newInput, Map<WorkflowElement, WorkflowElementBean> beansByElement) {
    WorkflowElementBean innerElementBean = beansByElement.get(key.getElement());
    WorkflowHandler handler = key.getHandler();
    WorkflowConnectionBean bean = WorkflowBeanBuilder.createInputConnection(newInput, innerElementBean, serializer.createHandlerBean(handler));
    int priority = key.getConnection().getPriority();
    if (priority != Integer.MAX_VALUE) {
      bean.setPriority(priority);
    }
    validateConnection(bean);
    return bean;
  }

  /**
   * Sends the message through the control log handler from settings, not straight to the logger.
   */
  private void logMessage(String msg) {
    LogHandler controlInfo = settings.getControlInfo();
    controlInfo.log(logger, msg);
  }

  /**
   * Both the class key and the command id are replaced. Keys with no mapping leave the bean
   * unchanged.
   */
  private static void renameDistributeClass(WorkflowElementBean elementCopy) {
    String classKey = elementCopy.getClassKey();
    String newClassKey = mapRuntimeClassKey(classKey);
    if (newClassKey != null) {
      elementCopy.setClassKey(newClassKey);
      elementCopy.setCommandId(newClassKey);
    }
  }

  /**
   * Only two class keys have runtime versions; every other key gives null.
   */
  static String mapRuntimeClassKey(String classKey) {
    if ("workflow_control_distribute".equals(classKey)) {
      return "workflow_control_distribute_runtime";
    }
    else if ("bogus_workflow_control_iterate".equals(classKey)) {
      return "bogus_workflow_control_iterate_runtime";
    }
    else {
      return null;
    }
  }

  /**
   * Checked in order: both ends missing, then source missing, then target missing, so each message
   * names whichever end exists.
   */
  private static void validateConnection(WorkflowConnectionBean bean) {
    WorkflowElementBean source = bean.getSource();
    WorkflowElementBean target = bean.getTarget();
    if (source == null && target == null) {
      throw new SplitFailureException("Neither source nor target on connection");
    }
    if (source == null) {
      throw new SplitFailureException("No source on connection with target " + target.getName());
    }
    if (target == null) {
      throw new SplitFailureException("No target on connection with source " + source.getName());
    }
  }

  /**
   * Needs setChannels first, like containsChannel.
   */
  @Override
  public String toString() {
    return sourceChannels.toString();
  }

  /**
   * getRank serves channel elements. getInputRank serves cross inputs and returns a boxed Integer,
   * which is passed on unchanged to the input bean builder.
   */
  public interface RankProvider {
    int getRank(WorkflowElement element);
    Integer getInputRank(CrossSubWorkflowInputElement element, WorkflowElement elementOnOtherSide, WorkflowHandler handler);
  }
}

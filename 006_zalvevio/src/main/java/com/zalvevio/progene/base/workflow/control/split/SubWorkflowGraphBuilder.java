/*
 * Collects sub-workflow builders into a tree of nesting levels, plus separate lists of empty,
 * empty-backcheck and singleton-element builders, and records connections as callers add them.
 * Callers create builders with newBuilder while moving down and up the level tree through
 * incrementNesting and decrementNesting, and each new builder joins the current level. Lookups
 * search the level tree breadth-first and then the singleton builders. Sources and targets are
 * either original workflow input and output elements or come from the builder that owns an element
 * node, and createConnection picks the connection type from their kinds. finish builds every
 * level, then the empty and singleton sub-workflows, adding connections to original outputs along
 * the way, and returns the whole graph.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTargetWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowConnectionNested;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EmptyBackcheckSubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EmptySubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputToSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputFromSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowLevel;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowElementNode;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowBuilder.OriginalInputRankProvider;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph.WorkflowNode;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;

/**
 * This class provides an interface suitable for building {@link SubWorkflowGraph}
 * instances incrementally.
 */
class SubWorkflowGraphBuilder {

	/**
	 * getPriority turns a priority equal to Integer.MAX_VALUE into a null priority instead of
	 * keeping the number.
	 */
	private static final int SKIP_ORIGINAL_PRIORITY = Integer.MAX_VALUE;
	
	/**
	 * Nesting level used by the connect overloads that take none. createConnection builds a nested
	 * cross connection only for levels above zero.
	 */
	public static final int NO_NESTING_LEVEL = 0;
	
	/**
	 * Start of the IllegalStateException message thrown by findBuilder when the match count is not
	 * one.
	 */
	public static final String FIND_BUILDER_FAILED_PREFIX = "Expected exactly one builder ";
	
	private final Workflow originalWorkflow;
	
	private final SubWorkflowSplitterEnvironment environment;
	
	private final SubWorkflowSplitterSettings settings;
	
	private final OriginalInputRankProvider originalInputRankProvider;
	
	private final ExecutionNumberProvider executionNumberProvider;
	
	/**
	 * Every connection created through connect, in the order added. finishSubWorkflow also appends
	 * to it, so finish passes it to the graph only after all sub-workflows are built.
	 */
	private final Collection<SubWorkflowConnection<?, ?>> connections = new ArrayList<>();
	
	/**
	 * Caches one output element per original element unique id, so every connection to the same
	 * original output shares one target object.
	 */
	private final Map<String, OriginalWorkflowOutputElement> uniqueIdToOriginalWorkflowOutput = new HashMap<>();
	
	/**
	 * Root of the level tree. It has no parent, and decrementNesting refuses to move above it.
	 */
	private final SubWorkflowLevelBuilder topLevelBuilder = new SubWorkflowLevelBuilder(null);
	
	/**
	 * Level that newBuilder adds to. incrementNesting and decrementNesting move it through the
	 * tree.
	 */
	private SubWorkflowLevelBuilder currentLevelBuilder = topLevelBuilder;
	
	/**
	 * Kept outside the level tree, so findAllBuilders never sees these.
	 */
	private final Collection<EmptySubWorkflowBuilder> emptyBuilders = new ArrayList<>();
	
	private final Collection<EmptyBackcheckSubWorkflowBuilder> emptyBcBuilders = new ArrayList<>();

	/**
	 * Kept outside the level tree but searched by findAllBuilders after the tree, so getBuilderFor
	 * and the other lookups also match singleton builders.
	 */
	private final Collection<SingletonElementSubWorkflowBuilder> singletonElementBuilders = new ArrayList<>();
	
	/**
	 * Number of builders made by newBuilder, used only to number their names.
	 */
	private int builderCount = 0;
	
	public SubWorkflowGraphBuilder(Workflow originalWorkflow, SubWorkflowSplitterEnvironment environment, SubWorkflowSplitterSettings settings) {
		this.originalWorkflow = originalWorkflow; 
		this.environment = environment;
		this.settings = settings;
		// One rank provider shared by every ordinary and singleton builder created here.
		this.originalInputRankProvider = new OriginalInputRankProviderImpl(originalWorkflow, environment.getAlgoParametersAccessor());
		ExecutionNumberProvider overridingExecutionNumberProvider = environment.getOverridingExecutionNumberProvider();
		// An execution number provider supplied by the environment takes precedence over one
		// derived from the original workflow.
		if (overridingExecutionNumberProvider != null) {
			executionNumberProvider = overridingExecutionNumberProvider;
		} else {
			executionNumberProvider = new GivenOriginalWorkflowExecutionNumberProvider(originalWorkflow);
		}
	}
	
	public SubWorkflowBuilder newBuilder() {
		// A workflow named W with two earlier builders yields "W-sub-3". The builder inherits the
		// original build id and version and joins the current level.
		final String name = originalWorkflow.getName() + "-sub-" + (builderCount + 1);
		SubWorkflowKey key = new SubWorkflowKey(name);
		double version = originalWorkflow.getVersion();
		final SubWorkflowBuilder builder = new SubWorkflowBuilder(key, originalWorkflow.getBuildId(), version,
		                                                          environment, originalInputRankProvider,
		                                                          executionNumberProvider, settings);
		currentLevelBuilder.addSubWorkflowBuilder(builder);
		builderCount++;
		return builder;
	}
	
	public void incrementNesting() {
		// The new level becomes a child of the current one and then the current level, so later
		// newBuilder calls land there until decrementNesting.
		SubWorkflowLevelBuilder nextLevelBuilder = new SubWorkflowLevelBuilder(currentLevelBuilder);
		currentLevelBuilder.addChildLevelBuilder(nextLevelBuilder);
		currentLevelBuilder = nextLevelBuilder;
	}
	
	public void decrementNesting() {
		// Increments and decrements must be balanced. Leaving the top level is an error.
		if (currentLevelBuilder == topLevelBuilder) {
			throw new SubWorkflowSplitterException("One too many decrements?");
		}
		currentLevelBuilder = currentLevelBuilder.getBuilderForParent();
	}
	
	public ConnectionSource getConnectionSource(CompositeWorkflowElementNode elementNode, WorkflowConnection originalConnection) {
		// Input nodes get a new OriginalWorkflowInputElement on every call, carrying the channel
		// class key read from the original connection. Other nodes delegate to the builder that
		// owns them, which fails unless exactly one builder claims the node.
		if (elementNode.isInput()) {
			final WorkflowElement originalElement = elementNode.getOriginalNode().getElement();
			final AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
			final WarningReceiver warningReceiver = environment.getWarningReceiver();
			final String toChannelClassKey = SplitInternalUtils.getOriginalToChannelClassKeyExpectBeginControl(originalConnection, algoParametersAccessor, warningReceiver);
			return new OriginalWorkflowInputElement(originalElement, toChannelClassKey);
		} else {
			final SubWorkflowBuilder builder = getBuilderFor(elementNode);
			return builder.getOrCreateConnectionSource(originalConnection);
		}
	}
	
	public ConnectionTarget getConnectionTargetFromControl(final CompositeWorkflowElementNode elementNode, WorkflowConnection toControl, WorkflowConnection controlToElement) {
		// Output nodes share the cached original output element. Other nodes ask their builder for
		// a target fed through a begin control, using both the connection into the control and the
		// one out of it.
		if (elementNode.isOutput()) {
			return getConnectionTargetForOutput(elementNode);
		} else {
			final SubWorkflowBuilder builder = getBuilderFor(elementNode);
			return builder.getConnectionTargetFromBeginControl(toControl, controlToElement);
		}
	}
	
	public ConnectionTarget getConnectionTarget(CompositeWorkflowElementNode elementNode, WorkflowConnection originalConnection) {
		// Same split as getConnectionTargetFromControl, but for a direct original connection.
		if (elementNode.isOutput()) {
			return getConnectionTargetForOutput(elementNode);
		} else {
			final SubWorkflowBuilder builder = getBuilderFor(elementNode);
			return builder.getOrCreateConnectionTarget(originalConnection);
		}
	}
	
	public SubWorkflowBuilder getBuilderFor(CompositeWorkflowElementNode elementNode) {
		// Throws IllegalStateException when zero or several builders, singletons included, claim
		// the node, for example "Expected exactly one builder for <node>, got 2".
		SubWorkflowBuilder forElement = findBuilder("for " + elementNode,
		                                            (builder) -> builder.isFor(elementNode));
		return forElement;
	}
	
	public SubWorkflowBuilder getBuilderWithControlInputElementConnectedFromSameSourceAs(WorkflowConnection connection) {
		// Returns the first match in search order (levels breadth-first, then singletons), or null
		// when none matches.
		SubWorkflowBuilder result = findFirstBuilderIfAny((SubWorkflowBuilder builder) -> builder.hasControlInputElementWithSameSourceAs(connection));
		return result;
	}
	
	public SubWorkflowBuilder getBuilderWithControlOutputElementConnectedToSameTargetAs(
			WorkflowConnection connection) {
		SubWorkflowBuilder result = findFirstBuilderIfAny((SubWorkflowBuilder builder) -> builder.hasControlOutputElementConnectedToSameTargetAs(connection));
		return result;
	}
	
	public EmptySubWorkflowBuilder getOrCreateEmptyBuilderFor(WorkflowNode controlNode) {
		// Reuses the builder already made for this control node. New names are numbered by how
		// many empty builders exist, so the second becomes "W-emptysub-2".
		EmptySubWorkflowBuilder existingBuilder = findEmptyBuilderForIfAny(controlNode);
		if (existingBuilder != null) {
			return existingBuilder;
		}
		String name = originalWorkflow.getName() + "-emptysub-" + (emptyBuilders.size() + 1);
		SubWorkflowKey key = new SubWorkflowKey(name);
		EmptySubWorkflowBuilder builder = new EmptySubWorkflowBuilder(key, controlNode, environment);
		emptyBuilders.add(builder);
		return builder;
	}
	
	public SingletonElementSubWorkflowBuilder getOrCreateSingletonBuilderFor(WorkflowNode controlNode) {
		// Reuses the builder already made for this control node. Otherwise it creates one with the
		// same settings as newBuilder but outside the level tree, named for example
		// "W-singleton-1".
		SingletonElementSubWorkflowBuilder existingBuilder = findSingletonBuilderForIfAny(controlNode);
		if (existingBuilder != null) {
			return existingBuilder;
		}
		String name = originalWorkflow.getName() + "-singleton-" + (singletonElementBuilders.size() + 1);
		SubWorkflowKey key = new SubWorkflowKey(name);
		double version = originalWorkflow.getVersion();
		SingletonElementSubWorkflowBuilder builder = new SingletonElementSubWorkflowBuilder(key, originalWorkflow.getBuildId(), version, environment, originalInputRankProvider, executionNumberProvider, settings, controlNode);
		singletonElementBuilders.add(builder);
		return builder;
	}
	
	public SingletonElementSubWorkflowBuilder getSingletonBuilderForIfExists(WorkflowNode controlNode) {
		// Never creates a builder. Returns null when the control node has none.
		SingletonElementSubWorkflowBuilder existingBuilder = findSingletonBuilderForIfAny(controlNode);
		return existingBuilder;
	}
	
	public boolean hasNonSingletonBuilderFor(CompositeWorkflowElementNode elementNode) {
		// Singleton builders are skipped, so a node held only by a singleton builder yields false.
		SubWorkflowBuilder nonSingletonBuilder = findFirstBuilderIfAny((SubWorkflowBuilder builder) -> {
			if (builder instanceof SingletonElementSubWorkflowBuilder) {
				return false;
			}
			if (!builder.isFor(elementNode)) {
				return false;
			}
			return true;
		});
		return nonSingletonBuilder != null;
	}
	
	public EmptyBackcheckSubWorkflowBuilder createEmptyBackcheckBuilder() {
		// Always creates a new builder without checking for an existing one. Names are numbered by
		// the count of existing backcheck builders.
		String name = originalWorkflow.getName() + "-emptybcsub-" + (emptyBcBuilders.size() + 1);
		SubWorkflowKey key = new SubWorkflowKey(name);
		EmptyBackcheckSubWorkflowBuilder builder = new EmptyBackcheckSubWorkflowBuilder(key);
		emptyBcBuilders.add(builder);
		return builder;
	}
	
	public Collection<SubWorkflowBuilder> getAllOrdinaryBuilders() {
		// Returns the level-tree builders only, because the singleton builders appended by
		// findAllBuilders are filtered out again here.
		return findAllBuilders((SubWorkflowBuilder builder) -> !(builder instanceof SingletonElementSubWorkflowBuilder));
	}
	
	private SubWorkflowBuilder findBuilder(String predicateDescription, Predicate<SubWorkflowBuilder> predicate) {
		// Requires exactly one match. Both no match and an ambiguous match are errors.
		Collection<SubWorkflowBuilder> candidates = findAllBuilders(predicate);
		if (candidates.size() != 1) {
			throw new IllegalStateException(FIND_BUILDER_FAILED_PREFIX + predicateDescription + ", got " + candidates.size());
		}
		return candidates.iterator().next();
	}
	
	private SubWorkflowBuilder findFirstBuilderIfAny(Predicate<SubWorkflowBuilder> predicate) {
		Collection<SubWorkflowBuilder> candidates = findAllBuilders(predicate);
		if (candidates.size() > 0) {
			return candidates.iterator().next();
		} else {
			return null;
		}
	}
	
	private EmptySubWorkflowBuilder findEmptyBuilderForIfAny(WorkflowNode controlNode) {
		for (EmptySubWorkflowBuilder emptyBuilder : emptyBuilders) {
			if (emptyBuilder.isFor(controlNode)) {
				return emptyBuilder;
			}
		}
		return null;
	}
	
	private SingletonElementSubWorkflowBuilder findSingletonBuilderForIfAny(WorkflowNode controlNode) {
		for (SingletonElementSubWorkflowBuilder builder : singletonElementBuilders) {
			if (builder.isFor(controlNode)) {
				return builder;
			}
		}
		return null;
	}
	
	/**
	 * Walks levels breadth-first: the top level first, then children in the order the level
	 * builders return them, testing each level's builders before the next level. Singleton
	 * builders are appended last. This order decides which builder findFirstBuilderIfAny returns.
	 */
	private Collection<SubWorkflowBuilder> findAllBuilders(Predicate<SubWorkflowBuilder> predicate) {
		Collection<SubWorkflowBuilder> candidates = new ArrayList<SubWorkflowBuilder>();
		Queue<SubWorkflowLevelBuilder> toVisit = new LinkedList<SubWorkflowLevelBuilder>();
		toVisit.add(topLevelBuilder);
		while (!toVisit.isEmpty()) {
			SubWorkflowLevelBuilder subWorkflowLevelBuilder = toVisit.poll();
			Collection<SubWorkflowBuilder> builders = subWorkflowLevelBuilder.getSubWorkflowBuilders();
			for (SubWorkflowBuilder builder : builders) {
				if (predicate.test(builder)) {
					candidates.add(builder);
				}
			}
			Collection<SubWorkflowLevelBuilder> buildersForChildren = subWorkflowLevelBuilder.getBuildersForChildren();
			toVisit.addAll(buildersForChildren);
		}
		
		// Now also consider single element builders
		for (SubWorkflowBuilder builder : singletonElementBuilders) {
			if (predicate.test(builder)) {
				candidates.add(builder);
			}
		}
		
		return candidates;
	}

	/**
	 * Takes the priority from the original connection and keeps the given nesting level.
	 */
	public void connect(ConnectionSource source, ConnectionTarget target, WorkflowConnection originalConnection, int nestingLevel) {
		final int originalPriority = originalConnection.getPriority();
		connect(source, target, originalPriority, nestingLevel);
	}
	
	/**
	 * Takes the priority from the original connection and uses NO_NESTING_LEVEL.
	 */
	public void connect(ConnectionSource source, ConnectionTarget target, WorkflowConnection originalConnection) {
		final int originalPriority = originalConnection.getPriority();
		connect(source, target, originalPriority);
	}
	
	public void connect(ConnectionSource source, ConnectionTarget target, int originalPriority, int nestingLevel) {
		SubWorkflowConnection<?, ?> connection = createConnection(source, target, originalPriority, nestingLevel);
		connections.add(connection);
	}
	
	/**
	 * With no nesting level, the connection is never the nested cross kind.
	 */
	public void connect(ConnectionSource source, ConnectionTarget target, int originalPriority) {
		connect(source, target, originalPriority, NO_NESTING_LEVEL);
	}
	
	public void movePreservedEndControlsWithoutIncomingInternalConnectionsToSingletons() {
		// Starts the recursive pass at the top level. Child levels are handled after their parent.
		movePreservedEndControlsWithoutIncomingInternalConnectionsToSingletons(topLevelBuilder);
	}

	private void movePreservedEndControlsWithoutIncomingInternalConnectionsToSingletons(
			SubWorkflowLevelBuilder levelBuilder) {
		final Collection<SubWorkflowBuilder> builders = levelBuilder.getSubWorkflowBuilders();
		Collection<SubWorkflowBuilder> discardBuilders = new ArrayList<SubWorkflowBuilder>();
		for (SubWorkflowBuilder builder : builders) {
			Collection<CompositeWorkflowElementNode> elementNodes = builder.getElementNodes();
			for (CompositeWorkflowElementNode elementNode : elementNodes) {
				final WorkflowNode originalNode = elementNode.getOriginalNode();
				// Only preserved end controls with no incoming edge inside their own builder are
				// moved. Each gets a singleton builder keyed by its original node and is removed
				// from the ordinary builder.
				if (originalNode.isEndControl() && originalNode.isEndControlPreserve() && !builder.hasIncomingInternalEdge(elementNode)) {
					// Add the element to a new singleton of our very own
					getOrCreateSingletonBuilderFor(originalNode);
					boolean wasLast = builder.removeElementNodeCheckEmpty(elementNode);
					if (wasLast) {
						// A builder left empty is only recorded here and discarded after the loop,
						// so the level's builder collection is not changed while it is being
						// iterated.
						discardBuilders.add(builder);
					}
				}
			}
		}
		for (SubWorkflowBuilder builder : discardBuilders) {
			levelBuilder.discardSubWorkflowBuilder(builder);
		}
		Collection<SubWorkflowLevelBuilder> buildersForChildren = levelBuilder.getBuildersForChildren();
		for (SubWorkflowLevelBuilder builderForChildren : buildersForChildren) {
			movePreservedEndControlsWithoutIncomingInternalConnectionsToSingletons(builderForChildren);
		}
	}
	
	public SubWorkflowGraph finish() {
		// Levels are finished first, then empty and singleton sub-workflows. Connections added by
		// finishSubWorkflow during these steps are already in the list when the graph is created.
		SubWorkflowLevel topLevel = finishLevel(topLevelBuilder);
		Collection<SubWorkflow> emptySubWorkflows = finishEmptySubWorkflows();
		Collection<SubWorkflow> singletonSubWorkflows = finishSingletonSubWorkflows();
		return new SubWorkflowGraph(topLevel, emptySubWorkflows, singletonSubWorkflows, connections);
	}
	
	/**
	 * Rebuilds the level tree recursively, so each level holds its own sub-workflows and its
	 * finished child levels.
	 */
	private SubWorkflowLevel finishLevel(SubWorkflowLevelBuilder levelBuilder) {
		Collection<SubWorkflowBuilder> builders = levelBuilder.getSubWorkflowBuilders();
		Collection<SubWorkflow> subWorkflows = new ArrayList<>(builders.size());
		for (SubWorkflowBuilder builder : builders) {
			final SubWorkflow subWorkflow = finishSubWorkflow(builder);
			subWorkflows.add(subWorkflow);
		}
		Collection<SubWorkflowLevelBuilder> buildersForChildren = levelBuilder.getBuildersForChildren();
		Collection<SubWorkflowLevel> children = new ArrayList<>(buildersForChildren.size());
		for (SubWorkflowLevelBuilder childLevelBuilder : buildersForChildren) {
			final SubWorkflowLevel childLevel = finishLevel(childLevelBuilder);
			children.add(childLevel);
		}
		return new SubWorkflowLevel(subWorkflows, children);
	}
	
	private SubWorkflow finishSubWorkflow(SubWorkflowBuilder builder) {
		// After building, each cross output element that also maps to an original output gets an
		// extra connection from it to that output's shared element.
		final SubWorkflow subWorkflow = builder.build();
		Collection<Pair<CrossSubWorkflowOutputElement, CompositeWorkflowElementNode>> crossOutputElementsAlsoMappingToOriginalOutputs = builder
				.getCrossOutputElementsAlsoMappingToOriginalOutputs();
		if (crossOutputElementsAlsoMappingToOriginalOutputs.size() > 0) {
			for (Pair<CrossSubWorkflowOutputElement, CompositeWorkflowElementNode> pair : crossOutputElementsAlsoMappingToOriginalOutputs) {
				CrossSubWorkflowOutputElement crossSubWorkflowOutputElement = pair.left();
				final String originalToChannelClassKey = OutputElementConnectionSource.ORIGINAL_TO_CHANNEL_CLASS_KEY_IRRELEVANT;
				OutputElementConnectionSource source = new OutputElementConnectionSource(crossSubWorkflowOutputElement,
				                                                                         originalToChannelClassKey);
				final CompositeWorkflowElementNode originalOutputElement = pair.right();
				OriginalWorkflowOutputElement target = getConnectionTargetForOutput(originalOutputElement);
				ControlWorkflowAsserts.assertOnlyOneConnectionPerOutput();
				// Passes Integer.MAX_VALUE, the same value as SKIP_ORIGINAL_PRIORITY, as the
				// priority.
				connect(source, target, Integer.MAX_VALUE);
			}
		}
		return subWorkflow;
	}
	
	private Collection<SubWorkflow> finishEmptySubWorkflows() {
		// Ordinary empty builders come first, then backcheck builders, each in creation order.
		Collection<SubWorkflow> result = new ArrayList<>(emptyBuilders.size());
		for (EmptySubWorkflowBuilder emptyBuilder : emptyBuilders) {
			EmptySubWorkflow emptySubWorkflow = emptyBuilder.finish();
			result.add(emptySubWorkflow);
		}
		for (EmptyBackcheckSubWorkflowBuilder emptyBuilder : emptyBcBuilders) {
			EmptyBackcheckSubWorkflow emptyBcSubWorkflow = emptyBuilder.finish();
			result.add(emptyBcSubWorkflow);
		}
		return result;
	}

	private Collection<SubWorkflow> finishSingletonSubWorkflows() {
		// Uses finishSubWorkflow, so singleton builders also add their connections to original
		// outputs.
		Collection<SubWorkflow> result = new ArrayList<>(singletonElementBuilders.size());
		for (SingletonElementSubWorkflowBuilder builder : singletonElementBuilders) {
			SubWorkflow subWorkflow = finishSubWorkflow(builder);
			result.add(subWorkflow);
		}
		return result;
	}
	
	private OriginalWorkflowOutputElement getConnectionTargetForOutput(CompositeWorkflowElementNode elementNode) {
		// The first call for a unique id creates and caches the element. Later calls for the same
		// id return that same instance.
		final WorkflowElement originalElement = elementNode.getOriginalNode().getElement();
		final String uniqueId = originalElement.getUniqueId();
		OriginalWorkflowOutputElement elm = uniqueIdToOriginalWorkflowOutput.get(uniqueId);
		if (elm == null) {
			elm = new OriginalWorkflowOutputElement(originalElement);
			uniqueIdToOriginalWorkflowOutput.put(uniqueId, elm);
		}
		return elm;
	}
	
	private SubWorkflowConnection<?, ?> createConnection(ConnectionSource source, ConnectionTarget target,
	                                                     int originalPriority, int nestingLevel) {
		
		// Nulls are rejected up front. Otherwise every instanceof check would fail, and building
		// the unsupported-combination message would call getClass on null.
		if (source == null) {
			throw new IllegalArgumentException("The source cannot be null");
		}
		if (target == null) {
			throw new IllegalArgumentException("The target cannot be null");
		}
		
		// An owned source to an original output gives a connection with no priority. An original
		// input to an owned target, or an owned source to an owned target, gives a prioritized
		// connection. Every other pairing, for example an original input straight to an original
		// output, throws.
		if (source instanceof ConnectionSourceWithOwner && target instanceof OriginalWorkflowOutputElement) {
			ConnectionSourceWithOwner castSource = (ConnectionSourceWithOwner) source;
			OriginalWorkflowOutputElement castTarget = (OriginalWorkflowOutputElement) target;
			return new OutputFromSubWorkflowConnection(castSource, castTarget);
		} else if (source instanceof OriginalWorkflowInputElement && target instanceof ConnectionTargetWithOwner) {
			Integer priority = getPriority(originalPriority);
			OriginalWorkflowInputElement castSource = (OriginalWorkflowInputElement) source;
			ConnectionTargetWithOwner castTarget = (ConnectionTargetWithOwner) target;
			return new InputToSubWorkflowConnection(castSource, castTarget, priority);
		} else if (source instanceof ConnectionSourceWithOwner && target instanceof ConnectionTargetWithOwner) {
			ConnectionSourceWithOwner castSource = (ConnectionSourceWithOwner) source;
			ConnectionTargetWithOwner castTarget = (ConnectionTargetWithOwner) target;
			Integer priority = getPriority(originalPriority);
			// Nesting level 2 gives a nested connection carrying 2. Zero or a negative level gives
			// a plain cross connection.
			if (nestingLevel > 0) {
				return new CrossSubWorkflowConnectionNested(castSource, castTarget, priority, nestingLevel);
			} else {
				return new CrossSubWorkflowConnection(castSource, castTarget, priority);
			}
		}
		
		throw new UnsupportedSourceTargetCombinationException(source, target);
	}
	
	private static Integer getPriority(int originalPriority) {
		// Priority 5 becomes Integer 5. Integer.MAX_VALUE becomes null.
		return originalPriority != SKIP_ORIGINAL_PRIORITY ? Integer.valueOf(originalPriority) : null;
	}

	private static class UnsupportedSourceTargetCombinationException extends UnsupportedOperationException {
		
		private static final long serialVersionUID = 1L;

		public UnsupportedSourceTargetCombinationException(ConnectionSource source, ConnectionTarget target) {
			// The message names only the simple class names of the two sides, for example
			// "Unexpected source OriginalWorkflowInputElement vs target
			// OriginalWorkflowOutputElement".
			super("Unexpected source " + source.getClass().getSimpleName() + " vs target " + target.getClass().getSimpleName());
		}
	}
}

package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTargetWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowConnectionNested;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;

/**
 * Class for building a sub workflow graph, level by level.
 *
 */
class SubWorkflowGraphBuilder {

	/**
	 * Nesting value for connections that stay on one level. createConnection treats only nesting >
	 * 0 as nested.
	 */
	public static final int ZERO_INDEX = 0;

	/**
	 * Prefix for the error when findSingleBuilder does not find exactly one match.
	 */
	public static final String EXACTLY_ONE_BUILDER_MESSAGE = "Expected exactly one builder ";

	/**
	 * The workflow that this graph is built for.
	 */
	private final Workflow workflow;

	/**
	 * The split context, including the parameters accessor.
	 */
	private final SplitContext context;

	/**
	 * The connection factory so that we can provide the right types
	 * for connections within a sub workflow.
	 */
	private final SplitOptions connectionFactory;

	/**
	 * The rank provider, applying proper priorities for incoming connections.
	 */
	private final RankProvider elementCreator;

	/**
	 * The strategy for determining the iteration numbers or iteration injected
	 * input points.
	 */
	private final ExecutionNumberSource strategy;

	/**
	 * Connections between sources and targets in the built
	 * sub workflow graph.
	 */
	private final Collection<SubWorkflowConnection<?, ?>> connections = 
		new ArrayList<SubWorkflowConnection<?, ?>>();

	/**
	 * Map between the unique id of an original output element
	 * and its output element.
	 */
	private final Map<String, OriginalWorkflowOutputElement> originalOutputs =
		new HashMap<String, OriginalWorkflowOutputElement>();

	/**
	 * The root is the only level with a null parent. exitLevel compares against it by identity to
	 * detect underflow.
	 */
	private final NestingLevel rootLevel = new NestingLevel(null);
	/**
	 * createSubWorkflow attaches builders to this level, so a builder belongs to whichever level
	 * is current when it is created.
	 */
	private NestingLevel currentLevel = rootLevel;

	/**
	 * Empty sub workflows are kept outside the nesting tree. findBuilders never returns them.
	 */
	private final Collection<EmptySubWorkflowBuilder> emptySubWorkflows =
		new ArrayList<EmptySubWorkflowBuilder>();

	/**
	 * Also kept outside the nesting tree. Entries are only added and later converted in
	 * collectEmptySubWorkflows.
	 */
	private final Collection<BackcheckSubWorkflowBundle> emptyBeginControlSubWorkflows =
		new ArrayList<BackcheckSubWorkflowBundle>();

	/**
	 * The collection of singleton sub workflows (anything that consists of a
	 * single element).
	 */
	private final Collection<SingletonSubWorkflowBuilder> singletonSubWorkflows =
		new ArrayList<SingletonSubWorkflowBuilder>();

	/**
	 * Used only for naming. It counts every builder ever created, including ones later removed by
	 * distributeBuilders.
	 */
	private int subWorkflowCount = 0;

	/**
	 * Creates a new graph builder for the provided workflow and settings.
	 *
	 * @param workflow the workflow to apply for
	 * @param context the split context
	 * @param splitOptions options for splitting, including connection
	 *   creation and other injection points
	 */
	public SubWorkflowGraphBuilder(Workflow workflow, SplitContext context, SplitOptions splitOptions) {
		this.workflow = workflow;
		this.context = context;
		this.connectionFactory = splitOptions;
		// This field holds the rank provider.
		this.elementCreator = new InputRankCalculator(workflow, context.getParametersAccessor());

		// An injection point from the context takes precedence. Otherwise a counter over this
		// workflow is used.
		ExecutionNumberSource injectionPoint = context.getInjectionPoint();
		if (injectionPoint != null) {
			this.strategy = injectionPoint;
		} else {
			this.strategy = new ExecutionNumberCounter(workflow);
		}
	}

	/**
	 * Creates a new sub workflow, to be populated with a set nodes.
	 *
	 * @return a new sub workflow builder
	 */
	public SubWorkflowBuilder createSubWorkflow() {
		// For a workflow named "W", the first call gives "W-sub-1" and the second "W-sub-2".
		String subWorkflowName = this.workflow.getName() + "-sub-" + (subWorkflowCount + 1);
		SubWorkflowKey key = new SubWorkflowKey(subWorkflowName);
		SubWorkflowBuilder builder = new SubWorkflowBuilder(key, context, 
				elementCreator, strategy, connectionFactory);
		// Call enterLevel before this when the builder belongs to a nested control flow element.
		currentLevel.addBuilder(builder);

		subWorkflowCount++;

		return builder;
	}

	/**
	 * Enter a nesting level of sub workflows. This should be called
	 * when a control flow element at that level is found.
	 */
	public void enterLevel() {
		// The child is linked both ways: it is listed by the parent, and exitLevel returns through
		// its parent pointer.
		NestingLevel child = new NestingLevel(currentLevel);
		currentLevel.addChild(child);
		currentLevel = child;
	}

	/**
	 * Exit the level of sub workflows. This should be called
	 * when a control flow element at that level is exited.
	 */
	public void exitLevel() {
		// More exits than entries throw here rather than leaving currentLevel null.
		if (currentLevel == rootLevel) {
			throw new SplitStateException("One too many decrements?");
		}
		currentLevel = currentLevel.getParent();
	}

	/**
	 * Get the connection source for a particular source element and connection.
	 *
	 * @param sourceChannel the channel node for the source
	 * @param connection the connection
	 * @return the connection source
	 */
	public ConnectionSource sourceFor(ElementNode sourceChannel, WorkflowConnection connection) {
		// Input boundaries become original workflow inputs directly. They carry the target's input
		// class key and go through no builder.
		if (sourceChannel.isInputBoundary()) {
			WorkflowElement source = sourceChannel.getElement().getElement();
			String targetInputClassKey = ControlConnections.getTargetInputClassKey(connection, context.getParametersAccessor(), context.getControlInfo());
			return new OriginalWorkflowInputElement(source, targetInputClassKey);
		} else {
			return builderFor(sourceChannel).createConnectionSource(connection);
		}
	}

	/**
	 * Create a target to receive connections from a source
	 *
	 * @param targetNode the target node for the connection
	 * @param connection the main connection including the priority
	 * @param backcheckConnection the backcheck connection, to expose the correct original element
	 * @return the connection target
	 */
	public ConnectionTarget targetFor(ElementNode targetNode, WorkflowConnection connection, WorkflowConnection backcheckConnection) {
		// Output boundaries resolve to the shared OriginalWorkflowOutputElement for that output.
		if (targetNode.isOutputBoundary()) {
			return outputElementFor(targetNode);
		} else {
			return builderFor(targetNode).createBackcheckTarget(connection, backcheckConnection);
		}
	}

	/**
	 * Create a target to receive connections from a source, 
	 * for a single connection.
	 * 
	 * @param targetNode the target node for the connection
	 * @param connection the main connection including the priority
	 * @return the connection target
	 */
	public ConnectionTarget singleTargetFor(ElementNode targetNode, WorkflowConnection connection) {
		if (targetNode.isOutputBoundary()) {
			return outputElementFor(targetNode);
		} else {
			return builderFor(targetNode).createConnectionTarget(connection);
		}
	}

	/**
	 * Get the sub workflow builder for a particular channel on the graph.
	 *
	 * @param channel the channel for which to get the sub workflow builder
	 * @return the sub workflow builder containing the channel
	 */
	public SubWorkflowBuilder builderFor(ElementNode channel) {
		// Singleton builders are searched too. A channel held both by a normal builder and by a
		// singleton builder therefore throws.
		return findSingleBuilder("for " + channel, new Predicate<SubWorkflowBuilder>() {
			@Override
			public boolean test(SubWorkflowBuilder object) {
				return object.containsChannel(channel);
			}
		});
	}

	/**
	 * Get the builder for a particular source from the <em>unsplit</em>
	 * workflow.
	 *
	 * @param connection the connection that has the source to find
	 * @return the builder having that source
	 */
	public SubWorkflowBuilder builderForSource(final WorkflowConnection connection) {
		// Returns the first match in findBuilders order, or null if none matches.
		return findBuilder(new Predicate<SubWorkflowBuilder>() {
			@Override
			public boolean test(SubWorkflowBuilder object) {
				return object.hasInputElement(connection);
			}
		});
	}

	/**
	 * Get the builder for a particular target from the <em>unsplit</em>
	 * workflow.
	 * 
	 * @param connection the connection that has the target to find
	 * @return the builder having that target
	 */
	public SubWorkflowBuilder builderForTarget(final WorkflowConnection connection) {
		return findBuilder(new Predicate<SubWorkflowBuilder>() {
			@Override
			public boolean test(SubWorkflowBuilder object) {
				return object.hasOutputElement(connection);
			}
		});
	}

	/**
	 * Reuses an existing builder whose factory is equal. New ones are numbered by list size before
	 * the add, giving "W-emptysub-1", "W-emptysub-2", and so on.
	 */
	public EmptySubWorkflowBuilder emptySubWorkflowFor(Node2 elementFactory) {
		EmptySubWorkflowBuilder existing = findEmptySubWorkflow(elementFactory);
		if (existing != null) {
			return existing;
		}
		String subWorkflowName = this.workflow.getName() + "-emptysub-" + (emptySubWorkflows.size() + 1);
		SubWorkflowKey key = new SubWorkflowKey(subWorkflowName);
		EmptySubWorkflowBuilder builder = new EmptySubWorkflowBuilder(key, elementFactory, context);
		emptySubWorkflows.add(builder);
		return builder;
	}
	
	/**
	 * Get the singleton sub workflow for a particular element, and
	 * create it if necessary.
	 * 
	 * @param elementFactory the element factory for which to get
	 *   the singleton sub workflow
	 * @return the singleton sub workflow builder
	 */
	public SingletonSubWorkflowBuilder singletonSubWorkflowFor(Node2 elementFactory) {
		// Same reuse rule as emptySubWorkflowFor, with names like "W-singleton-1".
		SingletonSubWorkflowBuilder existing = findSingletonSubWorkflow(elementFactory);
		if (existing != null) {
			return existing;
		}
		String subWorkflowName = this.workflow.getName() + "-singleton-" + (singletonSubWorkflows.size() + 1);
		SubWorkflowKey key = new SubWorkflowKey(subWorkflowName);
		SingletonSubWorkflowBuilder builder = new SingletonSubWorkflowBuilder(key, context, 
				elementCreator, strategy, connectionFactory, elementFactory);
		singletonSubWorkflows.add(builder);
		return builder;
	}

	/**
	 * Get the existing singleton sub workflow builder for a particular 
	 * factory, or <code>null</code> if there is none.
	 * 
	 * @param fac the factory to check for
	 * @return the singleton sub workflow builder, if it exists
	 */
	public SingletonSubWorkflowBuilder existingSingletonFor(Node2 fac) {
		// Lookup only. Returns null and never creates.
		return findSingletonSubWorkflow(fac);
	}

	/**
	 * Check whether the builders already have a builder for this particular
	 * element.
	 * 
	 * @param channel the channel to find
	 * @return <code>true</code>, if there is a builder that would 
	 *   take care of this element
	 */
	public boolean hasBuilderFor(final ElementNode channel) {
		SubWorkflowBuilder builder = findBuilder(new Predicate<SubWorkflowBuilder>() {
			@Override
			public boolean test(SubWorkflowBuilder object) {
				// Singletons are excluded, so only builders in the nesting tree count.
				if (object instanceof SingletonSubWorkflowBuilder) {
					return false;
				}
				return object.containsChannel(channel);
			}
		});
		return builder != null;
	}

	/**
	 * Create an empty sub workflow that will be used for backcheck
	 * begin controls.
	 * 
	 * @return the sub workflow bundle to handle conversion later on
	 */
	public BackcheckSubWorkflowBundle createEmptyBeginControlSubWorkflow() {
		// Always creates a new bundle, with no reuse, numbered "W-emptybcsub-N".
		String subWorkflowName = this.workflow.getName() + "-emptybcsub-" + (emptyBeginControlSubWorkflows.size() + 1);
		SubWorkflowKey key = new SubWorkflowKey(subWorkflowName);
		BackcheckSubWorkflowBundle builder = new BackcheckSubWorkflowBundle(key);
		emptyBeginControlSubWorkflows.add(builder);
		return builder;
	}

	/**
	 * Get the normal sub workflow builders in the graph.
	 * 
	 * @return the normal sub workflows in the graph
	 */
	public Collection<SubWorkflowBuilder> nonSingletonBuilders() {
		// findBuilders also returns singleton builders, so they are filtered out here.
		return findBuilders(new Predicate<SubWorkflowBuilder>() {
			@Override
			public boolean test(SubWorkflowBuilder object) {
				return !(object instanceof SingletonSubWorkflowBuilder);
			}
		});
	}

	/**
	 * Find the one single builder matching a predicate
	 * 
	 * @param message description of what is looked for, used in the error message
	 * @param predicate the predicate to check
	 * @return the one builder matching the predicate
	 * @throws IllegalStateException if not exactly one builder matches
	 */
	private SubWorkflowBuilder findSingleBuilder(String message, Predicate<SubWorkflowBuilder> predicate) {
		Collection<SubWorkflowBuilder> found = findBuilders(predicate);
		// Zero matches and multiple matches both throw IllegalStateException.
		if (found.size() != 1) {
			throw new IllegalStateException(EXACTLY_ONE_BUILDER_MESSAGE + message + ", got " + found.size());
		}
		return found.iterator().next();		
	}

	/**
	 * Find the first builder matching the predicate, whose existence
	 * is optional.
	 * 
	 * @param predicate the predicate to check
	 * @return a builder matching the predicate, or <code>null</code>,
	 *   if there are no matching ones
	 */
	private SubWorkflowBuilder findBuilder(Predicate<SubWorkflowBuilder> predicate) {
		Collection<SubWorkflowBuilder> found = findBuilders(predicate);
		// The order is the root level first, then child levels breadth-first, then singletons.
		return (found.size() > 0) ? found.iterator().next() : null;
	}

	private EmptySubWorkflowBuilder findEmptySubWorkflow(Node2 elementFactory) {
		for (EmptySubWorkflowBuilder builder : emptySubWorkflows) {
			if (builder.matchesElement(elementFactory)) {
				return builder;
			}
		}
		return null;
	}
	
	private SingletonSubWorkflowBuilder findSingletonSubWorkflow(Node2 elementFactory) {
		for (SingletonSubWorkflowBuilder builder : singletonSubWorkflows) {
			if (builder.matchesElement(elementFactory)) {
				return builder;
			}
		}
		return null;
	}
 	
	/**
	 * Get a collection of builders matching a certain predicate.
	 * 
	 * @param predicate the predicate to check
	 * @return a collection of the matching builders.
	 */
	private Collection<SubWorkflowBuilder> findBuilders(Predicate<SubWorkflowBuilder> predicate) {
		// Traverses nesting levels breadth-first from the root, then appends singleton builders.
		// Empty and backcheck sub workflows are never included.
		Collection<SubWorkflowBuilder> found = new ArrayList<SubWorkflowBuilder>();
		Queue<NestingLevel> queue = new LinkedList<NestingLevel>();
		queue.add(rootLevel);
		while (!queue.isEmpty()) {
			NestingLevel level = queue.poll();
			for (SubWorkflowBuilder builder : level.getBuilders()) {
				if (predicate.test(builder)) {
					found.add(builder);
				}
			}
			queue.addAll(level.getChildren());
		}
		for (SubWorkflowBuilder builder : singletonSubWorkflows) {
			if (predicate.test(builder)) {
				found.add(builder);
			}
		}
		return found;
	}

	/**
	 * Add a connection connection external connection
	 * to the graph.
	 *
	 * @param sourceChannel the channel provider of the source output
	 * @param targetChannel the channel consumer of the target input
	 * @param connection the connection to get the priority from
	 * @param nesting the nesting depth of the connection
	 */
	public void addConnection(ConnectionSource sourceChannel, ConnectionTarget targetChannel, WorkflowConnection connection, int nesting) {
		addConnection(sourceChannel, targetChannel, connection.getPriority(), nesting);
	}

	/**
	 * Add a connection connection external connection
	 * to the graph.
	 * 
	 * @param sourceChannel the channel providing the source output
	 * @param targetChannel the channel receiving the target output
	 * @param connection the connection to get properties for
	 */
	public void addConnection(ConnectionSource sourceChannel, ConnectionTarget targetChannel, WorkflowConnection connection) {
		addConnection(sourceChannel, targetChannel, connection.getPriority());
	}

	/**
	 * All addConnection overloads end here. A null source or target throws
	 * IllegalArgumentException in createConnection.
	 */
	public void addConnection(ConnectionSource sourceChannel, ConnectionTarget targetChannel, int priority, int nesting) {
		SubWorkflowConnection<?, ?> conn = createConnection(sourceChannel, targetChannel, priority, nesting);
		connections.add(conn);
	}

	/**
	 * Add a connection connection external connection
	 * to the graph.
	 *
	 * @param sourceChannel the channel providing the source output
	 * @param targetChannel the channel receiving the target output
	 * @param priority the priority of this connection
	 */
	public void addConnection(ConnectionSource sourceChannel, ConnectionTarget targetChannel, int priority) {
		// Uses ZERO_INDEX, so the result is never a nested connection.
		addConnection(sourceChannel, targetChannel, priority, ZERO_INDEX);
	}

	/**
	 * Finish adding to the root level, and distribute control
	 * flow to proper levels.
	 */
	public void finishRootLevel() {
		// Run this after all builders have been added. It removes channels and builders from the
		// levels.
		distributeBuilders(rootLevel);
	}

	/**
	 * Move the channels of elements with a preserved injected begin, that
	 * have no connection in their builder, into singleton sub workflows,
	 * remove builders left empty, and recurse into the child levels.
	 *
	 * @param level the level in which to find control flow elements
	 */
	private void distributeBuilders(NestingLevel level) {
		Collection<SubWorkflowBuilder> builders = level.getBuilders();
		// Removal is deferred because removing from the level's list while iterating it would
		// throw ConcurrentModificationException.
		Collection<SubWorkflowBuilder> emptyBuilders = new ArrayList<SubWorkflowBuilder>();
		for (SubWorkflowBuilder builder : builders) {
			for (ElementNode channelNode : builder.getChannels()) {
				Node2 factory = channelNode.getElement();
				// singletonSubWorkflowFor reuses an existing singleton, so a factory appearing in
				// several builders yields only one singleton.
				if (factory.hasInjectedBegin() && factory.isPreservingInjected()) {
					if (!builder.hasConnectionFor(channelNode)) {
						//Without a connection, the element gets
						//its own singleton sub workflow.
						singletonSubWorkflowFor(factory);
						//Remove this channel, and this builder if no more
						boolean noMoreChannels = builder.removeChannelAndCheckEmpty(channelNode);
						if (noMoreChannels) {
							//Cannot modify the collection while iterating
							emptyBuilders.add(builder);
						}
					}
				}
			}
		}
		for (SubWorkflowBuilder emptyBuilder : emptyBuilders) {
			level.removeBuilder(emptyBuilder);
		}

		// Children are processed after this level's empty builders have been removed.
		for (NestingLevel child : level.getChildren()) {
			distributeBuilders(child);
		}
	}
	
	/**
	 * Build the sub workflow graph from the accumulated nesting
	 * levels and builders.
	 *
	 * @return the graph, with its recursed levels
	 */
	public SubWorkflowGraph buildGraph() {
		// buildLevel and collectSingletonSubWorkflows add output connections as they build. The
		// connections collection is therefore passed only after both have run.
		SubWorkflowLevel root = buildLevel(rootLevel);
		Collection<SubWorkflow> emptySubWorkflows = collectEmptySubWorkflows();
		Collection<SubWorkflow> singletonSubWorkflows = collectSingletonSubWorkflows();
		return new SubWorkflowGraph(root, emptySubWorkflows, singletonSubWorkflows, connections);
	}

	/**
	 * Recurse a nesting level to create a sub workflow level from lists
	 * of sub workflows.
	 *  
	 * @param level the level to convert
	 * @return the created sub workflow level
	 */
	private SubWorkflowLevel buildLevel(NestingLevel level) {
		Collection<SubWorkflowBuilder> builders = level.getBuilders();
		
		Collection<SubWorkflow> subWorkflows = new ArrayList<SubWorkflow>(builders.size());
		for (SubWorkflowBuilder builder : builders) {
			SubWorkflow subWorkflow = buildSubWorkflow(builder);
			subWorkflows.add(subWorkflow);
		}

		Collection<NestingLevel> children = level.getChildren();
		Collection<SubWorkflowLevel> childLevels = new ArrayList<SubWorkflowLevel>(children.size());
		for (NestingLevel child : children) {
			childLevels.add(buildLevel(child));
		}
		return new SubWorkflowLevel(subWorkflows, childLevels);
	}

	/**
	 * Build a single sub workflow.
	 *
	 * @param builder the builder providing a number of channels
	 * @return the built sub workflow
	 */
	private SubWorkflow buildSubWorkflow(SubWorkflowBuilder builder) {
		SubWorkflow subWorkflow = builder.build();

		// Each output pair becomes a connection from the sub workflow's cross output to the shared
		// original output element.
		Collection<Pair<CrossSubWorkflowOutputElement, ElementNode>> entrySet = builder.getOutputPairs();
		if (entrySet.size() > 0) {
			for (Pair<CrossSubWorkflowOutputElement, ElementNode> entry : entrySet) {
				CrossSubWorkflowOutputElement from = entry.left();
				String targetClassKey = OutputElementConnectionSource.ORIGINAL_TO_CHANNEL_CLASS_KEY_IRRELEVANT;
				OutputElementConnectionSource source = new OutputElementConnectionSource(from, targetClassKey);
				OriginalWorkflowOutputElement to = outputElementFor(entry.right());
				ControlWorkflowAsserts.assertOnlyOneConnectionPerOutput();
				// Integer.MAX_VALUE marks a normal connection and is boxed to null.
				addConnection(source, to, Integer.MAX_VALUE);
			}
		}

		return subWorkflow;
	}

	/**
	 * Collect the empty sub workflows to the total set.
	 * 
	 * @return the collected empty sub workflows
	 */
	private Collection<SubWorkflow> collectEmptySubWorkflows() {
		Collection<SubWorkflow> collected = new ArrayList<SubWorkflow>(emptySubWorkflows.size());
		for (EmptySubWorkflowBuilder builder : emptySubWorkflows) {
			collected.add(builder.createEmptySubWorkflow());
		}
		for (BackcheckSubWorkflowBundle bundle : emptyBeginControlSubWorkflows) {
			collected.add(bundle.createEmptyBackcheckSubWorkflow());
		}
		return collected;
	}

	/**
	 * Collect the singleton sub workflows to the total set.
	 * 
	 * @return the collected singleton sub workflows
	 */
	private Collection<SubWorkflow> collectSingletonSubWorkflows() {
		Collection<SubWorkflow> collected = new ArrayList<SubWorkflow>(singletonSubWorkflows.size());
		for (SingletonSubWorkflowBuilder builder : singletonSubWorkflows) {
			collected.add(buildSubWorkflow(builder));
		}
		return collected;
	}
	
	/**
	 * Get the original workflow element for a particular output channel.
	 *  
	 * @param nodeChannel the channel to match.
	 * @return the output element
	 */
	private OriginalWorkflowOutputElement outputElementFor(ElementNode nodeChannel) {
		// Keyed by unique id, so every connection to the same output reuses one element.
		WorkflowElement output = nodeChannel.getElement().getElement();
		String key = output.getUniqueId();
		OriginalWorkflowOutputElement element = originalOutputs.get(key);
		if (element == null) {
			element = new OriginalWorkflowOutputElement(output);
			originalOutputs.put(key, element);
		}
		return element;
	}
	
	/**
	 * Create a connection within the graph.
	 * 
	 * @param source the source channel for the source
	 * @param target the target channel for the target
	 * @param priority the priority of the connection ({@value Integer#MAX_VALUE}
	 *   indicates a normal connection)
	 * @param nesting the nesting depth of the connection
	 * @return the created connection, of a type suitable for the 
	 *   particular source type, target type, and connection type.
	 * @throws UnsupportedOperationException
	 *   If no suitable connection type could be found.
	 */
	private SubWorkflowConnection<?, ?> createConnection(ConnectionSource source,
			ConnectionTarget target, int priority, int nesting) {
		if (source == null) {
			throw new IllegalArgumentException("The source cannot be null");
		}
		if (target == null) {
			throw new IllegalArgumentException("The target cannot be null");
		}
		// An owned source connected to an original output takes no priority or nesting.
		if ((source instanceof ConnectionSourceWithOwner) && (target instanceof OriginalWorkflowOutputElement)) {
			ConnectionSourceWithOwner from = (ConnectionSourceWithOwner) source;
			OriginalWorkflowOutputElement to = (OriginalWorkflowOutputElement) target;
			return new OutputFromSubWorkflowConnection(from, to);
		} else if ((source instanceof OriginalWorkflowInputElement) && (target instanceof ConnectionTargetWithOwner)) {
			Integer priorityToUse = boxPriority(priority);
			OriginalWorkflowInputElement from = (OriginalWorkflowInputElement) source;
			ConnectionTargetWithOwner to = (ConnectionTargetWithOwner)target;
			return new InputToSubWorkflowConnection(from, to, priorityToUse);
		} else if ((source instanceof ConnectionSourceWithOwner) && (target instanceof ConnectionTargetWithOwner)) {
			ConnectionSourceWithOwner from = (ConnectionSourceWithOwner)source;
			ConnectionTargetWithOwner to = (ConnectionTargetWithOwner)target;
			Integer priorityToUse = boxPriority(priority);
			// Only a positive nesting yields a nested connection. Zero or negative gives a plain
			// cross connection.
			if (nesting > 0) {
				return new CrossSubWorkflowConnectionNested(from, to, priorityToUse, nesting);
			} else {
				return new CrossSubWorkflowConnection(from, to, priorityToUse);
			}
		} else {
			// Any other source and target pairing throws.
			throw new UnsupportedConnectionException(source, target);
		}
	}

	/**
	 * Box an int value as an <code>Integer</code>, unless it is
	 * {@value Integer#MAX_VALUE}, which indicates a normal connection.
	 * 
	 * @param priority the priority of the connection
	 * @return the boxed value, or <code>null</code> if it is 
	 *   {@value Integer#MAX_VALUE}
	 */
	private static Integer boxPriority(int priority) {
		// For example, 5 boxes to 5 and Integer.MAX_VALUE becomes null. A genuine priority of
		// Integer.MAX_VALUE therefore cannot be expressed.
		Integer priorityToUse = (priority != Integer.MAX_VALUE) ? priority : null;
		return priorityToUse;
	}

	/**
	 * Exception for a combination of source and target for which
	 * no connection type exists.
	 *
	 */
	private static class UnsupportedConnectionException extends UnsupportedOperationException {
		private static final long serialVersionUID = 1L;
		
		public UnsupportedConnectionException(ConnectionSource source, ConnectionTarget target) {
			// The message gives simple class names only.
			super("Unexpected source " + (source.getClass().getSimpleName()) + " vs target " + (target.getClass().getSimpleName()));
		}
	}
}

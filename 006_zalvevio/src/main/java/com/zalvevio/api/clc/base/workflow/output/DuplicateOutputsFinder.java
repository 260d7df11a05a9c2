/*
 * Finds output elements that receive the same object from one producer channel. Each connection
 * into an output action seeds a map from its source channel, an element plus output handler, to
 * the output and the channel path leading to it. A repeated pass then walks back through
 * forwarding elements, prefixing paths with the upstream channel, until a pass adds nothing. Each
 * channel with two or more outputs has its paths compared pairwise, and outputs in any matching
 * pair are reported with that channel. Element kinds come from a strategy, by default backed by a
 * traverse context.
 */
package com.zalvevio.api.clc.base.workflow.output;

import com.zalvevio.api.base.util.MapOfSets;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerSet;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.traverse.WorkflowTraverseContext;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Scans for expose output elements for duplicates, that is to say where multiple of the "same" object
 * is outputted. 
 */
public class DuplicateOutputsFinder
{
	// Element type
	public static interface ElementTypeDetermineStrategy
	{
		/**
		 * Tells the scan how to treat an element: forwarding elements pass recorded outputs
		 * upstream, and tandem ones pair input and output channels by index.
		 */
		boolean isTandem(final WorkflowElement element);
		boolean isForwarding(final WorkflowElement element);
	}
	
	/**
	 * Overload that reads the tandem and forwarding kinds from the traverse context.
	 */
	public static Collection<? extends DuplicateOutputs> identifyDuplicateOutputs(final Workflow workflow, final WorkflowTraverseContext traverseContext)
	{
		final WorkflowTraverseContextAsElementTypeDetermineStrategy strategy = new WorkflowTraverseContextAsElementTypeDetermineStrategy(traverseContext);
		return identifyDuplicateOutputs(workflow, strategy);
	}
	// Implementation
	public static Collection<? extends DuplicateOutputs> identifyDuplicateOutputs(final Workflow workflow, final ElementTypeDetermineStrategy strategy)
	{
		// Start by picking out all outputs: for each used input take note of the connection.
		final MapOfSets<ChannelSource, ElementAndOutput> channelToOutput = MapOfSets.createEmpty();
		final Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
		for (final WorkflowConnection connection : connections)
		{
			final WorkflowElement target = connection.getTarget();
			// Only connections ending in an output action seed the map; the seed path holds just
			// the channel feeding the output.
			if (!WorkflowBaseTool.isOutputAction(target))
				continue;
			final WorkflowElement source = connection.getSource();
			final WorkflowHandler outputReference = connection.getOutputReference();
			final ChannelSource channelSource = new ChannelSource(source, outputReference);
			final List<ChannelSource> path = Collections.singletonList(channelSource);
			final ElementAndOutput elementOutput = new ElementAndOutput(path, target);
			channelToOutput.add(channelSource, elementOutput);
		}
		// With no outputs there is nothing to compare, so the scan returns before the loop.
		if (channelToOutput.asMap().isEmpty())
			return Collections.emptySet();
		// Move up the tree to all inputs who are used in a forward output.
		boolean anyChanges;
		// Whole passes repeat until one adds no entry, since an entry added in one pass can be
		// carried further upstream in a later one. E.g. with P to F1 to F2 to output E, the entry
		// under P appears in the first or second pass depending on connection order, and a last
		// pass adds nothing.
		do
		{
			anyChanges = false;
			for (final WorkflowConnection connection : connections)
			{
				final WorkflowElement target = connection.getTarget();
				// Only connections into forwarding elements carry outputs further upstream.
				if (!strategy.isForwarding(target))
					continue;
				final WorkflowHandler inputReference = connection.getInputReference();
				// Connections whose input handler is not of connected type INPUT are not followed.
				if (WorkflowHandler.ConnectedType.INPUT != inputReference.getConnectedType())
					continue;
				for (final WorkflowConnection downstream : connections)
				{
					// Finds each connection leaving the forwarding element, that is each of its
					// output channels in use.
					if (!target.equals(downstream.getSource()))
						continue;
					final WorkflowHandler downstreamOutputReference = downstream.getOutputReference();
					final boolean tandemPassThrough = strategy.isTandem(target);
					// For a tandem element an input channel links only to the output channel with
					// the same index, e.g. input index 1 only to output index 1; other output
					// channels are skipped.
					if (tandemPassThrough)
					{
						final String inputChannelClassKey = inputReference.getClassKey();
						final int inputChannelIndex = TandemChannels.getInputChannelIndexByClassKey(inputChannelClassKey);
						final String downstreamOutputChannelClassKey = downstreamOutputReference.getClassKey();
						final int downstreamOutputChannelIndex = TandemChannels.getOutputChannelIndexByClassKey(downstreamOutputChannelClassKey);
						if (inputChannelIndex != downstreamOutputChannelIndex)
							continue;
					}
					final ChannelSource downstreamChannelSource = new ChannelSource(target, downstreamOutputReference);
					// Outputs already recorded for this output channel of the forwarding element;
					// if there are none there is nothing to carry up yet.
					final Set<ElementAndOutput> elementAndOutputs = channelToOutput.get(downstreamChannelSource);
					if (elementAndOutputs.size() <= 0)
						continue;
					// The channel feeding the forwarding element becomes a key too, so outputs end
					// up grouped under each upstream channel.
					final ChannelSource upstreamChannelSource = new ChannelSource(connection.getSource(), connection.getOutputReference());
					for (final ElementAndOutput elementOutput : elementAndOutputs)
					{
						final List<ChannelSource> path = elementOutput.getPath();
						// Paths run from the upstream end toward the output, so the new channel
						// goes first; the first entry of any path thus equals the key it is stored
						// under.
						final List<ChannelSource> newPath = new ArrayList<>(1 + path.size());
						newPath.add(upstreamChannelSource);
						newPath.addAll(path);
						final ElementAndOutput upstreamElementOutput = new ElementAndOutput(newPath, elementOutput.getOutput());
						// The pass counts as changed only when add returns true; ElementAndOutput
						// equality by path and output decides what counts as a repeat.
						if (channelToOutput.add(upstreamChannelSource, upstreamElementOutput))
							anyChanges = true;
					}
				}
			}
		}
		while (anyChanges);
		// For each channel with more than one output, find the outputs whose paths output the same object.
		final Collection<DuplicateOutputsImpl> result = new ArrayList<>();
		// Every key is examined, including channels of forwarding elements, so one group of
		// outputs can be reported under several channels along a chain.
		for (final Map.Entry<ChannelSource, Set<ElementAndOutput>> entry : channelToOutput)
		{
			final Set<ElementAndOutput> elementOutputs = entry.getValue();
			// A channel with a single output cannot hold duplicates.
			if (elementOutputs.size() <= 1)
				continue;
			// More than one: check all. If two are the same, record as same, and continue.
			final List<List<ChannelSource>> paths = new ArrayList<>(elementOutputs.size());
			// Paths are copied into a list so pairs can be addressed by index.
			for (final ElementAndOutput elementOutput : elementOutputs)
				paths.add(elementOutput.getPath());
			final IntegerSet indexOfPathsOutputtingSameObjects = IntegerCollections.mutableSetOf();
			// Each unordered pair is checked once, n(n-1)/2 checks, e.g. 3 for three outputs; both
			// indexes of any matching pair are kept.
			for (int i = 0; i < paths.size(); i++)
			{
				final List<ChannelSource> lhsPath = paths.get(i);
				for (int j = i + 1; j < paths.size(); j++)
				{
					final List<ChannelSource> rhsPath = paths.get(j);
					if (!isBothPathsOutputSameObject(lhsPath, rhsPath, strategy))
						continue;
					indexOfPathsOutputtingSameObjects.add(i);
					indexOfPathsOutputtingSameObjects.add(j);
				}
			}
			// No matching pair means each output here gets a different object, so the channel is
			// not reported.
			if (indexOfPathsOutputtingSameObjects.isEmpty())
				continue;
			// Collect which outputs are actually duplicates.
			int index = 0;
			final ChannelSource channelSource = entry.getKey();
			final WorkflowElement producerElement = channelSource.getSource();
			final WorkflowHandler producerOutputHandler = channelSource.getOutputReference();
			final Collection<WorkflowElement> outputs = new ArrayList<>();
			// The same unchanged set is walked again, so the running index lines up with the
			// indexes used when paths was filled.
			for (final ElementAndOutput elementOutput : elementOutputs)
			{
				if (indexOfPathsOutputtingSameObjects.contains(index))
					outputs.add(elementOutput.getOutput());
				index++;
			}
			// Only outputs from matching pairs are listed; e.g. with paths A, B and C where only A
			// and B match, C is left out.
			result.add(new DuplicateOutputsImpl(producerElement, producerOutputHandler, outputs));
		}
		return result;
	}
	
	/**
	 * Walks both paths from the upstream end over their shared length. At the first step whose
	 * elements differ it returns true; at a step with the same non-tandem element, unequal output
	 * handlers return false, and tandem elements skip the handler check. Reaching the end, also
	 * when one path is a prefix of the other, returns true. E.g. [(P,o)] and [(P,o),(F,x)] share P
	 * with equal handlers, then the shorter path ends, giving true.
	 */
	private static boolean isBothPathsOutputSameObject(final List<ChannelSource> lhsPath, final List<ChannelSource> rhsPath, final ElementTypeDetermineStrategy strategy)
	{
		final int minSize = Math.min(lhsPath.size(), rhsPath.size());
		for (int i = 0; i < minSize; i++)
		{
			final ChannelSource lhsSegment = lhsPath.get(i);
			final ChannelSource rhsSegment = rhsPath.get(i);
			final WorkflowElement lhsElement = lhsSegment.getSource();
			final WorkflowElement rhsElement = rhsSegment.getSource();
			if (!lhsElement.equals(rhsElement))
				return true;
			if (strategy.isTandem(lhsElement))
				continue;
			final WorkflowHandler lhsOutputReference = lhsSegment.getOutputReference();
			final WorkflowHandler rhsOutputReference = rhsSegment.getOutputReference();
			if (!Objects.equals(lhsOutputReference, rhsOutputReference))
				return false;
		}
		return true;
	}

	/**
	 * One output element with the channel path reaching it from the key's channel; equality covers
	 * both, so the same output reached by two routes stays two entries in a set.
	 */
	private static class ElementAndOutput
	{
		private final List<ChannelSource> path;
		private final WorkflowElement output;
		
		public ElementAndOutput(final List<ChannelSource> path, final WorkflowElement output)
		{
			this.path = path;
			this.output = output;
		}
		
		public List<ChannelSource> getPath()
		{
			return path;
		}
		public WorkflowElement getOutput()
		{
			return output;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(path, output);
		}

		@Override
		public boolean equals(final Object obj)
		{
			if (obj instanceof ElementAndOutput)
			{
				final ElementAndOutput that = (ElementAndOutput)obj;
				return this.path.equals(that.path) && this.output.equals(that.output);
			}
			else
				return false;
		}

		@Override
		public String toString()
		{
			// Gives text like E1 via [P at o, F at x].
			return output.getName()
					+ " via "
					+ path;
		}
	}

	/**
	 * Map key made of an element and one of its output handlers; the handler is compared with
	 * Objects.equals and printed only when not null.
	 */
	private static class ChannelSource
	{
		private final WorkflowElement source;
		private final WorkflowHandler outputReference;
		
		public ChannelSource(final WorkflowElement source, final WorkflowHandler outputReference)
		{
			this.source = source;
			this.outputReference = outputReference;
		}
		
		public WorkflowElement getSource()
		{
			return source;
		}
		public WorkflowHandler getOutputReference()
		{
			return outputReference;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(source, outputReference);
		}

		@Override
		public boolean equals(final Object obj)
		{
			if (obj instanceof ChannelSource)
			{
				final ChannelSource that = (ChannelSource)obj;
				return this.source.equals(that.source) && Objects.equals(this.outputReference, that.outputReference);
			}
			else
				return false;
		}

		@Override
		public String toString()
		{
			if (outputReference != null)
				return source.getName() + " at " + outputReference.getClassKey();
			else
				return source.getName();
		}
	}

	/**
	 * Holds one reported group; the outputs collection is stored as passed, not copied.
	 */
	private static class DuplicateOutputsImpl implements DuplicateOutputs
	{
		private final WorkflowElement producerElement;
		private final WorkflowHandler producerOutputHandler;
		private final Collection<? extends WorkflowElement> outputs;
		
		public DuplicateOutputsImpl(final WorkflowElement producerElement, final WorkflowHandler producerOutputHandler, final Collection<? extends WorkflowElement> outputs)
		{
			this.producerElement = producerElement;
			this.producerOutputHandler = producerOutputHandler;
			this.outputs = outputs;
		}
		
		@Override
		public WorkflowElement getProducerElement()
		{
			return producerElement;
		}
		@Override
		public WorkflowHandler getProducerOutputHandler()
		{
			return producerOutputHandler;
		}
		@Override
		public Collection<? extends WorkflowElement> getOutputs()
		{
			return outputs;
		}
		
		@Override
		public String toString()
		{
			// Builds text like "At P channel o : E1, E2", or "At P: E1, E2" when the handler is
			// null.
			final StringBuilder sb = new StringBuilder();
			sb.append("At " + producerElement.getName());
			if (producerOutputHandler != null)
				sb.append(" channel ").append(producerOutputHandler.getClassKey()).append(" ");
			sb.append(": ");
			boolean first = true;
			for (final WorkflowElement output : outputs)
			{
				if (!first)
					sb.append(", ");
				sb.append(output.getName());
				first = false;
			}
			return sb.toString();
		}
	}

	/**
	 * Adapts a traverse context to the strategy by delegating both questions to it.
	 */
	private static class WorkflowTraverseContextAsElementTypeDetermineStrategy implements ElementTypeDetermineStrategy
	{
		private final WorkflowTraverseContext traverseContext;
		
		public WorkflowTraverseContextAsElementTypeDetermineStrategy(final WorkflowTraverseContext traverseContext)
		{
			this.traverseContext = traverseContext;
		}
	
		@Override
		public boolean isTandem(final WorkflowElement element)
		{
			return traverseContext.isTandemPassThrough(element);
		}
		@Override
		public boolean isForwarding(final WorkflowElement element)
		{
			return traverseContext.isForwarding(element);
		}
	}
}

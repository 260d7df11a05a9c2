/*
 * Computes ranks for workflow elements, caching them per unique id, and input ranks for
 * sub-workflow inputs by tracing incoming connections backwards. getRank asks
 * WorkflowInputElementRanks and stores the answer. getInputRank uses rankForClassKey for backcheck
 * inputs and collectRanks for all other inputs. collectRanks, rankForOutputClassKey and
 * rankFromConnections call one another recursively, walking back through begin-control elements,
 * and they return null when no single rank is found. Every connection lookup goes through
 * getConnectionsTo, which filters all workflow connections by target and a predicate.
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
 * Computes input ranks of workflow elements,
 * tracing connections back through begin-control elements where needed.
 *
 */
class InputRankCalculator implements RankProvider 
{
	private final Workflow workflow;
	private final AlgoParametersAccessor algoParametersAccessor;
	/**
	 * Ranks keyed by element unique id, filled lazily by getRank. Entries are never removed for
	 * the life of the calculator.
	 */
	private final Map<String, Integer> rankCache = new HashMap<>();
	
	
	/**
	 * Creates a rank calculator for a workflow.
	 * 
	 * @param workflow the workflow to generate ranks for.
	 * @param algoParametersAccessor service for getting algorithm parameters of workflow elements.
	 */
	public InputRankCalculator (Workflow workflow, AlgoParametersAccessor algoParametersAccessor)
	{
		this.workflow = workflow;
		this.algoParametersAccessor = algoParametersAccessor;
	}


	@Override
	public int getRank(WorkflowElement workflowElement) 
	{
		String elementId = workflowElement.getUniqueId();
		Integer result = rankCache.get(elementId);
		if (result == null)
		{
			// Computed once per element id; later calls with the same id return the cached value
			// without asking WorkflowInputElementRanks again.
			result = WorkflowInputElementRanks.getRank(workflowElement, this.workflow, algoParametersAccessor);
			rankCache.put(elementId, result);
		}
		return result;
	}


	@Override
	public Integer getInputRank(CrossSubWorkflowInputElement inputElement, WorkflowElement element, WorkflowHandler subWorkflowInput) 
	{
		final Integer result;
		String elementClassKey = subWorkflowInput.getClassKey();
		// Backcheck inputs are traced through rankFromConnections, which walks past intermediate
		// elements. Other inputs only accept direct sources that are rank-supported or
		// begin-control elements.
		if (inputElement.isUsedForBackcheck())
		{
			result = rankForClassKey(element, elementClassKey);
		}
		else
		{
			result = collectRanks(element, new ClassKeyPredicate(elementClassKey));
		}
		return result;
	}


	/**
	 * Gathers the ranks of all sources that feed element through connections accepted by the
	 * filter. A rank-supported source adds its own rank, and a begin-control source adds the rank
	 * traced behind the output class key used. Any other source, or a begin-control source that
	 * yields no rank, makes the whole result null. Example: sources ranked 2 and 2 give the set
	 * {2}, so the result is 2. Sources ranked 2 and 3 give null, and no matching connections also
	 * give null.
	 */
	private Integer collectRanks (WorkflowElement element, Predicate<WorkflowConnection> connectionFilter)
	{
    	Set<Integer> ranks = new HashSet<>();
    	for (WorkflowConnection connection : getConnectionsTo(element, connectionFilter))
    	{
    		WorkflowElement input = connection.getSource();
    		if (WorkflowInputElementRanks.isRankSupported(input))
    		{
    			ranks.add(this.getRank(input));
    		}
    		else if (BeginControl.find(input) != null)
    		{
    			Integer rank = rankForOutputClassKey(input, connection.getOutputReference().getClassKey());
    			if (rank != null)
    			{
    				ranks.add(rank);
    			}
    			else
    			{
    				return null;
    			}
    		}
    		else
    		{
    			return null;
    		}
    	}
    	return uniqueRank(ranks);
	}


	/**
	 * For a begin-control element and one of its output class keys, looks at the inputs on the
	 * channel with the matching index. If some of those inputs come from end-control elements, a
	 * rank is traced only when every input on that channel comes from one, and a mix returns null.
	 * With no end-control inputs on the channel it falls back to collectRanks.
	 */
	private Integer rankForOutputClassKey (WorkflowElement element, String elementClassKey)
	{
		Integer result;
		
		ChannelIndexPredicate channelFilter = new ChannelIndexPredicate(elementClassKey);
		Collection<WorkflowConnection> controlInputConnections = getConnectionsTo(element, new AllPredicate(Arrays.asList(ControlSourcePredicate.INSTANCE, channelFilter)));
		if (controlInputConnections.size() > 0)
		{
			Collection<WorkflowConnection> allInputConnections = getConnectionsTo(element, channelFilter);
			if (allInputConnections.size() > controlInputConnections.size())
			{
				result = null;
			}
			else
			{
				result = rankFromConnections(controlInputConnections);
			}
		}
		else
		{
			result = collectRanks(element, channelFilter);
		}
		
		return result;
	}


	/**
	 * Combines the ranks behind every input whose input class key equals classKey. No matching
	 * inputs lead to an empty set and so to null.
	 */
	private Integer rankForClassKey (WorkflowElement element, String classKey)
	{
		Collection<WorkflowConnection> controlInputConnections = getConnectionsTo(element, new ClassKeyPredicate(classKey));
		return rankFromConnections(controlInputConnections);
	}


	/** Walks back from the given connections to the begin-control elements feeding them and combines their ranks. */
	private Integer rankFromConnections (Collection<WorkflowConnection> inputConnections)
	{
		// Breadth-first walk over the inputs. A rank-supported source ends its branch and adds no
		// rank. A begin-control source is recorded together with the output class key used. Any
		// other element is expanded to all of its inputs at most once, since skip stops it from
		// being revisited.
		Set<Pair<WorkflowElement, String>> elementsWithClassKeys = new HashSet<>();
		Queue<WorkflowConnection> open = new LinkedList<>();
		Set<WorkflowElement> skip = new HashSet<WorkflowElement>();

		open.addAll(inputConnections);
		while (!open.isEmpty())
		{
			WorkflowConnection next = open.poll();
			WorkflowElement nextElement = next.getSource();

			if (WorkflowInputElementRanks.isRankSupported(nextElement))
			{
				continue;
			}
			else if (BeginControl.find(nextElement) != null)
			{
				elementsWithClassKeys.add(Pair.of(nextElement, next.getOutputReference().getClassKey()));
			}
			else if (skip.contains(nextElement))
			{
				continue;
			}
			else
			{
				if (EndControlType.isEndControl(nextElement))
				{
				}

				//add all inputs of the element
				open.addAll(getConnectionsTo(nextElement, AcceptAllPredicate.INSTANCE));
				
				skip.add(nextElement);
			}
		}

		Set<Integer> ranks = new HashSet<Integer>();
		for (Pair<WorkflowElement, String> elementWithHandler : elementsWithClassKeys)
		{
			// Each recorded begin-control output is resolved through rankForOutputClassKey, which
			// can recurse back into rankFromConnections. Pairs that give null are dropped instead
			// of failing the whole result, unlike in collectRanks.
			Integer rank = rankForOutputClassKey(elementWithHandler.left(), elementWithHandler.right());
			if (rank != null)
			{
				ranks.add(rank);
			}
		}

		return uniqueRank(ranks);
	}


	private Collection<WorkflowConnection> getConnectionsTo (WorkflowElement element, Predicate<WorkflowConnection> filter)
	{
		// Scans every connection of the workflow on each call, so each lookup takes time linear in
		// the number of connections.
		Collection<WorkflowConnection> workflowConnections = workflow.getWorkflowConnections();
		Collection<WorkflowConnection> result = new ArrayList<>();
		for (WorkflowConnection connection : workflowConnections)
		{
			if (element.equals(connection.getTarget()) && filter.test(connection))
			{
				result.add(connection);
			}
		}
		return result;
	}


	/** Returns the rank if exactly one rank was found, else null. */
	private static Integer uniqueRank (Set<Integer> ranks)
	{
		// Example: {4} gives 4, while {} or {1, 4} give null.
		if (ranks.size() == 1)
		{
			return ranks.iterator().next();
		}
		else
		{
			return null;
		}
	}


	private static String getInputClassKey (WorkflowConnection connection)
	{
		return connection.getInputReference().getClassKey();
	}


	/**
	 * Logical predicate to check if a connection has a specific target handler.
	 */
	private static class ClassKeyPredicate implements Predicate<WorkflowConnection>
	{
		private final String classKey;
		
		
		public ClassKeyPredicate (String classKey)
		{
			this.classKey = classKey;
		}


		@Override
		public boolean test (WorkflowConnection connection) 
		{
			String connectionHandlerClassKey = getInputClassKey(connection);
			return classKey.equals(connectionHandlerClassKey);
		}
	}


	/** Matches connections whose input channel index equals the output channel index of a class key. */
	private static class ChannelIndexPredicate implements Predicate<WorkflowConnection>
	{
		private final int channelIndex;


		public ChannelIndexPredicate (String classKey)
		{
			// The output channel index of the begin-control class key is computed once here. test
			// then compares it with each connection's input channel index, pairing an output
			// channel with the input on the same index.
			this.channelIndex = TandemChannels.getOutputChannelIndexByClassKey(classKey);
		}


		@Override
		public boolean test (WorkflowConnection connection) 
		{
			int inputChannelIndex = TandemChannels.getInputChannelIndexByClassKey(getInputClassKey(connection));
			return channelIndex == inputChannelIndex;
		}
	}


	/**
	 * Logical predicate to check if the source of a connection is an end-control element. 
	 */
	private static class ControlSourcePredicate implements Predicate<WorkflowConnection>
	{
		public static final Predicate<WorkflowConnection> INSTANCE = new ControlSourcePredicate();


		@Override
		public boolean test (WorkflowConnection connection) 
		{
			return EndControlType.isEndControl(connection.getSource());
		}
	}


	/** Predicate accepting every connection. */
	private static class AcceptAllPredicate implements Predicate<WorkflowConnection>
	{
		public static final Predicate<WorkflowConnection> INSTANCE = new AcceptAllPredicate();


		@Override
		public boolean test (WorkflowConnection connection) 
		{
			return true;
		}
	}


	/** Conjunction of several predicates. */
	private static class AllPredicate implements Predicate<WorkflowConnection>
	{
		private final Collection<? extends Predicate<WorkflowConnection>> predicates;


		public AllPredicate (Collection<? extends Predicate<WorkflowConnection>> predicates)
		{
			this.predicates = predicates;
		}


		@Override
		public boolean test (WorkflowConnection connection) 
		{
			// Stops at the first predicate that fails; an empty collection accepts every
			// connection.
			for (Predicate<WorkflowConnection> predicate : predicates)
			{
				if (!predicate.test(connection))
				{
					return false;
				}
			}
			return true;
		}
	}
}

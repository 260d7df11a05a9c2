/*
 * Flat view of the sub-workflow structure: a list of every node plus the connections between them,
 * with the level tree kept alongside. The constructor flattens the tree breadth-first and then
 * appends the extra node collections.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

public class SubWorkflowGraph
{
	private final SubWorkflowLevel topLevel;
	private final Collection<SubWorkflow> nodes;
	private final Collection<SubWorkflowConnection<?, ?>> edges;

	public SubWorkflowGraph(SubWorkflowLevel topLevel,
							Collection<SubWorkflow> nodes,
							Collection<SubWorkflow> otherNodes,
							Collection<SubWorkflowConnection<?, ?>> edges)
	{
		this.topLevel = topLevel;

		// Order matters: level-tree nodes come first, in breadth-first order, then nodes, then
		// otherNodes. Nothing is deduplicated, so a sub-workflow that is also passed in nodes
		// appears twice and counts twice in size. Example: a top level with S1, whose children
		// hold S2 and S3, plus nodes [S4], gives S1, S2, S3, S4.
		this.nodes = new ArrayList<SubWorkflow>();
		// Breadth-first walk through the level tree, collecting sub-workflows level by level
		Queue<SubWorkflowLevel> queue = new LinkedList<SubWorkflowLevel>();
		queue.add(topLevel);
		while (!queue.isEmpty())
		{
			SubWorkflowLevel current = queue.poll();
			Collection<SubWorkflow> currentSubWorkflows = current.getSubWorkflows();
			this.nodes.addAll(currentSubWorkflows);
			queue.addAll(current.getChildren());
		}
		this.nodes.addAll(nodes);
		this.nodes.addAll(otherNodes);
		this.edges = edges;
	}

	public SubWorkflowLevel getTopLevel()
	{
		return topLevel;
	}

	public Collection<SubWorkflow> getNodes()
	{
		return nodes;
	}

	public Collection<SubWorkflowConnection<?, ?>> getEdges()
	{
		return edges;
	}

	public int size()
	{
		return nodes.size();
	}
}

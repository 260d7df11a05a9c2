/*
 * Runs Tarjan's strongly connected components search over a workflow, following connections from
 * source to target. All search state lives in fields shared by the recursive visitForCycles calls,
 * so one instance serves one search and the recursion does not revisit elements already
 * discovered.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowTool;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Find the strongly connected components of a workflow using Tarjan's algorithm, used to detect cycles.
 */
public class StronglyConnectedComponents {

	private int index;
	/**
	 * Holds discovered elements that are not yet assigned to a component.
	 */
	private final Stack<WorkflowElement> stack;
	private final Map<WorkflowElement, Integer> discoveryIndex;
	private final Map<WorkflowElement, Integer> lowLink;
	/**
	 * The last component popped by any call; null until a first root is found.
	 */
	private List<WorkflowElement> component;

	public StronglyConnectedComponents() {
		this.discoveryIndex = CreateMap.of();
		this.lowLink = CreateMap.of();
		this.index = 0;
		this.stack = new Stack<WorkflowElement>();
	}

	private Collection<WorkflowElement> successors(final Workflow workflow, final WorkflowElement element) {
		final Mapper<WorkflowConnection, WorkflowElement> mapper = new Mapper<WorkflowConnection, WorkflowElement>() {

			@Override
			public WorkflowElement getMappingOf(final WorkflowConnection connection) {
				return connection.getTarget();
			}
		};
		final Iterable<WorkflowConnection> connectionIterable = WorkflowTool.findConnectionForSource(workflow, element);
		final Collection<WorkflowElement> successors = IterableTools.getMappedList(connectionIterable, mapper);
		return successors;

	}

	/*
	 * Does the recursion for the algorithm. Side effect on the node and the stack.
	 * 
	 * @return if the component is smaller than two elements
	 */
	public boolean visitForCycles(final Workflow workflow, final WorkflowElement element) {
		this.discoveryIndex.put(element, this.index);
		this.lowLink.put(element, this.index);
		this.index++;
		this.stack.push(element);

		for (final WorkflowElement succ : successors(workflow, element)) {
			// Re-read on each iteration because an earlier successor may already have lowered it.
			int minLowLink = this.lowLink.get(element);
			if (!this.discoveryIndex.containsKey(succ)) {
				visitForCycles(workflow, succ);
				int succLowLink = this.lowLink.get(succ);
				minLowLink = Math.min(minLowLink, succLowLink);
				this.lowLink.put(element, minLowLink);
			}
			else if (this.stack.contains(succ)) {
				int succIndex = this.discoveryIndex.get(succ);
				minLowLink = Math.min(minLowLink, succIndex);
				this.lowLink.put(element, minLowLink);
			}
		}

		// Marks the root of a component. Example A to B to A: A gets 0, B gets 1 and drops to 0
		// through A, A stays at 0 and pops B and then A.
		if (this.lowLink.get(element).equals(this.discoveryIndex.get(element))) {
			this.component = CreateList.of();
			WorkflowElement elementInComponent;
			do {
				elementInComponent = this.stack.pop();
				this.component.add(elementInComponent);
			}
			while (!elementInComponent.equals(element));
		}

		// False in that example. A non-root call answers from whatever component was popped last.
		return this.component == null || this.component.size() < 2;

	}
}

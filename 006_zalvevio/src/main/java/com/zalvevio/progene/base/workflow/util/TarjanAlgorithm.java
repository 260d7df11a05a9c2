/*
 * Detects cycles in a workflow graph with Tarjan's strongly connected components search, starting
 * from one element and following connections from source to target. The counter, the index and
 * lowlink maps, the stack and the last found component are fields kept across calls, so one
 * instance remembers every element it has already indexed.
 */
package com.zalvevio.progene.base.workflow.util;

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

public class TarjanAlgorithm {

    private int index = 0;
    private final Stack<WorkflowElement> visited;
    private final Map<WorkflowElement, Integer> indices = CreateMap.of();
    private final Map<WorkflowElement, Integer> lowlinks = CreateMap.of();
    private List<WorkflowElement> cycles;

    public TarjanAlgorithm() {
        this.visited = new Stack<WorkflowElement>();
    }

    /**
     * Help method for returning the targets of the connections leaving the element in the Workflow.
     */
    private Collection<WorkflowElement> getPredecessors(Workflow wf, WorkflowElement we) {
        // Each result is the target of a connection leaving we, so the search walks connections
        // forward.
        Mapper<WorkflowConnection, WorkflowElement> mapper = new Mapper<WorkflowConnection, WorkflowElement>() {

            @Override
            public WorkflowElement getMappingOf(WorkflowConnection source) {
                return source.getTarget();
            }
        };

        Collection<WorkflowConnection> source = WorkflowTool.findConnectionForSource(wf, we);
        Collection<WorkflowElement> collection = IterableTools.getMappedList(source, mapper);
        return collection;
    }

    public boolean hasNoCycles(Workflow wf, WorkflowElement we) {
        indices.put(we, index);
        lowlinks.put(we, index);
        index++;
        visited.push(we);
        Collection<WorkflowElement> predecessors = getPredecessors(wf, we);
        for (WorkflowElement pre : predecessors) {
            int oldLowLink = lowlinks.get(we);
            // An unindexed target is searched first and its lowlink is folded in; a target still
            // on the stack belongs to the component being built, so its index bounds this lowlink.
            if (!indices.containsKey(pre)) {
                this.hasNoCycles(wf, pre);
                int preLowlink = lowlinks.get(pre);
                int newLowLink = Math.min(oldLowLink, preLowlink);
                lowlinks.put(we, newLowLink);
            } else if (visited.contains(pre)) {
                int preIndex = indices.get(pre);
                int newLowLink = Math.min(oldLowLink, preIndex);
                lowlinks.put(we, newLowLink);
            }
        }
        int lowLink = lowlinks.get(we);
        // This local shadows the counter field and holds the index of we itself.
        int index = indices.get(we);

        // Equal values make we the root of a component, whose members are popped down to we.
        // Example: with A to B and B to A, B takes lowlink 0 from A, A keeps 0, which equals its
        // index, so [B, A] is popped and the result is false.
        if (lowLink == index) {
            WorkflowElement n;
            this.cycles = CreateList.of();
            do {
                n = visited.pop();
                this.cycles.add(n);
            } while (!n.equals(we));
        }

        return (cycles == null || cycles.size() < 2);
    }
}

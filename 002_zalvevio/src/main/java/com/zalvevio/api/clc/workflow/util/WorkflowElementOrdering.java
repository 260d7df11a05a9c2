package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders elements according to their 'depth' from workflow inputs.
 * 
 * The `orderElements` function will return an ordered list where each element is ordered by its distance
 * from a workflow input variable.
 * Inbetween distances will be broken by comparing the workflow element classkeys. If these are identical,
 * the order will be dictated by the orders in the `workflowInputs` and `workflowElements` collections (where
 * `workflowInputs` list comes first)
 * 
 * The depth of a workflow element is the longest distance from any of the workflow inputs
 */
public class WorkflowElementOrdering<T extends WorkflowElement> {

    private static final class ClassKeyComparator implements Comparator<WorkflowElement> {
        @Override
        public int compare(WorkflowElement o1, WorkflowElement o2) {
            return o1.getClassKey().compareTo(o2.getClassKey());
        }
    }

    /**
     * The WorkflowElements will be ordered according to how far away from workflow inputs that are.
     * Elements connected directly to a workflow input, will be first in the list, then those depending on these etc.
     * Elements at the same distance are sorted using their classkey, and otherwise keep the order in which they
     * were found.
     * 
     * @return ordered elements from workflowElements collection
     */
    @SuppressWarnings("unchecked")
    public List<T> orderElements(Workflow workflow) {
        int numWorkflowInputs = workflow.getWorkflowInputs().size();
        List<WorkflowElement> topOrderedEl = new ArrayList<WorkflowElement>(
                numWorkflowInputs + workflow.getWorkflowElements().size());
        topOrderedEl.addAll(workflow.getWorkflowInputs());
        for (WorkflowElement wfel : workflow.getWorkflowElements()) {
            if (wfel.isInput()) {
                topOrderedEl.add(wfel);
            }
        }

        int wfElIss = 0;
        while (wfElIss < topOrderedEl.size()) {
            int listSize = topOrderedEl.size();
            List<WorkflowElement> newElements = new ArrayList<>();
            for (int i = wfElIss; i < listSize; i++) {
                WorkflowElement we = topOrderedEl.get(i);
                for (WorkflowConnection c : WorkflowTool.findConnectionForSource(workflow, we, null)) {
                    WorkflowElement target = c.getTarget();
                    if (target != null) {
                        if (!WorkflowBaseTool.isOutputAction(target)) {
                            if (!contains(newElements, target)) {
                                if (areAllInputsToElementInList(workflow, target, topOrderedEl)) {
                                    newElements.add(target);
                                }
                            }
                        }
                    }
                }
            }
            wfElIss = listSize;

            Collections.sort(newElements, new ClassKeyComparator());
            topOrderedEl.addAll(newElements);
        }

        addMissingElements(topOrderedEl, workflow.getWorkflowElements());
        return (List<T>) (List<?>) topOrderedEl.subList(numWorkflowInputs, topOrderedEl.size());
    }

    private boolean areAllInputsToElementInList(Workflow workflow, WorkflowElement targetWE,
            List<WorkflowElement> list) {
        for (WorkflowConnection incomingConn : WorkflowTool.findConnectionForTarget(workflow, targetWE, null)) {
            WorkflowElement source = incomingConn.getSource();
            if (source != null) {
                if (!WorkflowBaseTool.isInputAction(source) && !contains(list, source)) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
     * Checks id equality
     */
    private boolean contains(List<WorkflowElement> topOrdered, WorkflowElement toAdd) {
        for (WorkflowElement orderedEl : topOrdered) {
            if (orderedEl.getUniqueId().equals(toAdd.getUniqueId())) {
                return true;
            }
        }
        return false;
    }

    /*
     * add all missing elements from elMap to ordered
     */
    private void addMissingElements(List<WorkflowElement> ordered, Collection<? extends WorkflowElement> elMap) {
        for (WorkflowElement we : elMap) {
            if (!ordered.contains(we)) {
                ordered.add(we);
            }
        }
    }

}

package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph.WorkflowNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Exception thrown by {@link CompositeWorkflowGraph} when a problem is related to a set of
 * elements.
 */
class CompositeWorkflowGraphElementRelatedException extends CompositeWorkflowGraphException {

    private static final long serialVersionUID = 1L;

    private final Collection<WorkflowElement> relatedElements;
    private final String messageNotListingElements;

    /**
     * Creates an instance with the given none-empty set of elements and the message not listing
     * elements.
     * @param messageNotListingElements a problem description not listing the elements, e.g. "Cycle in workflow"
     * @param relatedElements the problem is related to the elements, e.g. a set of elements which are part of a cycle
     * @throws IllegalArgumentException if elements is an empty set
     */
    public CompositeWorkflowGraphElementRelatedException(String messageNotListingElements, Collection<WorkflowElement> relatedElements) {
        // The message is built before the emptiness check because the super call must come first.
        super(SubWorkflowExceptionCommons.constructMessage(messageNotListingElements, relatedElements));
        // Stored by reference.
        this.relatedElements = relatedElements;
        this.messageNotListingElements = messageNotListingElements;
        // Because of this check, every constructed instance has at least one related element.
        if (relatedElements.isEmpty()) {
            throw new IllegalArgumentException("Elements must be given when using this constructor");
        }
    }
    
    /**
     * Returns the served problem description not listing elements.
     * @return problem description not listing elements
     */
    public String getMessageNotListingElements() {
        return messageNotListingElements;
    }

    /**
     * Convenience check whether there are related elements.
     * @return true if has 1 or more elements
     */
    public boolean isRelatedToSpecificElements() {
        // Always true for constructed instances, since the constructor rejects an empty
        // collection.
        return relatedElements.size() > 0;
    }
    /**
     * Returns the related elements.
     * @return elements which this exception relates to
     */
    public Collection<WorkflowElement> getRelatedElements() {
        return relatedElements;
    }
    /**
     * Convenience static constructor that allows creating an instance with the workflow nodes
     * to which this exception relates (this converts to their elements).
     * @param messageNotListingElements message not listing elements, e.g. "Circularity"
     * @param workflowNodes nodes involved
     * @return exception relating to the nodes
     */
    public static CompositeWorkflowGraphElementRelatedException byWorkflowNodes(
            String messageNotListingElements,
            WorkflowNode ... workflowNodes
            ) {
        // Elements follow argument order. With no nodes, the constructor throws
        // IllegalArgumentException instead of an instance being returned.
        Collection<WorkflowElement> elements = new ArrayList<WorkflowElement>(workflowNodes.length);
        for (WorkflowNode each : workflowNodes) {
            elements.add(each.getElement());
        }
        return new CompositeWorkflowGraphElementRelatedException(messageNotListingElements, elements);
    }

}

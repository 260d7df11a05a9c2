/*
 * Package-private split exception that carries the workflow elements a failure concerns. Its
 * message is joined from a label and those elements by ElementNameJoiner. forNodes unwraps graph
 * nodes into their elements in argument order.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.ArrayList;
import java.util.Collection;

class NodesException extends SplitException
{
    private static final long serialVersionUID = 1L;

    private final Collection<WorkflowElement> elements;
    private final String name;

    public NodesException(String name, Collection<WorkflowElement> elements)
    {
        super(ElementNameJoiner.joinElementNames(name, elements));
        this.elements = elements;
        this.name = name;
        // Rejects an empty collection with IllegalArgumentException, so every instance starts with
        // at least one element and hasElements starts out true.
        if ( elements.isEmpty() ) throw new IllegalArgumentException("Elements must be given when using this constructor");
    }

    public String getName()
    {
        return name;
    }

    public boolean hasElements()
    {
        return elements.size() > 0;
    }

    public Collection<WorkflowElement> getElements()
    {
        return elements;
    }


    public static NodesException forNodes(String name, WorkflowGraph.Node2... nodes)
    {
        Collection<WorkflowElement> elements = new ArrayList<>(nodes.length);
        for (WorkflowGraph.Node2 n : nodes)
        {
            elements.add(n.getElement());
        }
        return new NodesException(name, elements);
    }
}

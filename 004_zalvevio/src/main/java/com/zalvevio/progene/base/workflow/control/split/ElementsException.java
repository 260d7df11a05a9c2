/*
 * Control exception that carries the workflow elements a problem concerns, with a message built by
 * ElementNameJoiner from a label and those elements. The factory methods unwrap graph nodes or
 * element branches into their elements, in argument order, before building the exception. Callers
 * in graph or split code can therefore report a failure straight from the objects they hold.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ElementsException extends ControlException
{
    private static final long serialVersionUID = 1L;

    private final Collection<WorkflowElement> elements;
    private final String name;

    public ElementsException(String name, Collection<WorkflowElement> elements)
    {
        super(ElementNameJoiner.joinElementNames(name, elements));
        this.elements = elements;
        this.name = name;
        // The message is built before this check, so an empty collection ends in
        // IllegalArgumentException instead of this exception.
        if ( elements.isEmpty() ) throw new IllegalArgumentException("Elements must be given when using this constructor");
    }

    public ElementsException(String name, Collection<WorkflowElement> elements, Throwable cause)
    {
        this(name, elements);
        // This works because the delegated constructor set no cause; Throwable.initCause throws if
        // a cause is already set.
        initCause(cause);
    }

    public Collection<WorkflowElement> getElements()
    {
        return elements;
    }

    public String getName()
    {
        return name;
    }

    public static ElementsException forNodes(String name, Collection<WorkflowGraph.Node2> elements)
    {
        Collection<WorkflowElement> elementsCol = new ArrayList<>(elements.size());
        for (WorkflowGraph.Node2 n : elements)
        {
            elementsCol.add(n.getElement());
        }
        return new ElementsException(name, elementsCol);
    }

    public static ElementsException forNodes(String name, WorkflowGraph.Node2... elements)
    {
        return forNodes(name, Arrays.asList(elements));
    }

    public static ElementsException forElements(String name, SplitGraph.ElementBranch... elements)
    {
        Collection<WorkflowElement> col = new ArrayList<>(elements.length);
        for (SplitGraph.ElementBranch e : elements)
        {
            col.add(e.getElement());
        }
        return new ElementsException(name, col);
    }
}

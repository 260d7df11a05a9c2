/*
 * Tree node for a workflow element, holding an optional tandem index, a list of related elements,
 * child nodes and a parent link. Children are fixed at construction. The parent link is mutable
 * and set separately through setParent, so keeping both directions consistent is up to the caller.
 * describe gives a user-facing label, and toString gives a raw one.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.List;

public class WorkflowElementNode
{


	private final WorkflowElement element;
	/**
	 * Null means the node has no tandem, and then both describe and toString show just the element
	 * name.
	 */
	private final Integer tandemIndex;
	private final List<WorkflowElement> elements;
	private final List<WorkflowElementNode> children;
	/**
	 * Not final and initially null. It stays null until setParent is called, for example on a root
	 * node.
	 */
	private WorkflowElementNode parent;

	public WorkflowElementNode( WorkflowElement element, Integer tandemIndex, List<WorkflowElement> elements, List<WorkflowElementNode> children )
	{
		this.element = element;
		this.tandemIndex = tandemIndex;
		this.elements = elements;
		this.children = children;
	}


	public String describe()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append( element.getName() );
		if ( tandemIndex != null )
		{
			// When tandemIndex is set, elements must be non-null because its size is read. If
			// elements is non-empty, the first element's name replaces the number, giving for
			// example "Iterate (Sample A)". Otherwise index 0 prints "Iterate (1)".
			if ( elements.size() > 0 )
			{
				WorkflowElement firstWorkflowElement = elements.iterator().next();
				buffer.append( " (" ).append( firstWorkflowElement.getName() ).append( ")" );
			}
			else
				buffer.append( " (" ).append( tandemIndex + 1 ).append( ")" );	//1-based
		}

		return buffer.toString();
	}

	public WorkflowElement getElement()
	{
		return element;
	}

	public Integer getTandemIndex()
	{
		return tandemIndex;
	}

	public List<WorkflowElement> getElements()
	{
		return elements;
	}

	public List<WorkflowElementNode> getChildren()
	{
		return children;
	}

	public void setParent( WorkflowElementNode parent )
	{
		this.parent = parent;
	}

	public WorkflowElementNode getParent()
	{
		return parent;
	}


	/**
	 * Compares element unique ids, not node identity or tandem index. Two nodes for the same
	 * element at different tandem positions therefore count as the same.
	 */
	public boolean isSameElement( WorkflowElementNode that )
	{
		return this.getElement().getUniqueId().equals( that.getElement().getUniqueId() );
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append( element.getName() );

		if ( tandemIndex != null )
			buffer.append( " (tandem " ).append( tandemIndex ).append( ")" );

		return buffer.toString();
	}

}

package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-of-a-set source of names for input.
 * <p>
 * Delegates work on delegate and returns first-found.
 * <p>
 * Throws exception if none of the sources have an input name for a given element
 */
public class CompositeWorkflowInputNameSource<T> implements WorkflowInputNameSource<T>
{

	private final List<? extends WorkflowInputNameSource<T>> delegated;

	public CompositeWorkflowInputNameSource(List<? extends WorkflowInputNameSource<T>> delegated)
	{
		// An empty list is rejected because getIntermediateFolderName reads the first delegate
		// unconditionally.
		if (delegated.isEmpty())
		{
			throw new IllegalArgumentException("There must be at least one underlying input-name-source");
		}
		this.delegated = delegated;
	}

	@Override
    public boolean hasInputNameFor(WorkflowElement target)
    {
        for (WorkflowInputNameSource<?> d : delegated)
        {
	        if (d.hasInputNameFor(target))
	        {
		        return true;
	        }

        }
        return false;
    }

    @Override
    public String getInputNameFor(WorkflowElement target)
    {
    	for (WorkflowInputNameSource<?> d : delegated)
        {
	        // Delegates are asked in list order; the first that has a name wins, even if a later
	        // one also has a name.
	        if (d.hasInputNameFor(target))
	        {
		        return d.getInputNameFor(target);
	        }

        }
		throw new IllegalArgumentException("Failed to determine input name for " + target);
    }

    @Override
    public String getIntermediateFolderName()
    {
    	// Only the first delegate decides the folder name.
    	return delegated.iterator().next().getIntermediateFolderName();
    }

    @Override
    public List<String> getAllInputNames()
    {
    	// Merged position by position: a longer list extends the result, and a later name only
    	// fills a null slot. For example, [null, "b"] then ["x", "y", "z"] gives ["x", "b", "z"].
    	List<String> resultingNames = new ArrayList<String>();
    	for (WorkflowInputNameSource<?> delegate : delegated)
        {
	        List<String> allInputNames = delegate.getAllInputNames();
    		for (int i = 0; i < allInputNames.size(); i++)
	        {
		        String delegatedInputName = allInputNames.get(i);
		        if (resultingNames.size() < i + 1)
		        {
			        resultingNames.add(delegatedInputName);
		        }
		        else
		        {
		        	// We already have a name from the sequence of sources at this particular spot
		        	// if that name is null - use the one in the delegated name-list
			        String inInputNames = resultingNames.get(i);
			        if (inInputNames == null)
			        {
				        resultingNames.set(i, delegatedInputName);
			        }
		        }
	        }
        }
    	return resultingNames;
    }
}

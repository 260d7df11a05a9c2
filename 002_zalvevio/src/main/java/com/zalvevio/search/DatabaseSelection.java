/*
 * Holds the database choices and the selection policy, both fixed at construction, together with a
 * mutable list of selected indices that can be saved to and restored from a State under the
 * "dbchoice" key.
 */
package com.zalvevio.search;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.DatabaseSelectionPolicy;

import java.util.List;

/**
 * Holds the database choices, the selection policy and the selected indices.
 */
public class DatabaseSelection
{
	/**
	 * Stays null until loadState or setSelectedIndices runs, so saveState and getSelectedIndices
	 * return or store null before then.
	 */
	private List<Integer> selectedIndices;
	private final DatabaseChoice[] choices;
	private final DatabaseSelectionPolicy selectionPolicy;
	
	public DatabaseSelection(final DatabaseChoice[] choices, final DatabaseSelectionPolicy selectionPolicy)
	{
		this.choices = choices;
		this.selectionPolicy = selectionPolicy;
	}
	
	public void loadState(final State state)
	{
		// If the state has no "dbchoice" entry, the list built by CreateList.of(0) is used
		// instead; the raw cast means the element types are not checked.
		selectedIndices = (List) state.get("dbchoice", List.class, CreateList.of(0));
	}
	
	public State saveState()
	{
		final State state = new State();
		state.put("dbchoice", selectedIndices);
		return state;
	}
	
	public DatabaseChoice[] getChoices()
	{
		return choices;
	}
	
	public DatabaseSelectionPolicy getSelectionPolicy()
	{
		return selectionPolicy;
	}
	
	public List<Integer> getSelectedIndices()
	{
		return selectedIndices;
	}
	
	public void setSelectedIndices(final List<Integer> selectedIndices)
	{
		this.selectedIndices = selectedIndices;
	}

    public String getTitle()
    {
        return "Select Database(s)";
    }
    
}

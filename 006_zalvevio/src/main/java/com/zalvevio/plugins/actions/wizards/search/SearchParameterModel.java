/*
 * Holds the search-parameter state for the wizard: committed field/value pairs, the rows that have
 * a value, and the wildcard flag. It forwards field lookups and search requests to the editor
 * passed in at construction. loadModel and saveModel round-trip only the pairs and the flag,
 * through a State under "params" and "wildcard". cleanup nulls the editor, after which
 * getSearchFields and searchPressed cannot be used.
 */
package com.zalvevio.plugins.actions.wizards.search;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.search.SearchField;
import com.zalvevio.plugins.editors.SeqDbSearchResultEditor;

import java.util.List;

public class SearchParameterModel implements Cleanupable {

	/**
	 * Each inner list is a [field type string, value] pair, as built by
	 * SearchParameterView.commit.
	 */
	private List<List<String>> params = null;
	/**
	 * Only rows with a non-empty value, set by the view's commit; these are never saved to State.
	 */
	private List<SearchParameterView.ParameterLine> paramLines = null;
	private boolean useWildCards = false;
	private final boolean commitable = false;
	private SeqDbSearchResultEditor editor = null; 

	public SearchParameterModel(SeqDbSearchResultEditor editor) {
		this.editor = editor;
	}

	public boolean isCommitable() {
		return commitable;
	}

	public void cleanup() {
		editor = null;
	}


	@SuppressWarnings("unchecked")
	public void loadModel(State state) {
		// Missing keys fall back to an empty list and false.
		params = (List<List<String>>) state.get("params", List.class, CreateList.of());		
		useWildCards = (Boolean) state.get("wildcard", Boolean.class, false);
	}	

	public State saveModel() {
		State map = new State();
		map.put("params", params);
		map.put("wildcard", useWildCards);
		return map;
	}	

	public String getDescription() {
		return "Select Parameters";
	}

	public void setParams(List<List<String>> parameters) {
		this.params = parameters;
	}

	public void setParamLines(List<SearchParameterView.ParameterLine> lines) {
		this.paramLines = lines;
	}

	public List<SearchParameterView.ParameterLine> getParamLines() {
		return paramLines;
	}

	public List<List<String>> getParams() {
		return params;
	}

	public boolean useWildCards() {
		return useWildCards;
	}

	public void setUseWildCards(boolean useWildCards) {
		this.useWildCards = useWildCards;
	}

	public SearchField[] getSearchFields() {
		return editor.getSearchFields();
	}

	void searchPressed() {
		editor.searchPressed();
	}
}

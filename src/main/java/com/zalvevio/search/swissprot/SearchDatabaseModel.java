package com.zalvevio.search.swissprot;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.DatabaseSelectionPolicy;

import java.util.List;

/**
 * The databases a search can query and the indices of those chosen, plus the policy that says
 * whether one or several may be chosen. The view shows entry i of getAvailableDbs as button i.
 */
public class SearchDatabaseModel {

	private final DatabaseChoice[] availableDbs;
	private final DatabaseSelectionPolicy policy;
	private List<Integer> selectedDbs = CreateList.of();

	public SearchDatabaseModel(DatabaseChoice[] availableDbs, DatabaseSelectionPolicy policy) {
		this.availableDbs = availableDbs;
		this.policy = policy;
	}

	public DatabaseChoice[] getAvailableDbs() {
		return availableDbs;
	}

	public DatabaseSelectionPolicy getPolicy() {
		return policy;
	}

	public List<Integer> getSelectedDbs() {
		return selectedDbs;
	}

	public void setSelectedDbs(List<Integer> selectedDbs) {
		this.selectedDbs = selectedDbs;
	}

	/**
	 * Falls back to no selection when the key is absent. The key must match saveModel.
	 */
	@SuppressWarnings("unchecked")
	public void loadModel(State state) {
		selectedDbs = (List<Integer>) state.get("selected", List.class, CreateList.of());
	}

	public State saveModel() {
		State map = new State();
		map.put("selected", selectedDbs);
		return map;
	}
}

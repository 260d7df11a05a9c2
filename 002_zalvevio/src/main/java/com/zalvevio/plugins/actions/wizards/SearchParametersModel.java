/*
 * Holds the state of a search parameter step: a list of string lists, a wildcard flag, and the
 * current search rows. Only params and wildcard are written by saveState and read back by
 * restoreState, under the keys "params" and "wildcard". getSearchFields and refresh delegate to
 * the editor given at construction. Because cleanup sets that editor to null, both must be called
 * before cleanup.
 */
package com.zalvevio.plugins.actions.wizards;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.search.SearchField;
import com.zalvevio.plugins.editors.SeqDbSearchResultEditor;

import java.util.List;

public class SearchParametersModel implements Cleanupable {

  /**
   * Stays null until setParams or restoreState runs; restoreState substitutes an empty list when
   * the state has no entry.
   */
  private List<List<String>> params = null;

  /**
   * Not saved in State, so these rows are lost across saveState and restoreState.
   */
  private List<SearchWizardPanel.SearchRow> entries = null;

  private boolean wildcard = false;

  private final boolean multiSelect = false;

  /**
   * Set to null by cleanup; after that, getSearchFields and refresh throw NullPointerException.
   */
  private SeqDbSearchResultEditor editor = null;

  public SearchParametersModel(SeqDbSearchResultEditor editor) {
    this.editor = editor;
  }

  public boolean isValid() {
    return false;
  }

  @Override
  public void cleanup() {
    editor = null;
  }

  /**
   * The unchecked cast is needed because State hands back a raw List. When a key is missing, the
   * defaults are an empty list and false.
   */
  @SuppressWarnings("unchecked")
  public void restoreState(State state) {
    params = (List) state.get("params", List.class, CreateList.of());
    wildcard = (Boolean) state.get("wildcard", Boolean.class, false);
  }

  /**
   * Stores params as it is, which may be null if it was never set or restored.
   */
  public State saveState() {
    State state = new State();
    state.put("params", params);
    state.put("wildcard", wildcard);
    return state;
  }

  public String getTitle() {
    return "Select Parameters";
  }

  public void setParams(List<List<String>> params) {
    this.params = params;
  }

  public void setEntries(List<SearchWizardPanel.SearchRow> entries) {
    this.entries = entries;
  }

  public List<SearchWizardPanel.SearchRow> getEntries() {
    return entries;
  }

  public List<List<String>> getParams() {
    return params;
  }

  public boolean isWildcard() {
    return wildcard;
  }

  public void setWildcard(boolean wildcard) {
    this.wildcard = wildcard;
  }

  public SearchField[] getSearchFields() {
    return editor.getSearchFields();
  }

  /**
   * Package-private; it asks the editor to run its search again.
   */
  void refresh() {
    editor.searchPressed();
  }
}

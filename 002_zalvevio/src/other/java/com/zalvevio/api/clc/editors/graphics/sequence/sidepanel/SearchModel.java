/*
 * Keeps the state of a Find side panel: a search type, a search string, a translation flag and a
 * nested AdvancedSequenceSearchModel. It saves and restores this state through State. set
 * normalizes the string and may switch the type to match what the string looks like, then fires a
 * model change if anything changed. doSearch passes the search on to each registered
 * SearchListener.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.GBFeatureLocationParser;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SearchModel extends SidePanelModel {

	private static final Pattern SEQUENCE_PATTERN = Pattern.compile("[A-Za-z]+");

	private static final String KEY_SEARCH_TYPE = "searchTypeEnum", KEY_SEARCH_STRING = "searchString", KEY_ADVANCED_SEQUENCE_SEARCH = "advancedSequenceSearch", KEY_INCLUDE_TRANSLATION = "includeTranslation";
	public static final String SEARCH_FIELD_HELP_TEXT = "Search term";

	/**
	 * The copy-on-write list lets a listener register while doSearch is iterating without a
	 * ConcurrentModificationException.
	 */
	private final List<SearchListener> listeners;
	private SearchType searchType;
	private final boolean isMultiSequence;
	private String searchString;
	private final AdvancedSequenceSearchModel advancedSequenceSearchModel;
	
	private boolean includeTranslation;

	public SearchModel(boolean multiSequence) {
		super("Find");
		this.searchType = SearchType.SEQUENCE_TYPE;
		this.isMultiSequence = multiSequence;
		this.searchString = "";
		this.includeTranslation = false;
		this.listeners = new CopyOnWriteArrayList<SearchListener>();
		this.advancedSequenceSearchModel = new AdvancedSequenceSearchModel();
		// Changes in the advanced model are passed on as changes of this model, except
		// SidePanelNoVisualChangeEvent.
		advancedSequenceSearchModel.addSidePanelListener(new SidePanelListener() {
			 @Override
			public void modelChanged(SidePanelModel model, SidePanelEvent ne){
				 if(!(ne instanceof SidePanelNoVisualChangeEvent)){
					 fireModelChanged(ne);
				 }
			}
		}, false);
	}

	public boolean isMultiSequence() {
		return isMultiSequence;
	}

	/**
	 * Missing keys keep current values. An unknown type name makes valueOf throw, and a
	 * multi-sequence-only type falls back to SEQUENCE_TYPE when the model covers one sequence.
	 */
	public void loadModel(State s) {
		String tmp = (String) s.get(KEY_SEARCH_TYPE, String.class);
		if (tmp != null) {
			searchType = SearchType.valueOf(tmp);
			if (!isMultiSequence && searchType.multiSequenceOnly)
				searchType = SearchType.SEQUENCE_TYPE;
		}
		tmp = (String) s.get(KEY_SEARCH_STRING, String.class);
		if (tmp != null) {
			searchString = tmp;
		}
		advancedSequenceSearchModel.load(s.getChild(KEY_ADVANCED_SEQUENCE_SEARCH));
		
		Boolean b = (Boolean) s.get(KEY_INCLUDE_TRANSLATION, Boolean.class);
		if(b != null){
			includeTranslation = b;
		}
	}

	public State saveModel() {
		State s = new State();
		s.put(KEY_SEARCH_TYPE, searchType.name());
		s.put(KEY_SEARCH_STRING, searchString);
		s.put(KEY_ADVANCED_SEQUENCE_SEARCH, advancedSequenceSearchModel.save());
		s.put(KEY_INCLUDE_TRANSLATION, includeTranslation);
		return s;
	}

	public String getSearchString() {
		return searchString;
	}

	/**
	 * The type is updated before the string is handled, so normalization uses the new type.
	 */
	public void set(SearchType searchType, String searchString, boolean includeTranslation) {
		if(searchType == null) throw new NullPointerException();
		if(searchString == null) throw new NullPointerException();
		boolean changed = false;
		if (this.searchType != searchType) {
			this.searchType = searchType;
			changed = true;
		}
		// Spaces are removed only for the sequence and position types, and only if the stripped
		// text looks like a sequence or a position; example: "ac gt" becomes "acgt", since it
		// matches the letters-only pattern.
		if (!this.searchString.equals(searchString)) {
			String stripped = searchString.replaceAll(" ", "");
			boolean sequenceOrPosition = this.searchType == SearchType.SEQUENCE_TYPE || this.searchType == SearchType.POSITION_TYPE;
			if (sequenceOrPosition && isProbablySequence(stripped)) {
				this.searchString = stripped;
				changed = true;
			} else if (sequenceOrPosition && isProbablyPosition(stripped)) {
				this.searchString = stripped;
				changed = true;
			} else {
				this.searchString = searchString;
			}
		}
		if(this.includeTranslation != includeTranslation){
			this.includeTranslation = includeTranslation;
			changed = true;
		}
		// Type switches run after the string is stored: a position-like string moves SEQUENCE to
		// POSITION, a letters-only string moves POSITION to SEQUENCE, and with several sequences a
		// string that is neither, such as "seq_1", moves either type to NAME_TYPE.
		if (this.searchType == SearchType.SEQUENCE_TYPE && isProbablyPosition(this.searchString)) {
			this.searchType = SearchType.POSITION_TYPE;
			changed = true;
		} else if (this.searchType == SearchType.POSITION_TYPE && isProbablySequence(this.searchString)) {
			this.searchType = SearchType.SEQUENCE_TYPE;
			changed = true;
		} else if (isMultiSequence && this.searchType == SearchType.SEQUENCE_TYPE && isProbablyName(this.searchString)) {
			this.searchType = SearchType.NAME_TYPE;
			changed = true;
		} else if (isMultiSequence && this.searchType == SearchType.POSITION_TYPE && isProbablyName(this.searchString)) {
			this.searchType = SearchType.NAME_TYPE;
			changed = true;
		}
		if (changed)
			fireModelChanged();
	}

	/**
	 * Tries, in turn, a GenBank-style location parse, an integer with thousands separators, and a
	 * crossing-start parse. Any exception from the last parse counts as not a position.
	 */
	private boolean isProbablyPosition(String s) {
		try {
			if (GBFeatureLocationParser.parse(s, -1, true) != null)
				return true;
		} catch (IOException e) {
		} catch (ParseException e) {
		}
		try {
			StringTools.parseIntegerWith1000Separators(s);
			return true;
		} catch (NumberFormatException e) {
			try {
				if (GBFeatureLocationParser.parseSimpleCrossingStart(s, 1000000000) != null)
					return true;
			} catch (Exception e1) {
				return false;
			}
			return false;
		}
	}

	/**
	 * Pattern.matches needs the whole string to be letters, so "ACGT" passes, while "AC-GT", ""
	 * and anything with digits fail.
	 */
	private boolean isProbablySequence(String s) {
		Matcher m = SEQUENCE_PATTERN.matcher(s);
		return m.matches();
	}

	private boolean isProbablyName(String s) {
		return !isProbablyPosition(s) && !isProbablySequence(s);
	}

	public SearchType getSearchType() {
		return searchType;
	}

	public AdvancedSequenceSearchModel getAdvancedSequenceSearchModel() {
		return advancedSequenceSearchModel;
	}

	public boolean includeTranslation() {
		return includeTranslation;
	}

	public void addSearchListener(SearchListener sl) {
		listeners.add(sl);
	}

	/**
	 * An empty string or the field's placeholder text never starts a search.
	 */
	public void doSearch() {
		if (0 >= searchString.length())
			return;
		String s = searchString;
		if (!SEARCH_FIELD_HELP_TEXT.equals(s))
			fireDoSearch();
	}
	
	/**
	 * Asks the view for focus by firing a SidePanelFocusEvent through the normal change channel.
	 */
	public void getFocus(){
		fireModelChanged(new SidePanelFocusEvent());
	}

	private void fireDoSearch() {
		for (SearchListener sl : listeners)
			sl.doSearch();
	}

	@Override
	public String getId() {
		return "SearchModel";
	}

	/**
	 * Fires a change every time, unlike set, which fires only on a real change.
	 */
	public void setToFactory() {
		this.searchType = SearchType.SEQUENCE_TYPE;
		this.searchString = "";
		advancedSequenceSearchModel.setToFactory();
		this.includeTranslation = false;
		fireModelChanged();
	}
}

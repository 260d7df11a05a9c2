/*
 * Holds the state of a side-panel search: the search type, the search string, whether translations
 * are included, and a nested advanced sequence search model. Visible changes in the advanced model
 * are passed on as this model's own change events. set() cleans up the entered text and may switch
 * the search type to match what the text looks like. loadModel and saveModel store all four parts
 * in a State under fixed keys. doSearch notifies the registered search listeners, but only for a
 * real search string.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.GBFeatureLocationParser;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SearchModel extends SidePanelModel {
    
    /**
     * One or more ASCII letters and nothing else, used as the test for "looks like a sequence".
     * For example "ACGT" matches, while "AC-GT" and the empty string do not.
     */
    private static final java.util.regex.Pattern SEQUENCE_PATTERN = java.util.regex.Pattern.compile("[A-Za-z]+");
    
    private static final String KEY_SEARCH_TYPE = "searchTypeEnum";
    private static final String KEY_SEARCH_STRING = "searchString";
    private static final String KEY_ADVANCED_SEQUENCE_SEARCH = "advancedSequenceSearch"; 
    private static final String KEY_INCLUDE_TRANSLATION = "includeTranslation";
    
    public static final String SEARCH_FIELD_HELP_TEXT = "Search term";
    
    /**
     * A copy-on-write list, so a listener added while fireDoSearch is looping does not disturb
     * that loop.
     */
    private final List<SearchListener> listeners;
    private final AdvancedSequenceSearchModel advancedSequenceSearchModel;
    
    private SearchType searchType = SearchType.SEQUENCE_TYPE;
    private final boolean isMultiSequence;
    private String searchString = "";
    private boolean includeTranslation = false;
    
    public SearchModel(boolean isMultiSequence) {
        super("Find");
        this.isMultiSequence = isMultiSequence;
        listeners = new CopyOnWriteArrayList<>();
        advancedSequenceSearchModel = new AdvancedSequenceSearchModel();
        // Passes on every advanced-model event except SidePanelNoVisualChangeEvent, so this
        // model's listeners only hear about changes that affect the display.
        advancedSequenceSearchModel.addSidePanelListener(new SidePanelListener() {
            @Override
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                if (!(event instanceof SidePanelNoVisualChangeEvent)) {
                    fireModelChanged(event);
                }
            }
        }, false);
    }
    
    public boolean isMultiSequence() {
        return isMultiSequence;
    }
    
    @Override
    public void loadModel(State state) {
        String s = (String) state.get(KEY_SEARCH_TYPE, String.class);
        if (s != null) {
            // valueOf matches constant names such as "NAME_TYPE" and throws
            // IllegalArgumentException for an unknown stored name.
            searchType = SearchType.valueOf(s);
            // A name-only type loaded into a single-sequence model falls back to sequence search.
            if (!isMultiSequence && searchType.multiSequenceOnly) {
                searchType = SearchType.SEQUENCE_TYPE;
            }
        }
        s = (String) state.get(KEY_SEARCH_STRING, String.class);
        if (s != null) {
            searchString = s;
        }
        
        advancedSequenceSearchModel.load(state.getChild(KEY_ADVANCED_SEQUENCE_SEARCH));
        
        Boolean b = (Boolean) state.get(KEY_INCLUDE_TRANSLATION, Boolean.class);
        if (b != null) {
            includeTranslation = b;
        }
    }

    @Override
    public State saveModel() {
        State model = new State();
        model.put(KEY_SEARCH_TYPE, searchType.name());
        model.put(KEY_SEARCH_STRING, searchString);
        model.put(KEY_ADVANCED_SEQUENCE_SEARCH, advancedSequenceSearchModel.save());
        model.put(KEY_INCLUDE_TRANSLATION, includeTranslation);
        return model;
    }

    public String getSearchString() {
        return searchString;
    }
    
    public void set(SearchType searchType, String searchString, boolean includeTranslations) {
        // Both arguments are checked before any field changes, so a rejected call leaves the model
        // untouched.
        if (searchType == null) {
            throw new NullPointerException();
        }
        if (searchString == null) {
            throw new NullPointerException();
        }
        boolean changed = false;
        if (this.searchType != searchType) {
            this.searchType = searchType;
            changed = true;
        }
        // Spaces are removed only when the type is sequence or position and the stripped text
        // looks like a sequence or a position. For example, "ACG TTA" becomes "ACGTTA", while
        // annotation text keeps its spaces.
        if (!this.searchString.equals(searchString)) {
            String trimmed = searchString.replaceAll(" ", "");
            if ((searchType == SearchType.SEQUENCE_TYPE || searchType == SearchType.POSITION_TYPE) && 
                    isProbablySequence(trimmed)) {
                this.searchString = trimmed;
                changed = true;
            }
            else if ((searchType == SearchType.SEQUENCE_TYPE || searchType == SearchType.POSITION_TYPE) && 
                    isProbablyPosition(trimmed)) {
                this.searchString = trimmed;
                changed = true;
            }
            else {
                this.searchString = searchString;
            }
        }
        if (includeTranslation != includeTranslations) {
            includeTranslation = includeTranslations;
            changed = true;
        }
        
        // After the fields are updated, the type follows the content, and at most one of these
        // branches applies. Sequence type with text accepted as a position switches to position,
        // and position type with letters-only text such as "ACGT" switches back to sequence. In
        // multi-sequence mode, text that is neither switches to name.
        if (this.searchType == SearchType.SEQUENCE_TYPE && isProbablyPosition(this.searchString)) {
            this.searchType = SearchType.POSITION_TYPE;
            changed = true;
        }
        else if (this.searchType == SearchType.POSITION_TYPE && isProbablySequence(this.searchString)) {
            this.searchType = SearchType.SEQUENCE_TYPE;
            changed = true;
        }
        else if (isMultiSequence && this.searchType == SearchType.SEQUENCE_TYPE && isProbablyName(this.searchString)) {
            this.searchType = SearchType.NAME_TYPE;
            changed = true;
        }
        else if (isMultiSequence && this.searchType == SearchType.POSITION_TYPE && isProbablyName(this.searchString)) {
            this.searchType = SearchType.NAME_TYPE;
            changed = true;
        }
        
        // Fires a single event even when several fields changed in one call.
        if (changed)
            fireModelChanged();
    }
    
    /**
     * Tries three parsers in turn: the GenBank location parser, an integer with thousands
     * separators, and a simple crossing-start location with 1000000000 as its second argument. The
     * first success returns true, and parse failures fall through to the next attempt.
     */
    private boolean isProbablyPosition(String searchString) {
        try {
            Region r = GBFeatureLocationParser.parse(searchString, -1, true);
            if (r != null) {
                return true;
            }
        }
        catch (IOException | ParseException ex) {
        }
        
        try {
            StringTools.parseIntegerWith1000Separators(searchString);
            return true;
        }
        catch (NumberFormatException nfe) {
            // not probable anyway, continue
        }
        
        try {
            Region r = GBFeatureLocationParser.parseSimpleCrossingStart(searchString, 1000000000);
            if (r == null)
                return false;
            return true;
        }
        catch (Exception nfe) {
            // not probable anyway, return false
        }
        return false;
    }
    
    private boolean isProbablySequence(String searchString) {
        return SEQUENCE_PATTERN.matcher(searchString).matches();
    }

    /**
     * A name is whatever is neither a position nor a sequence. It costs up to three parse attempts
     * plus one regex match.
     */
    private boolean isProbablyName(String searchString) {
        return !isProbablyPosition(searchString) && !isProbablySequence(searchString);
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
    
    public void addSearchListener(SearchListener listener) {
        listeners.add(listener);
    }
    
    /**
     * An empty string, or text equal to SEARCH_FIELD_HELP_TEXT, does not trigger a search.
     */
    public void doSearch() {
        if (0 < searchString.length() && 
                ! SearchModel.SEARCH_FIELD_HELP_TEXT.equals(searchString)) {
            fireDoSearch();
        }
    }
    
    /**
     * Sends a SidePanelFocusEvent through the normal model-change channel to its listeners.
     */
    public void getFocus() {
        fireModelChanged(new SidePanelFocusEvent());
    }
    
    private void fireDoSearch() {
        for (SearchListener listener : listeners) {
            listener.doSearch();
        }
    }

    @Override
    public String getId() {
        return "SearchModel";
    }
    
    /**
     * Resets every field, including the advanced model, and always fires a change event, even if
     * nothing differed.
     */
    public void setToFactory() {
        this.searchType = SearchType.SEQUENCE_TYPE;
        searchString = "";
        advancedSequenceSearchModel.setToFactory();
        includeTranslation = false;
        
        fireModelChanged();
    }
}

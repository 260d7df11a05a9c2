/*
 * Base for actions on the search results passed to the last setContext call, which subclasses read
 * through getSelectedResults.
 */
package com.zalvevio.api.clc.search.api;

import com.zalvevio.api.free.actions.framework.ClcAction;

import java.util.Collections;
import java.util.List;

public abstract class DataSourceContextAction extends ClcAction {

    private static final long serialVersionUID = 1L;
    
    private List<SearchResult> selectedResults;
    
    public void setContext(List<SearchResult> selections){
        selectedResults = Collections.unmodifiableList(selections);
    }
    
    /**
     * Returns null until setContext has run.
     */
    protected List<SearchResult> getSelectedResults(){
        return selectedResults;
    }
}

package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

/**
 * Told when the user starts a search from the search side panel.
 */
public interface SearchListener {

    void doSearch();
}

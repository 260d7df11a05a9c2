/*
 * Searches MultiTermSearchable entries by each one's terms, lists entries by full caption with
 * ancestors, and selects by plain caption. The tooltip names the matched term when the caption
 * alone does not show it.
 */
package com.zalvevio.api.clc.gui.search;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link SearchWidget} which is capable of searching multiple terms from each {@link MultiTermSearchable} in the list of
 * searchables returned by {@link #getSearchables()}.
 */
public abstract class MultiTermSearchWidget<T extends MultiTermSearchable> extends SearchWidget<T> {

    /*
     * subtypes must implement
     */

    protected abstract List<? extends T> getSearchables();

    /*
     * overrides from SearchWidget
     */

    @Override
    protected Collection<? extends T> search(Searcher searcher) {
        // Calling searchMatch on each entry also stores that entry's last match, which
        // getToolTipText reads later, so tooltips follow the most recent search.
        return SearcherUtils.search(getSearchables(), searchable -> searchable.searchMatch(searcher));
    }

    @Override
    protected String getCaption(T entry) {
        return entry.getFullCaption();
    }

    @Override
    protected String getCaptionForSelection(T entry) {
        return entry.getCaption();
    }

    @Override
    protected String getToolTipText(T entry) {
        String searchText = getSearchText();
        if (isListAll(searchText)) {
            return super.getToolTipText(entry);
        } else {
            String lastBestSearchTerm = entry.getLastBestSearchTerm();
            String caption = entry.getCaption();
            // With caption "Trim Reads" and matched terms "adapter", the caption lacks the terms,
            // so the tooltip becomes "Matches: adapter"; with matched terms "trim" the default
            // tooltip is kept.
            if (lastBestSearchTerm == null || StringUtils.containsIgnoreCase(caption, lastBestSearchTerm)) {
                return super.getToolTipText(entry);
            } else {
                return "Matches: " + lastBestSearchTerm;
            }
        }
    }

    @Override
    protected int getTotalCount() {
        // Counts every searchable, matched or not.
        return getSearchables().size();
    }

}

package com.zalvevio.api.clc.gui.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A searchable element that can return a full caption and add searchable sub-captions.
 */
public abstract class MultiTermSearchable {

    /*
     * subtypes can override
     */

    /**
     * The element caption.
     */
    public abstract String getCaption();

    /**
     * Subclasses can provide captions of additional searchable objects.
     */
    protected Collection<? extends String> getAdditionalSearchTerms() {
        return Collections.emptyList();
    }

    /**
     * Subclasses can provide ancestor captions that precede the object caption as {@code {top-most-parent-caption} |
     * {next-in-line} | ... | {my-caption}}. The object itself is not part of the list.
     */
    protected List<? extends String> getAncestorCaptionsTopDown() {
        return Collections.emptyList();
    }
	
	/*
	 * support
	 */

    private String fullCaption;

    /**
     * Lazily built cache. Null means it is rebuilt on next use, so call invalidateAllSearchTerms
     * when the caption or additional terms change.
     */
    private Collection<? extends String> allSearchTerms;

    /**
     * Null until the first searchMatch call. Each later call replaces it.
     */
    private Searcher.MultiSearchMatch lastSearchMatch;

    /*
	 * captions
	 */

    protected void invalidateAllSearchTerms() {
        // Only the search terms are reset. The cached full caption is kept.
        allSearchTerms = null;
    }

    /**
     * Returns the full caption which comprises the caption of {@code this}, followed by a list of ancestors from
     * top-down, <em>e.g.</em> "Search element (Ancestor1 | Ancestor2 | SectionOfSearchElement)".
     */
    public String getFullCaption() {
        // Computed on the first call and never reset afterwards. For example, caption "Gene" with
        // ancestors ["Chr1", "Track"] gives "Gene (Chr1 | Track)", and with no ancestors it gives
        // just "Gene".
        if (fullCaption == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(getCaption());
            List<? extends String> ancestorsTopDown = getAncestorCaptionsTopDown();
            if (ancestorsTopDown.size() > 0) {
                sb.append(" (");
                sb.append(StringUtils.join(ancestorsTopDown, " | "));
                sb.append(")");
            }
            fullCaption = sb.toString();
        }
        return fullCaption;
    }
	
	/* 
	 * search matches
	 */

    /**
     * The collection of search terms that should be used to call {@link Searcher#searchMultiple(Iterable)} with. May
     * include the object caption and additional provided search terms like e.g. based on annotations.
     */
    protected Collection<? extends String> getAllSearchTerms() {
        if (allSearchTerms == null) {
            Collection<String> result = new ArrayList<>();
            // The caption is always the first term, followed by any additional terms. Duplicates
            // are not removed.
            result.add(getCaption());
            result.addAll(getAdditionalSearchTerms());
            allSearchTerms = result;
        }
        return allSearchTerms;
    }

    /**
     * Return a search match for this object with the specified search. Delegates to {@link
     * Searcher#searchMultiple(Iterable)} with the result of {@link #getAllSearchTerms()} and stores the
     * {@link Searcher.MultiSearchMatch} so it can be queried with {@link #getLastBestSearchTerm()} after this call.
     */
    public Searcher.SearchMatch searchMatch(Searcher searcher) {
        Collection<? extends String> allTerms = getAllSearchTerms();
        // Stored so getLastBestSearchTerm describes this search, not an earlier one.
        lastSearchMatch = searcher.searchMultiple(allTerms);
        return lastSearchMatch.getSearchMatch();
    }

    /**
     * If the last search which changed the search match for this object, returns a comma separated string of the best
     * matching search terms in this object - otherwise returns {@code null}.
     */
    public String getLastBestSearchTerm() {
        // Null before any search, and when the latest search found no match.
        if (lastSearchMatch == null || Searcher.SearchMatch.NO_MATCH == lastSearchMatch.getSearchMatch()) {
            return null;
        } else {
            Collection<String> matchingTerms = lastSearchMatch.getMatchingTerms();
            // For example, matching terms ["BRCA1", "tumor"] give "BRCA1, tumor".
            return StringUtils.join(matchingTerms, ", ");
        }
    }

}

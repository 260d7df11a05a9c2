/*
 * Holds a list of filter criteria plus a match-all or match-any flag, and converts the whole setup
 * to and from one string of the form all{c1}{c2} or any{c1}{c2}. Serialising escapes braces inside
 * each criterion's own text with a backslash, joins the parts with "}{" and wraps them in the
 * prefix and closing brace. Parsing checks the prefix and the trailing brace, splits on "}{",
 * removes the escapes and asks the factory from ClcFactoryManager to rebuild each criterion.
 * getCriterias returns the internal list itself, not a copy.
 */
package com.zalvevio.api.clc.util.filter;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.filter.FilterCriteria;

import java.util.ArrayList;
import java.util.List;

public class FilterCriteriaSetup {

    public static final String CRITERIA_LABEL = "Criteria";
    public static final boolean MATCH_ALL_DEFAULT = true;

    private static final String MATCH_ALL = "all";
    private static final String MATCH_ANY = "any";

    private static final String OUTER_START_DELIM = "{";
    private static final String OUTER_END_DELIM = "}";
    private static final String INNER_START_DELIM = "{";
    private static final String INNER_END_DELIM = "}";

    private boolean matchAll = MATCH_ALL_DEFAULT;
    private final List<FilterCriteria> criterias = new ArrayList<FilterCriteria>();

    public FilterCriteriaSetup() {
    }

    public void setMatchAll(boolean matchAll) {
        this.matchAll = matchAll;
    }

    public boolean isMatchAll() {
        return matchAll;
    }

    public List<? extends FilterCriteria> getCriterias() {
        return criterias;
    }

    public void removeCriteria(FilterCriteria criteria) {
        criterias.remove(criteria);
    }

    public void addCriteria(FilterCriteria criteria) {
        criterias.add(criteria);
    }

    /**
     * Null input yields an empty setup with the default match-all flag. Text without a trailing
     * brace, or with neither prefix, yields null instead of a setup.
     */
    public static FilterCriteriaSetup createFromTextualRepresentation(String textualRepresentation) {
        final FilterCriteriaSetup setup = new FilterCriteriaSetup();

        if (textualRepresentation != null) {
            if (!textualRepresentation.endsWith(OUTER_END_DELIM)) {
                return null;
            } else {
                final String matchAllPlusDelim = MATCH_ALL + OUTER_START_DELIM;
                final String matchAnyPlusDelim = MATCH_ANY + OUTER_START_DELIM;

                final String textualRepresentationWithoutDelimiters;
                if (textualRepresentation.startsWith(matchAllPlusDelim)) {
                    // Example: "all{x}{y}" drops the four-character "all{" and the final "}",
                    // leaving "x}{y".
                    textualRepresentationWithoutDelimiters = textualRepresentation.substring(matchAllPlusDelim.length(), textualRepresentation.length() - OUTER_END_DELIM.length());

                    setup.setMatchAll(true);
                } else if (textualRepresentation.startsWith(matchAnyPlusDelim)) {
                    textualRepresentationWithoutDelimiters = textualRepresentation.substring(matchAnyPlusDelim.length(), textualRepresentation.length() - OUTER_END_DELIM.length());

                    setup.setMatchAll(false);
                } else {
                    return null;
                }

                // The regex is \}\{, so "x}{y" splits into "x" and "y". Input "all{}" leaves one
                // empty string, which is still passed to the factory.
                final String[] individualTextualRepresentations = textualRepresentationWithoutDelimiters.split("\\" + OUTER_END_DELIM + "\\" + OUTER_START_DELIM);

                for (final String individualTextualRepresentation : individualTextualRepresentations) {
                    // Turns a backslash before a brace back into the bare brace, e.g. "a\{b"
                    // becomes "a{b".
                    final FilterCriteria criterion = ClcFactoryManager.getInstance().getFilterCriteriaFactory().createFromTextualRepresentation(individualTextualRepresentation.replaceAll("\\\\([" + OUTER_START_DELIM + OUTER_END_DELIM + "])", "$1"));
                    setup.addCriteria(criterion);
                }
            }
        }

        return setup;
    }

    public String toTextualRepresentation() {
        // An empty list serialises to null, and parsing null gives back an empty setup, so the two
        // stay consistent for this case.
        if (criterias.isEmpty()) {
            return null;
        }

        final List<String> individualTextualRepresentations = CreateList.of();

        for (final FilterCriteria criterion : criterias) {
            // Prefixes each brace with a backslash, e.g. "a{b" becomes "a\{b", so criterion text
            // cannot be mistaken for a delimiter.
            final String individualTextualRepresentation = criterion.getTextualRepresentation().replaceAll("[" + INNER_START_DELIM + INNER_END_DELIM + "]", "\\\\$0");
            individualTextualRepresentations.add(individualTextualRepresentation);
        }

        // Example: match-all with criteria "p" and "q" gives "all{p}{q}".
        return (matchAll ? MATCH_ALL : MATCH_ANY) + OUTER_START_DELIM + String.join(INNER_END_DELIM + INNER_START_DELIM, individualTextualRepresentations) + OUTER_END_DELIM;
    }

    @Override
    public String toString() {
        return toTextualRepresentation();
    }
}

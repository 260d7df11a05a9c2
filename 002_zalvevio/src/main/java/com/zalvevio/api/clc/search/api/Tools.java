package com.zalvevio.api.clc.search.api;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * Miscellaneous tools for using the search api.
 */
public final class Tools {

    private Tools() {
    }

    /**
     * Get a CriterionDefinition from a list using its name as the search
     * key.
     *
     * @param criterionDefinitions
     * @param name
     * @return
     */
    public static CriterionDefinition getDefinitionByName(List<CriterionDefinition> criterionDefinitions, String name) {
        // Matches names exactly and case-sensitively and returns the first match. A definition
        // with a null name throws NullPointerException.
        for (CriterionDefinition d : criterionDefinitions) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        throw new IllegalArgumentException(name + " is not among the available criteria.");
    }

    /**
     * The same lookup over the source's current criteria; an unknown name throws
     * IllegalArgumentException instead of returning null.
     */
    public static <T extends ClcObject> CriterionDefinition getDefinitionByName(DataSource<T> source, String name) {
        for (CriterionDefinition d : source.getAvailableSearchCriteria()) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        throw new IllegalArgumentException(name + " is not among the available criteria.");
    }
}

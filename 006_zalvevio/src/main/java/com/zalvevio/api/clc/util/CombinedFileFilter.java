package com.zalvevio.api.clc.util;

import java.io.File;
import java.util.Arrays;

import javax.swing.filechooser.FileFilter;

/**
 * File filter combining other file filters to a single one.
 */
public class CombinedFileFilter extends FileFilter {

    private String description;
    private FileFilter[] filters;

    /**
     * Instantiates a new combined file filter with the specified description and
     * the given filters.
     *
     * @param description a meaningful description of the filter (e.g.:
     * "Excel, text, Fasta")
     * @param filters the filters to combine
     */
    public CombinedFileFilter(final String description,
            final FileFilter... filters) {
        this.description = description;
        this.filters = filters;
    }

    /**
     * Gets the file filter for the given filters.
     *
     * If only one filter is given that one will be returned, otherwise a new
     * combined filter will be instantiated
     *
     * @param filters the filters to combine into a filter
     * @return the file filter
     */
    public static FileFilter getFileFilter(final FileFilter... filters) {
        // Null or empty input gives null rather than a filter, so callers must handle a missing
        // filter.
        if (filters == null || filters.length == 0) {
            return null;
        } else if (filters.length == 1) {
            // A single filter is returned as is and keeps its own description.
            return filters[0];
        } else {
            return new CombinedFileFilter("Combined filter", filters);
        }
    }

    @Override
    public boolean accept(final File file) {
        // A file passes when any one of the combined filters accepts it. Evaluation stops at the
        // first match.
        return Arrays.stream(filters).anyMatch(f -> f.accept(file));
    }

    @Override
    public String getDescription() {
        return description;
    }
}

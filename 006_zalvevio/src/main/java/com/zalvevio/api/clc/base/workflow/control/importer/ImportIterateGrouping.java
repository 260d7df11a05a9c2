package com.zalvevio.api.clc.base.workflow.control.importer;

import java.util.Collection;
import java.util.List;

/**
 * Represents a collection of files that are grouped into groups.
 *
 * <p>Note: Some files might not belong to a group, see {@link #getUngroupedFiles()} and {@link #getUngroupedReason(FileToImport)}</p>
 */
public interface ImportIterateGrouping<F extends FileToImport> {

    /**
     * Built through the builder, groups appear in the order they were finished.
     */
    public List<? extends ImportIterateGroup<F>> getGroups();

    /**
     * Gets the files that don't belong to any group.
     */
    public Collection<F> getUngroupedFiles();

    /**
     * Gets the reason that the given file isn't in a group.
     */
    public String getUngroupedReason(FileToImport fileToImport) throws IllegalArgumentException;

    /**
     * Starts an empty builder; each call returns a new, independent one.
     */
    public static <F extends FileToImport> ImportIterateGroupingBuilder<F> begin() {
        return new ImportIterateGroupingBuilder<F>();
    }
}

/*
 * Holds the outcome of grouping files: the list of groups and a map from each ungrouped file to
 * the reason it was left out, both taken straight from the constructor.
 */
package com.zalvevio.api.clc.base.workflow.control.importer;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DefaultImportIterateGrouping<F extends FileToImport> implements ImportIterateGrouping<F> {

    private final List<? extends ImportIterateGroup<F>> groups;
    private final Map<F, String> ungroupedFilesToReason;

    public DefaultImportIterateGrouping(List<? extends DefaultImportIterateGroup<F>> groups, Map<F, String> ungroupedFilesToReason) {
        this.groups = groups;
        this.ungroupedFilesToReason = ungroupedFilesToReason;
    }

    @Override
    public List<? extends ImportIterateGroup<F>> getGroups() {
        return groups;
    }

    @Override
    public Collection<F> getUngroupedFiles() {
        // The key set is a live view of the map, so it holds no duplicates and follows later map
        // changes.
        return ungroupedFilesToReason.keySet();
    }

    @Override
    public String getUngroupedReason(FileToImport fileToImport) throws IllegalArgumentException {
        // Checking the key first separates an unknown file from one stored with a null reason.
        if (!ungroupedFilesToReason.containsKey(fileToImport)) {
            throw new IllegalArgumentException("Not an ungrouped file: " + fileToImport);
        }

        return ungroupedFilesToReason.get(fileToImport);
    }
}

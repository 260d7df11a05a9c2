/*
 * Fluent builder for a grouping: beginGroup returns an inner GroupBuilder that collects a name and
 * files, and finishGroup appends the group and hands back the outer builder; ungrouped records
 * files left out, and finish wraps the builder's own list and map without copying them.
 */
package com.zalvevio.api.clc.base.workflow.control.importer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportIterateGroupingBuilder<F extends FileToImport> {

    private final List<DefaultImportIterateGroup<F>> groups;
    private final Map<F, String> ungroupedFilesToReason;

    public ImportIterateGroupingBuilder() {
        groups = new ArrayList<>();
        ungroupedFilesToReason = new HashMap<>();
    }

    public class GroupBuilder {

        private String name;
        private final List<F> files;

        public GroupBuilder() {
            // The default name counts groups already finished, so after two finishGroup calls it
            // is "Group 3"; two group builders begun before either finishes get the same default.
            name = "Group " + (groups.size() + 1);
            files = new ArrayList<>();
        }

        public GroupBuilder name(String name) {
            this.name = name;
            return this;
        }

        public GroupBuilder addFile(F file) {
            files.add(file);
            return this;
        }

        @SafeVarargs
        public final GroupBuilder addFiles(F... files) {
            return addFiles(Arrays.asList(files));
        }

        public GroupBuilder addFiles(Collection<? extends F> files) {
            this.files.addAll(files);
            return this;
        }

        public ImportIterateGroupingBuilder<F> finishGroup() {
            // A group whose finishGroup is never called is dropped.
            groups.add(new DefaultImportIterateGroup<F>(name, files));
            return ImportIterateGroupingBuilder.this;
        }

    }

    public GroupBuilder beginGroup() {
        return new GroupBuilder();
    }

    public ImportIterateGroupingBuilder<F> ungrouped(F file, String reason) {
        // Adding the same file again replaces its earlier reason.
        ungroupedFilesToReason.put(file, reason);
        return this;
    }

    public ImportIterateGrouping<F> finish() {
        return new DefaultImportIterateGrouping<F>(groups, ungroupedFilesToReason);
    }
}

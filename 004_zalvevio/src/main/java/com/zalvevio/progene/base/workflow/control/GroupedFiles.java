/*
 * Pairs one input grouping with the file URLs assigned to it. NestedGroupBuilder.buildGroups
 * creates one of these per group, in sorted order, and passes in the list it holds.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.util.clcurl.ClcFileUrl;

import java.util.List;

/**
 * Prospective files that belong together in a given group
 */
class GroupedFiles {
    private final InputGrouping grouping;
    private final List<ClcFileUrl> files;

    public GroupedFiles(InputGrouping grouping, List<ClcFileUrl> files) {
        this.grouping = grouping;
        this.files = files;
    }

    public InputGrouping getGrouping() {
        return grouping;
    }

    public List<ClcFileUrl> getFiles() {
        return files;
    }
}

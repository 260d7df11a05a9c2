package com.zalvevio.api.clc.workflow.outputname;

import com.zalvevio.api.clc.workflow.util.MetadataOutputNameFormatContributor;

import java.util.Collection;
import java.util.Collections;

public class OutputNameFormatContributorsHolder {
    private Collection<? extends OutputNameFormatContributor> contributors;

    public OutputNameFormatContributorsHolder() {
        // Starts empty rather than null, so isInWorkflow returns false.
        contributors = Collections.emptySet();
    }

    public Collection<? extends OutputNameFormatContributor> getContributors() {
        return contributors;
    }

    public void setContributors(Collection<? extends OutputNameFormatContributor> contributors) {
        // Stored as given. It must not be null, because isInWorkflow iterates it.
        this.contributors = contributors;
    }

    /**
     * Tells whether the algorithm is in the workflow. This can be used, for instance, to decide whether to apply
     * workflow-specific transformations, e.g. parameter or file-path pre-processing.
     * <p>
     * It is considered in a workflow if any of the contributors is a {@link MetadataOutputNameFormatContributor}.
     * </p>
     *
     * @return {@code true} if {@code this} represents an algorithm in a workflow, {@code false} otherwise
     */
    public boolean isInWorkflow() {
        // Returns true on the first metadata contributor; the rest are not checked.
        for (OutputNameFormatContributor contributor : this.contributors) {
            if (contributor instanceof MetadataOutputNameFormatContributor) {
                return true;
            }
        }
        return false;
    }
}

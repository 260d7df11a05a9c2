package com.zalvevio.api.clc.base.workflow.rewrite;

import com.zalvevio.api.base.workflow.Workflow;

import java.util.Collection;
import java.util.Collections;

/**
 * Contributors work on the deep copy passed to rewrite. The second parameter is a context despite
 * its name.
 */
public interface WorkflowRewriteContributor {

    /**
     * @param workflow    a deep copy of the incoming workflow provided for modification by this
     *                    {@link WorkflowRewriteContributor}
     * @param rewriteHandler specific context for the {@link WorkflowRewriteContributor} that provides means for the
     *                    {@link WorkflowRewriteContributor} to express the desired modifications and collect additional
     *                    information needed for later steps, including confirmation steps in case significant changes
     *                    are performed.
     */
    void rewrite( final Workflow workflow,
                  final WorkflowRewriteContext rewriteHandler ) throws WorkflowRewriteException;

    /**
     * @return rules on how this {@link WorkflowRewriteContributor} should be ordered with respect to other
     * {@link WorkflowRewriteContributor}s, which must be fulfilled for registered contributor.
     */
    default Collection<Class<? extends WorkflowRewriteContributor>> getMustBeAfter() {
        // Empty by default, meaning no ordering constraint. Listed classes are treated as rules
        // that must hold among registered contributors.
        return Collections.emptySet();
    }

    /**
     * @return {@link #getMustBeAfter()}
     */
    default Collection<Class<? extends WorkflowRewriteContributor>> getMustBeBefore() {
        return Collections.emptySet();
    }
}

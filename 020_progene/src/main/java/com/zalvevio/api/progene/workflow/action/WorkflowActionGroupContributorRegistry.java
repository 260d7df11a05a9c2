/*
 * Process-wide registry of contributors, kept in registration order with duplicates ignored.
 */
package com.zalvevio.api.progene.workflow.action;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public class WorkflowActionGroupContributorRegistry {
    /**
     * LinkedHashSet keeps registration order and drops a contributor equal to one already present.
     */
    private static final Collection<WorkflowActionGroupContributor> CONTRIBUTORS =
            new LinkedHashSet<WorkflowActionGroupContributor>();
    /**
     * A read-only live view, so callers see later registrations but cannot add or remove through
     * it.
     */
    private static final Collection<WorkflowActionGroupContributor> UNMODIFIABLE = Collections.unmodifiableCollection(CONTRIBUTORS);

    public static void register(WorkflowActionGroupContributor contributor) {
        CONTRIBUTORS.add(contributor);
    }

    public static Collection<WorkflowActionGroupContributor> getContributors() {
        return UNMODIFIABLE;
    }
}

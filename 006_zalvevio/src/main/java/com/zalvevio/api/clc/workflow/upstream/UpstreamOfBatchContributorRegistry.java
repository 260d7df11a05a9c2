/*
 * Keeps one static, process-wide list of contributors that callers register and deregister, and
 * hands readers a read-only view of it.
 */
package com.zalvevio.api.clc.workflow.upstream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class UpstreamOfBatchContributorRegistry {
    /**
     * An ArrayList, so registering the same contributor twice stores it twice, and each deregister
     * call removes only one equal entry.
     */
    private static final Collection<UpstreamOfBatchContributor> CONTRIBUTORS = new ArrayList<>();

    public static void register(final UpstreamOfBatchContributor contributor) {
        CONTRIBUTORS.add(contributor);
    }

    public static void deregister(final UpstreamOfBatchContributor contributor) {
        CONTRIBUTORS.remove(contributor);
    }

    /**
     * Get all currently registered contributors.
     *
     * @return An unmodifiable view of the registered contributors
     */
    public static Collection<UpstreamOfBatchContributor> getContributors() {
        // A live view, not a copy, so later registrations and removals show through it.
        return Collections.unmodifiableCollection(CONTRIBUTORS);
    }
}

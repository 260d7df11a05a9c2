/*
 * Keeps one process-wide set of contributions in registration order. Registering the same
 * contribution twice has no effect, and callers get only a read-only view.
 */
package com.zalvevio.api.genomics.referencedata;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ReferenceDataManagerContributionRegistry {

    private static final Set<ReferenceDataManagerContribution> CONTRIBUTIONS = new LinkedHashSet<>();

    public static void register(final ReferenceDataManagerContribution contribution) {
        CONTRIBUTIONS.add(contribution);
    }

    public static void unregister(final ReferenceDataManagerContribution contribution) {
        CONTRIBUTIONS.remove(contribution);
    }

    public static Collection<ReferenceDataManagerContribution> getContributions() {
        // The view reflects later register and unregister calls rather than being a snapshot.
        return Collections.unmodifiableSet(CONTRIBUTIONS);
    }

}

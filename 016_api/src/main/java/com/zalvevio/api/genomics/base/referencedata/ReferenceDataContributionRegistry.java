/*
 * Keeps a process-wide, insertion-ordered set of reference data contributions, so registering the
 * same contribution twice keeps one entry. Readers get an unmodifiable view that still shows later
 * registrations.
 */
package com.zalvevio.api.genomics.base.referencedata;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ReferenceDataContributionRegistry
{
    public static final Set<ReferenceDataContribution> CONTRIBUTIONS = new LinkedHashSet<>();
    
    public static void register(ReferenceDataContribution contribution)
    {
        CONTRIBUTIONS.add(contribution);
    }
    public static void unregister(ReferenceDataContribution contribution)
    {
        CONTRIBUTIONS.remove(contribution);
    }
    
    public static Collection<ReferenceDataContribution> getContributions()
    {
        return Collections.unmodifiableCollection(CONTRIBUTIONS);
    }
    
}

package com.zalvevio.api.clc.report.combine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Registrant class for color contributors.
 *
 * <p><b>Note:</b> Contributors are kept in the order in which they
 * were registered.
 */
public class CombinedReportColorContributorRegistry
{

    /**
     * A list, so duplicates are allowed and registration order is kept.
     */
    private static final Collection<CombinedReportColorContributor> CONTRIBUTORS
        = new ArrayList<>();

    /**
     * Registers a new contributor to the registry.
     *
     * @param contributor the contributor to register.
     */
    public static void register( CombinedReportColorContributor contributor )
    {
        CONTRIBUTORS.add( contributor );
    }

    /**
     * Deregisters a contributor from the registry.
     *
     * @param contributor the contributor to deregister.
     */
    public static void deregister( CombinedReportColorContributor contributor )
    {
        // Removes only the first occurrence of an instance registered twice.
        CONTRIBUTORS.remove( contributor );
    }

    /**
     * Returns an unmodifiable view of the current contents of the registry.
     * @return an unmodifiable view of the current contents of the registry.
     */
    public static Collection<? extends CombinedReportColorContributor> getContributors()
    {
        // A live read-only view, so later register or deregister calls show through it.
        return Collections.unmodifiableCollection( CONTRIBUTORS );
    }

}

package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CombinedReportContributorRegistry
{

    /**
     * Keyed by the contributor's class name. A LinkedHashMap keeps registration order for
     * getReportContributorRegistrants.
     */
    private static final Map<String, CombinedReportContributorRegistrant> KEY_TO_REGISTRANT
        = new LinkedHashMap<>();

    /**
     * Registers a new contributor to the registry.
     *
     * @param registrant the contributor to register.
     */
    public static void registerReportContributor(
        CombinedReportContributorRegistrant registrant )
    {
        String key = getKey( registrant );
        // On a key that already exists, put alone would keep the old position. Removing first
        // moves the re-registered entry to the end.
        if ( KEY_TO_REGISTRANT.containsKey( key ) )
        {
            KEY_TO_REGISTRANT.remove( key );
        }
        KEY_TO_REGISTRANT.put( key, registrant );
    }

    /**
     * Deregisters a contributor from the registry.
     *
     * @param registrant the contributor to deregister.
     */
    public static void deregisterReportContributor(
        CombinedReportContributorRegistrant registrant )
    {
        // Deregistering also creates a contributor, because the key is derived from one.
        String key = getKey( registrant );
        KEY_TO_REGISTRANT.remove( key );
    }

    /**
     * Returns an unmodifiable view of the current contents of the registry.
     *
     * @return an unmodifiable view of the current contents of the registry.
     */
    public static Collection<? extends CombinedReportContributorRegistrant> getReportContributorRegistrants()
    {
        return Collections.unmodifiableCollection(
            KEY_TO_REGISTRANT.values() );
    }

    /**
     * Returns the key to use for the registration.
     *
     * @param registrant the registrant to use the name of.
     * @return the key to use for {@code registrant}.
     */
    private static String getKey(
        CombinedReportContributorRegistrant registrant )
    {
        // createContributor is called with empty input just to learn the contributor's class. It
        // must not fail or return null on that input. Two registrants whose contributors share a
        // class replace each other.
        CombinedReportContributorInput dummyInput
            = new DummyCombinedReportContributorInput();
        CombinedReportContributor dummyInstance
            = registrant.createContributor( dummyInput );
        return dummyInstance.getClass()
            .getName();
    }

    private static class DummyCombinedReportContributorInput
        implements
            CombinedReportContributorInput
    {

        public DummyCombinedReportContributorInput()
        {
        }

        @Override
        public Collection<? extends Report> getReports()
        {
            // An empty set and false flags mean no reports and no options.
            return Collections.emptySet();
        }

        @Override
        public boolean isShowPlots()
        {
            return false;
        }

        @Override
        public boolean isAddDetailedOutliersTables()
        {
            return false;
        }

        @Override
        public boolean isSingleSample()
        {
            return false;
        }

    }

}

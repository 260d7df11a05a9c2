/*
 * Declares the entry point to reference data: set groups and known roles (both taking a progress
 * monitor), lookup of one set by name and library version, a forced refresh, available data
 * locations, and registration of plain and grouped event listeners. ReferenceDataFacadeManager
 * supplies the instance.
 */
package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.referencedata.role.KnownRoles;

import java.util.Collection;

public interface ReferenceDataFacade {

    public Collection<ReferenceDataSetGroup> getReferenceDataSetGroups(Activity progressMonitor);

    public ReferenceDataSet getQiagenReferenceDataSet(String name, String libraryVersion);

    public void forceRefresh();

    public Collection<ReferenceDataLocation> getAvailableDataLocations();

    public Collection<ReferenceDataLocation> getAvailableDataLocationsForExecution();

    public KnownRoles getKnownRoles(Activity progressMonitor);

    public void addReferenceDataListener(ReferenceDataListener listener);

    public void removeReferenceDataListener(ReferenceDataListener listener);

    /**
     * Grouped listeners are registered separately from plain listeners through this add and remove
     * pair.
     */
    public void addReferenceDataGroupedEventListener(ReferenceDataGroupedEventListener listener);

    public void removeReferenceDataGroupedEventListener(ReferenceDataGroupedEventListener listener);
}

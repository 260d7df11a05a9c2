package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataAcquireException;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataAcquireOption;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataSetAcquireCallback;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataSetAcquireHandle;

import java.util.Collection;
import java.util.List;

/**
 * A reference data set contains one or more reference elements
 * and knows how to download the reference data elements.
 * <p>
 * Implementations of reference data sets must still provide their
 * own way of navigating reference data sets and getting hold of them,
 * but they may do this using the methods {@code getUniqueIdentifier}
 * and {@code getLibraryVersion}.
 */
public interface ReferenceDataSet extends ReferenceDataEqualityKeyable {
    
    public String getName();

    public String getDescription();

    public Collection<? extends ReferenceDataElement> getElements(Activity progressMonitor);

    public String getUniqueIdentifier();

    /**
     * Availability and acquire options are per location. The download helper creates one action
     * for each option returned for a location.
     */
    public boolean isAvailable(ReferenceDataLocation location);

    public List<? extends ReferenceDataAcquireOption> getAcquireOptions(ReferenceDataLocation location);

    /**
     * This overload takes no element collection. The overload below restricts the acquire to the
     * given elements.
     */
    public ReferenceDataSetAcquireHandle acquireElements(ReferenceDataAcquireOption acquireOption, ReferenceDataSetAcquireCallback callback, Activity progressMonitor) throws ReferenceDataAcquireException;

    /**
     * The busy-window helper passes only the elements still missing at the location. A synchronous
     * failure is thrown, and later outcomes go to the callback.
     */
    public ReferenceDataSetAcquireHandle acquireElements(ReferenceDataAcquireOption acquireOption, Collection<? extends ReferenceDataElement> elements, ReferenceDataSetAcquireCallback callback, Activity progressMonitor) throws ReferenceDataAcquireException;

    @Override
    public SetEqualityKey getEqualityKey();
    
    public String getLibraryVersion();

    /**
     * Key used for equality comparison of two sets, including persistent keys.
     */
    public interface SetEqualityKey extends ReferenceDataEqualityKey {
    }
}

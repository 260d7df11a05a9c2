package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataAcquireException;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataAcquireOption;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataElementAcquireCallback;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataElementAcquireHandle;

import java.util.Collection;
import java.util.List;

/**
 * A reference data element consists of a set of files or directories needed
 * to run one or more tools, given that one or more of these files or directories
 * are available (downloaded) for a particular reference data role and location.
 */
public interface ReferenceDataElement extends ReferenceDataEqualityKeyable {

    public String getRole();

    public Collection<? extends ReferenceDataItem> getItems(Activity progressMonitor);

    public int getItemCount();

    /**
     * Availability and acquire options depend on the location, so an element can be present at one
     * location and missing at another.
     */
    public boolean isAvailable(ReferenceDataLocation location);

    public List<? extends ReferenceDataAcquireOption> getAcquireOptions(ReferenceDataLocation location);

    /**
     * Can fail at the call itself with ReferenceDataAcquireException, in addition to failures
     * reported later through the callback.
     */
    public ReferenceDataElementAcquireHandle acquire(ReferenceDataAcquireOption acquireOption, ReferenceDataElementAcquireCallback callback, Activity progressMonitor) throws ReferenceDataAcquireException;

    @Override
    public ElementEqualityKey getEqualityKey();

    /**
     * Key used for equality comparison of two elements, including persistent keys.
     */
    public interface ElementEqualityKey extends ReferenceDataEqualityKey {
    }
}

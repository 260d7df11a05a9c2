/*
 * Declares a source of reference data set groups. The groups can be listed for an activity and
 * refreshed on demand, and changes are observed through grouped event listeners that are added and
 * removed.
 */
package com.zalvevio.api.genomics.base.referencedata;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.referencedata.ReferenceDataGroupedEventListener;
import com.zalvevio.api.clc.referencedata.ReferenceDataSetGroup;

import java.util.List;

public interface ReferenceDataContribution
{
    public List<? extends ReferenceDataSetGroup> getGroups(Activity activity);
    public void forceRefresh();
    public void addReferenceDataGroupedEventListener(ReferenceDataGroupedEventListener listener);
    public void removeReferenceDataGroupedEventListener(ReferenceDataGroupedEventListener listener);
}

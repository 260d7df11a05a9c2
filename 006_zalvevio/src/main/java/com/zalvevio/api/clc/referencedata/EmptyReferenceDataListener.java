package com.zalvevio.api.clc.referencedata;

/**
 * An implementation of {@link com.zalvevio.api.clc.referencedata.ReferenceDataListener}, which
 * does nothing for all methods, so that subclasses may override the methods of interest.
 */
public class EmptyReferenceDataListener implements ReferenceDataListener {

    /**
     * The same events as the grouped listener, without the event group argument. Every method is
     * empty, so a subclass overrides only what it needs.
     */
    @Override
    public void onReferenceDataSetGroupAdded(ReferenceDataSetGroup parentGroup, ReferenceDataSetGroup newGroup) {
    }

    @Override
    public void onReferenceDataSetAdded(ReferenceDataSetGroup parentGroup, ReferenceDataSet referenceDataSet) {
    }

    @Override
    public void onReferenceDataSetRemoved(ReferenceDataSet referenceDataSet) {
    }
    
    @Override
    public void onReferenceDataSetUpdated(ReferenceDataSet referenceDataSet) {
    }

    @Override
    public void onReferenceDataLocationAvailable(ReferenceDataLocation location) {
    }
    
    @Override
    public void onReferenceDataLocationUnavailable(ReferenceDataLocation location) {
    }
}

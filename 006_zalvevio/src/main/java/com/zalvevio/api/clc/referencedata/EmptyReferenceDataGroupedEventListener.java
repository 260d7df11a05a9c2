/*
 * Gives every ReferenceDataGroupedEventListener callback an empty body, so a subclass overrides
 * only the events it needs. Unlike the plain listener, each event method here also receives the
 * ReferenceDataEventGroup it belongs to.
 */
package com.zalvevio.api.clc.referencedata;

/**
 * An implementation of {@link com.zalvevio.api.clc.referencedata.ReferenceDataGroupedEventListener}, which
 * does nothing for all methods, so that subclasses may override the methods of interest.
 */
public class EmptyReferenceDataGroupedEventListener implements ReferenceDataGroupedEventListener {

    /**
     * Empty here, so a subclass that collects work across a group must override both this method
     * and onEventGroupEnd.
     */
    @Override
    public void onEventGroupStart(ReferenceDataEventGroup eventGroup) {
    }

    @Override
    public void onEventGroupEnd(ReferenceDataEventGroup eventGroup) {
    }

    @Override
    public void onReferenceDataSetGroupAdded(ReferenceDataEventGroup eventGroup, ReferenceDataSetGroup parentGroup, ReferenceDataSetGroup newGroup) {
    }

    @Override
    public void onReferenceDataSetAdded(ReferenceDataEventGroup eventGroup, ReferenceDataSetGroup parentGroup, ReferenceDataSet referenceDataSet) {
    }

    @Override
    public void onReferenceDataSetRemoved(ReferenceDataEventGroup eventGroup, ReferenceDataSet referenceDataSet) {
    }

    @Override
    public void onReferenceDataSetUpdated(ReferenceDataEventGroup eventGroup, ReferenceDataSet referenceDataSet) {
    }

    @Override
    public void onReferenceDataLocationAvailable(ReferenceDataEventGroup eventGroup, ReferenceDataLocation location) {
    }

    @Override
    public void onReferenceDataLocationUnavailable(ReferenceDataEventGroup eventGroup, ReferenceDataLocation location) {
    }
}

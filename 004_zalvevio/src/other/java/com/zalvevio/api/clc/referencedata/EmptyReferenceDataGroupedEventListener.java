/*
 * Implements every ReferenceDataGroupedEventListener callback as a no-op, so a subclass can
 * override only the events it needs. Events the subclass does not override, including the
 * event-group start and end markers, are silently ignored.
 */
package com.zalvevio.api.clc.referencedata;

public class EmptyReferenceDataGroupedEventListener implements ReferenceDataGroupedEventListener {

	/**
	 * The start and end markers carry the same group value. A subclass that tracks groups should
	 * override both, or the groups it tracks will never open or never close.
	 */
	@Override
	public void onEventGroupStart( ReferenceDataEventGroup eventGroup ) {}

	@Override
	public void onEventGroupEnd( ReferenceDataEventGroup eventGroup ) {}

	@Override
	public void onReferenceDataSetGroupAdded( ReferenceDataEventGroup eventGroup, ReferenceDataSetGroup parentGroup,
			ReferenceDataSetGroup dataSetGroup ) {}

	@Override
	public void onReferenceDataSetAdded( ReferenceDataEventGroup eventGroup, ReferenceDataSetGroup parentGroup,
			ReferenceDataSet dataSet ) {}

	@Override
	public void onReferenceDataSetRemoved( ReferenceDataEventGroup eventGroup, ReferenceDataSet dataSet ) {}

	@Override
	public void onReferenceDataSetUpdated( ReferenceDataEventGroup eventGroup, ReferenceDataSet dataSet ) {}

	@Override
	public void onReferenceDataLocationAvailable( ReferenceDataEventGroup eventGroup, ReferenceDataLocation location ) {}

	@Override
	public void onReferenceDataLocationUnavailable( ReferenceDataEventGroup eventGroup, ReferenceDataLocation location ) {}
}

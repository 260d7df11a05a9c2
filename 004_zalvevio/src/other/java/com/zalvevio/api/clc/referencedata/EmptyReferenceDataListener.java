/*
 * Gives every ReferenceDataListener callback an empty body, so a subclass can override only the
 * notifications it cares about.
 */
package com.zalvevio.api.clc.referencedata;

public class EmptyReferenceDataListener implements ReferenceDataListener {

	@Override
	public void onReferenceDataSetGroupAdded( ReferenceDataSetGroup parentGroup, ReferenceDataSetGroup dataSetGroup ) {}

	@Override
	public void onReferenceDataSetAdded( ReferenceDataSetGroup parentGroup, ReferenceDataSet dataSet ) {}

	@Override
	public void onReferenceDataSetRemoved( ReferenceDataSet dataSet ) {}

	@Override
	public void onReferenceDataSetUpdated( ReferenceDataSet dataSet ) {}

	/**
	 * Location changes are dropped here. A subclass that needs them must override both this method
	 * and the unavailable callback.
	 */
	@Override
	public void onReferenceDataLocationAvailable( ReferenceDataLocation location ) {}

	@Override
	public void onReferenceDataLocationUnavailable( ReferenceDataLocation location ) {}
}

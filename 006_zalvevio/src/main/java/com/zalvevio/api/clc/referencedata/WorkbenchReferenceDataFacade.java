/*
 * Declares two entry points, returning a reference data manager navigator and a custom data set
 * populator.
 */
package com.zalvevio.api.clc.referencedata;

public interface WorkbenchReferenceDataFacade {

	ReferenceDataManagerNavigator beginOpenReferenceDataManager();

	CustomReferenceDataSetPopulator beginCustomDataSet();
}

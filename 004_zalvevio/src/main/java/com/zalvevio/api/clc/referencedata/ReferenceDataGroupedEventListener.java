package com.zalvevio.api.clc.referencedata;

/**
 * <p>Allows listening to changes in what ReferenceDataSet's are available.</p>
 * 
 * <p>Importantly, all refrences passed to the listener methods should be considered valid throughout the methods. E.g. it should
 * be validated that the set, for example refers to the same parent/group outside the group.</p>
 * 
 *  <p>Events are always delivered between a start and an end marker with the same marker value.</p>
 * 
 */

public interface ReferenceDataGroupedEventListener {

	/**
	 * <p>Primarily here to provide location availability change methods access to the full ReferenceDataSetGroup
	 * structure.</p> 
	 * 
	 * @param eventGroup
	 */
	public void onEventGroupStart( ReferenceDataEventGroup eventGroup );
	
	/**
	 * <p>Primarily here to provide location availability change methods access to the full ReferenceDataSetGroup
	 * structure.</p> 
	 * 
	 * @param eventGroup
	 */
	public void onEventGroupEnd( ReferenceDataEventGroup eventGroup );
	
	/**
	 * <p>Notifies that a new {@link ReferenceDataSetGroup} has been added. Received as part of the initial notifications if already available
	 * at time of listener addition, or like any of the other 'added'-methods when a sub-structure is changed as part of a change
	 * further up in the hierarchy.</p>
	 * 
	 * @param eventGroup
	 * @param parentDataSetGroup
	 * @param dataSetGroup
	 */
	public void onReferenceDataSetGroupAdded( ReferenceDataEventGroup eventGroup, ReferenceDataSetGroup parentDataSetGroup,
			ReferenceDataSetGroup dataSetGroup );

	 /**
	  * <p>Notifies that a new {@link ReferenceDataSet} has been added. Received as part of the initial notifications if already available
	  * at time of listener addition, or like any of the other 'added'-methods when a sub-structure is changed as part of a change
	  * further up in the hierarchy.</p>
	  * 
	  * @param eventGroup
	  * @param parentDataSetGroup
	  * @param dataSet
 	  */
	public void onReferenceDataSetAdded( ReferenceDataEventGroup eventGroup, ReferenceDataSetGroup parentDataSetGroup,
			ReferenceDataSet dataSet );

	/**
	 * <p>Notifies that a {@link ReferenceDataSet} has been removed. Received implicitly if a {@link ReferenceDataSetGroup} with sub-groups/datasets
	 * is removed.</p>
	 * 
	 * @param eventGroup
	 * @param dataSet
	 */
	public void onReferenceDataSetRemoved( ReferenceDataEventGroup eventGroup, ReferenceDataSet dataSet );

	/**
	 * <p>Notifies that a {@link ReferenceDataSet} has changed. Such a change typically means that the ReferenceDataSetGroup it is associated
	 * has been changed to reflect the change. However, no notice is sent for the ReferenceDataSetGroup explicitly.</p> 
	 * 
	 * @param eventGroup
	 * @param dataSet notifications that this object has been changed compared to the object previously given in a added notification, ie. for all intents and purposes the same object although still *NOT* the same instance
	 */
	public void onReferenceDataSetUpdated( ReferenceDataEventGroup eventGroup, ReferenceDataSet dataSet );

	/**
	 * <p>Notifies that a {@link ReferenceDataLocation} has become available. Consider requesting
	 * {@link ReferenceDataFacade#getReferenceDataSetGroups(com.zalvevio.api.base.process.Activity)} again to see any changes to
	 * included ReferenceDataSetGroups and/or ReferenceDataSets that may have become available as a result.</p>
	 *
	 * @param eventGroup
	 * @param location the location that has become available
	 */
	public void onReferenceDataLocationAvailable( ReferenceDataEventGroup eventGroup, ReferenceDataLocation location );

	/**
	 * <p>Notifies that a {@link ReferenceDataLocation} has become unavailable. Consider requesting
	 * {@link ReferenceDataFacade#getReferenceDataSetGroups(com.zalvevio.api.base.process.Activity)} again to see any changes to
	 * included ReferenceDataSetGroups and/or ReferenceDataSets that may result.</p>
	 *
	 * @param eventGroup
	 * @param location the location that has become unavailable
	 */
	public void onReferenceDataLocationUnavailable( ReferenceDataEventGroup eventGroup, ReferenceDataLocation location );
}

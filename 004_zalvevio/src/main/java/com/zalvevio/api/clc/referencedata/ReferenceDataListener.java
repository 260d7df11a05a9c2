package com.zalvevio.api.clc.referencedata;

/**
 * <p>Allows listening to changes in what ReferenceDataSet's are available.</p>
 * 
 * <p>Importantly, all refrences passed to the listener methods should be considered valid throughout the methods. E.g. it should
 * be validated that the set, for example refers to the same parent/group outside the group.</p>
 * 
 */

public interface ReferenceDataListener {

	/**
	 * <p>Notifies that a new {@link ReferenceDataSetGroup} has been added. Received as part of the initial notifications if already available
	 * at time of listener addition, or like any of the other 'added'-methods when a sub-structure is changed as part of a change
	 * further up in the hierarchy.</p>
	 * 
	 * <p>Note that access to any {@link ReferenceDataLocation}s for the set is obtained through separate notifications,
	 * notably only provided when such become available.</p> 
	 * 
	 * @param parentDataSetGroup
	 * @param dataSetGroup
	 */
	public void onReferenceDataSetGroupAdded( ReferenceDataSetGroup parentDataSetGroup, ReferenceDataSetGroup dataSetGroup );

	 /**
	  * <p>Notifies that a new {@link ReferenceDataSet} has been added. Received as part of the initial notifications if already available
	  * at time of listener addition, or like any of the other 'added'-methods when a sub-structure is changed as part of a change
	  * further up in the hierarchy.</p>
	  * 
	  * <p>Note that access to any {@link ReferenceDataLocation}s for the set is obtained through separate notifications,
	  * notably only provided when such become available.</p> 
	  * 
	  * @param parentDataSetGroup
	  * @param dataSet
 	  */
	public void onReferenceDataSetAdded( ReferenceDataSetGroup parentDataSetGroup, ReferenceDataSet dataSet );

	/**
	 * <p>Notifies that a {@link ReferenceDataSet} has been removed. Received implicitly if a {@link ReferenceDataSetGroup} with sub-groups/datasets
	 * is removed.</p> 
	 * 
	 * @param dataSet
	 */
	public void onReferenceDataSetRemoved( ReferenceDataSet dataSet );

	/**
	 * <p>Notifies that a {@link ReferenceDataSet} has changed. Such a change typically means that the ReferenceDataSetGroup it is associated
	 * has been changed to reflect the change. However, no notice is sent for the ReferenceDataSetGroup explicitly.</p> 
	 * 
	 * @param dataSet notifications that this object has been changed compared to the object previously given in a added notification, ie. for all intents and purposes the same object although still *NOT* the same instance
	 */
	public void onReferenceDataSetUpdated( ReferenceDataSet dataSet );

	/**
	 * <p>Notifies that a {@link ReferenceDataLocation} has become available, eg. the first time access
	 * to the remote data services make such reference data available for the logged in user.</p>
	 * 
	 * <p>Note that it will not be possible to access any data in the location through assumptions about
	 * what reference data location is/are available. Instead, access is provided using the 
	 * {@link #onReferenceDataSetGroupAdded(ReferenceDataSetGroup, ReferenceDataSetGroup)} and
	 * {@link #onReferenceDataSetAdded(ReferenceDataSetGroup, ReferenceDataSet)} methods with their
	 * respective contexts, and provide the actual access/ReferenceDataSet API to access the data.
	 * Client code must then make use of the {@link ReferenceDataSet#isAvailable(ReferenceDataLocation)}
	 * method to check, and of other APIs to acuire the data, if it is not already available in a
	 * given location.</p>
	 * 
	 * <p>Important to note is that access to the data must not be attempted based on notifications
	 * to the effect that a particular location is available or not. Subsequent actual access to the
	 * actual data is needed to determine exact availability.</p>
	 *
	 * @param location the location that has become available
	 */
	public void onReferenceDataLocationAvailable( ReferenceDataLocation location );

	/**
	 * <p>Notifies that a {@link ReferenceDataLocation} has become unavailable.</p>
	 * 
	 * <p>Important to note is that it will not be possible to access any data in
	 * the location through assumptions about what reference data location is/are
	 * available. Instead, access is provided using the 
	 * {@link #onReferenceDataSetGroupAdded(ReferenceDataSetGroup, ReferenceDataSetGroup)} and
	 * {@link #onReferenceDataSetAdded(ReferenceDataSetGroup, ReferenceDataSet)} methods with their
	 * respective contexts, and provide the actual access/ReferenceDataSet API to access the data.
	 * Client code must then make use of the {@link ReferenceDataSet#isAvailable(ReferenceDataLocation)}
	 * method to check, and of other APIs to acuire the data, if it is not already available in a
	 * given location.</p>
	 *
	 * @param location the location that has become unavailable
	 */
	public void onReferenceDataLocationUnavailable( ReferenceDataLocation location );
}

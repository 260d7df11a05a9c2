package com.zalvevio.api.clc.referencedata;

/**
 * <p>Provides information about a particular data item, available in one or several locations.
 * What the data item represents exactly will depend on the publish implementation.</p>
 * 
 * <p>Typically a ReferenceDataSet will have several ReferenceDataElement's which again will be
 * associated with individual ReferenceDataItem's. To work with individual ReferenceDataItem's,
 * typically a ReferenceDataElement will be of interest, which if necessary can be obtained from an
 * individual ReferenceDataItems and then used.</p>
 * 
 * <p>An example below shows the API used to check availability of individual ReferenceDataItem.
 * The method {@link ReferenceDataElement#isAvailable(ReferenceDataLocation)} performs the same
 * check for an entire ReferenceDataElement: </p>
 * 
 * <blockquote><code>
 * Collection&lt;ReferenceDataSetGroup&gt; dataSetGroups = referenceDataFacade.getReferenceDataSetGroups( activity );<br>
 * for (ReferenceDataSetGroup dataSetGroup: dataSetGroups) {<br>
 *  	for (ReferenceDataSet dataSet: dataSetGroup.getDataSets()) {<br>
 *  	 	boolean available = false;<br>
 *  	 	for (ReferenceDataElement element: dataSet.getElements(activity)) {<br>
 *  	 		for (ReferenceDataItem item: element.getItems(activity)) {<br>
 *  	 			if (item.isAvailable(ReferenceDataLocation.LOCAL)) {<br>
 *  	 				// Do something depending on current available<br>
 *		  	 	}<br>
 *  	 		}<br> 
 *  	 	}<br>
 *  	}<br>
 * }<br>
 * </code></blockquote>
 *
 */

public interface ReferenceDataItem extends ReferenceDataEqualityKeyable {

	/**
	 * Marker type for item keys. Equal keys mean the same underlying publish item, regardless of
	 * which element, data set, folder or group the item was reached through.
	 * onReferenceDataSetUpdated delivers a set that is logically the same but is a different
	 * instance, and elements and items are re-created through getItems(activity). Code that stores
	 * URLs per item, as getUrl asks, should match items by this key rather than by reference.
	 * Implementations must provide equals and hashCode that agree with each other.
	 */
	public static interface ItemEqualityKey extends ReferenceDataEqualityKey {
	}

	/**
	 * Narrows the inherited return type to ItemEqualityKey so callers need no cast. The key says
	 * nothing about availability. isAvailable and getUrl still depend on the location passed in,
	 * so two items with equal keys can still differ in what those calls return.
	 */
	@Override
	public ItemEqualityKey getEqualityKey();

	/**
	 * <p>Returns the name of the platform specific publish item that this ReferenceDataItem
	 * represents.</p>
	 */
	public String getName();
	
	/**
	 * <p>Check availability of the data item in the given location.</p>
	 * 
	 * <p>In {@link ReferenceDataLocation#LOCAL} the return value will indicate
	 * whether the local installation has the data available.
	 * It is not possible or relevant to track individual computers. So even if
	 * this method returns true the data may still not be available on the computer
	 * where some activity is being executed. </p>

	 * <p>For acquiring data, preferably consider the corresponding ReferenceDataElement
	 * for which all items are collected as an entity and for which updated information about
	 * availability will be made available.</p>
	 *
	 * @param location the location to determine availability for, not null
	 * @return true if data is available, false otherwise
	 */
	public boolean isAvailable( ReferenceDataLocation location );

	/**
	 * <p>Returns a URL reference to the data represented by this item for the given location.</p>
	 * 
	 * <p>In location {@link ReferenceDataLocation#LOCAL} the corresponding {@code file:}
	 * URL will be returned if available, provided that the item is actually available.</p>
	 * 
	 * <p>For {@link ReferenceDataLocation}'s available at the server in any way, a {@code http:}
	 * URL will be returned instead. In this case data is not necessarily guaranteed to
	 * be available yet and clients are responsible for using the
	 * corresponding URL's at the appropriate point in time.</p>
	 * 
	 * <p>Finally, for {@link ReferenceDataLocation#CLOUD_FROM_SERVER} locations,
	 * indicated as URLs will actually go through 'non-standard' provider URLs.
	 * Implementers should thus not explicitly make assumptions about this,
	 * but let external client code handle the URL as is through
	 * the appropriate mechanism for calling provider URLs.</p>
	 * 
	 * <p>External client don't have to care what URL type each item has, it absolutely
	 * needs to keep the item associated with the URL for each item and pass them back
	 * later on, e.g. to a HTTP/workflow parser for reading files.</p>
	 *
	 * @param location the location to request a URL in
	 * @return the URL for the given location, possibly null
	 */
	public String getUrl( ReferenceDataLocation location );
}

package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataAcquireException;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataAcquireOption;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataElementAcquireCallback;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataElementAcquireHandle;

import java.util.Collection;
import java.util.List;

/**
 * <p>A ReferenceDataElement represents a particular element, e.g. a genome sequence element within
 * a RefereneDataSet/PublishInstance on the server. To get data items for the element use the 
 * {@link ReferenceDataElement#getItems} method.</p>
 * 
 * <p>This is the lowest level in the reference data class hierarchy exposed when the reference data is
 * tracked at the level of individual on server publish items. Typically it is only a single ReferenceDataItem
 * associated with an element but an implementation may introduce arbitrary elements, in particular data items like indexes
 * to be associated with a principal file which is why element potentially are associated with several
 * ReferenceDataItem's</p>
 * 
 */

public interface ReferenceDataElement extends ReferenceDataEqualityKeyable {

	/**
	 * Marker type that keeps element keys apart from item, set and group keys in signatures. Two
	 * keys must be equal exactly when they stand for the same server element, whichever data set,
	 * folder or group the element was reached through. Implementations therefore need matching
	 * equals and hashCode before keys go into a hash set or map.
	 */
	public static interface ElementEqualityKey extends ReferenceDataEqualityKey {
	}

	/**
	 * Narrows the inherited return type so callers get an ElementEqualityKey without a cast.
	 * Repeated calls to getElements or repeated facade queries may return different instances for
	 * the same element. Compare or group elements through this key rather than with == or the
	 * element's own equals.
	 */
	@Override
	public ElementEqualityKey getEqualityKey();

	/**
	 * <p>Returns a role name, similar to roles used for signature inheritance, that will define
	 * usage of this reference data element. If no role is available then null will be returned.</p>
	 */
	String getRole();

	/**
	 * <p>All the associated data items for this data set element. In most cases just a single item but
	 * could be several items, a principal data item and then several items for data that can be 
	 * attached to the data item.</p>
	 */
	Collection<? extends ReferenceDataItem> getItems( Activity activity );

	/**
	 * <p>Returns a boolean indicating current availability in the given
	 * location. Note that data sets may be unavailable regardless of
	 * location.</p>
	 * 
	 * <p>In {@link ReferenceDataLocation#LOCAL} the return value will indicate
	 * whether the local installation or the local user workspace has the data available.
	 * It is not possible or relevant to track individual computers. So even if
	 * this method returns true the data may still not be available on the computer
	 * where some activity is being executed. </p>
	 */
	boolean isAvailable( ReferenceDataLocation location );


	/**
	 * <p>Returns a list of acquire options for the reference data set which
	 * apply for acquiring the data in the given location. If it is not possible
	 * to acquire the data in the given location an empty list should be
	 * returned. The returned list may include default settings for the particular
	 * acquire option, e.g. the URL to download data from or same folder to save data
	 * in.</p>
	 * 
	 * <p>The particularities of interpreting the location
	 * are covered in {@link #isAvailable(ReferenceDataLocation)}</p>
	 *
	 * @param location the location for which acquire options should be returned, never null
	 * @return a list of acquire options, never null
	 * @see #acquire(ReferenceDataAcquireOption, ReferenceDataElementAcquireCallback, Activity)
	 */
	List<? extends ReferenceDataAcquireOption> getAcquireOptions( ReferenceDataLocation location );

	/**
	 * <p>Initiates an acquiring of the element in a background thread.</p>
	 * 
	 * <p>For messages about the progress of the operation consider making a subclass of
	 * {@link ReferenceDataElementAcquireCallback} and implementing the callback methods.</p>
	 *
	 * @param option the option to use for acquiring the element
	 * @param callback the callback to invoke while acquiring the element.
	 * @param activity the activity to which any corresponding messages will be reported, not null
	 * @return a handle that can be used to monitor progress, clear messages, etc.
	 * @throws ReferenceDataAcquireException if some problem occurs while initiating the acquire
	 */
	ReferenceDataElementAcquireHandle acquire( ReferenceDataAcquireOption option, ReferenceDataElementAcquireCallback callback, Activity activity ) 
			throws ReferenceDataAcquireException;
}

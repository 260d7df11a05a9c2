package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataAcquireException;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataAcquireOption;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataSetAcquireCallback;
import com.zalvevio.api.clc.referencedata.acquire.ReferenceDataSetAcquireHandle;

import java.util.Collection;
import java.util.List;

/**
 * <p>An entity representing data that can be used to specify references to data like
 * the genome sequence for common organisms, dbSNPs, etc.</p>
 * 
 * <p>A reference data set can be (requested to be) available or not, in various locations. This
 * can be queried for a given location using {@link #isAvailable(ReferenceDataLocation)}. If the
 * data set is not currently available in the given location it may be acquired using the
 * method {@link #acquireElements(ReferenceDataAcquireOption, ReferenceDataSetAcquireCallback, Activity)} for a given
 * acquire option and location.</p>
 * 
 */

public interface ReferenceDataSet extends ReferenceDataEqualityKeyable {

	/**
	 * Marker type for data set keys. Equal keys mean the same underlying data set, whichever group
	 * or folder returned it. A data set can appear under several groups, because a facade may
	 * group by type as well as by hierarchy. After onReferenceDataSetUpdated the new instance is
	 * not the one from the added notification, so stored sets must be matched by key.
	 * getUniqueIdentifier serves a different purpose: it is a string for workflow attributes or
	 * for counting distinct genomes. By its own contract it need not be unique per location.
	 */
	public static interface SetEqualityKey extends ReferenceDataEqualityKey {
	}

	/**
	 * Narrows the inherited return type so callers get a SetEqualityKey without a cast. The key
	 * identifies the set only. Availability, acquire options and elements must still be queried
	 * per location on the current instance. isAvailable and getAcquireOptions are independent: the
	 * options list may be empty while the set is available, and it is never null. Both
	 * acquireElements overloads return right after starting the work. Progress arrives later
	 * through the callback and the returned handle.
	 */
	@Override
	public SetEqualityKey getEqualityKey();

	/**
	 * Typically the server Publish caption (formerly also name) property, or an edge case potentially the workbench
	 * ReferenceLibrary (or ReferenceSequence/RefAnnotationTrack) name if needed in a local
	 * workbench context.
	 */
	public String getName();

	/**
	 * The server Publish description property.
	 */
	public String getDescription();

	/**
	 * Returns data set elements with possibly multiple items, with names matching that of the
	 * server PublishItems.
	 */
	public Collection<? extends ReferenceDataElement> getElements( Activity activity );

	/**
	 * <p>A unique identifier for use where the data set needs to be identified, e.g. for
	 * use as attribute values in workflows or for counting genomes using
	 * distinct data sets.</p>
	 * 
	 * <p>Usually this should be some key form the underlying server object handler.</p>
	 * 
	 * <p>Note: The identifier is <b>not</b> necessarily unique for any particular location
	 * that the data set is returned for via the corresponding ReferenceDataSetGroup
	 * instance.</p>
	 */
	public String getUniqueIdentifier();

	/**
	 * Returns a boolean indicating current availability in the given
	 * location. Note that data sets may be unavailable regardless of
	 * location, so there is no correspondence between this and
	 * {@link #getAcquireOptions(ReferenceDataLocation)} which
	 * might be empty even if this method returns true for the
	 * location.
	 *
	 * @param location the location to check availability in, never null
	 */
	public boolean isAvailable( ReferenceDataLocation location );
	
	/**
	 * <p>Returns a list of acquire options for the reference data set which
	 * apply for acquiring the corresponding data in the given location. If it is not possible
	 * to acquire the data in the given location an empty list should be
	 * returned. The returned list may include default settings for the particular
	 * acquire option, e.g. the URL to download data from or same folder to save data
	 * in.</p>
	 *
	 * @param location the location for which acquire options should be returned, never null
	 * @return a list of acquire options, never null
	 * @see #acquireElements(ReferenceDataAcquireOption, ReferenceDataSetAcquireCallback, Activity)
	 */
	public List<? extends ReferenceDataAcquireOption> getAcquireOptions( ReferenceDataLocation location );

	/**
	 * <p>Initiates an acquisition of data for the data set in a background thread, using the provided option.</p>
	 * 
	 * <p>For messages about the progress of the operation consider making a subclass of
	 * {@link ReferenceDataSetAcquireCallback} and implementing the callback methods.</p>
	 *
	 * @param option the option to use for acquiring the data set
	 * @param callback the callback to invoke while acquiring the data set, never null
	 * @param activity the activity to which any corresponding messages will be reported, not null
	 * @return a handle that can be used to monitor progress, clear messages, etc.
	 * @throws ReferenceDataAcquireException if some problem occurs while initiating the acquire
	 */
	public ReferenceDataSetAcquireHandle acquireElements( ReferenceDataAcquireOption option, ReferenceDataSetAcquireCallback callback, Activity activity )
			throws ReferenceDataAcquireException;
	
	/**
	 * <p>Initiates an acquisition of data for the data set in a background thread, using the provided option.</p>
	 * 
	 * <p>For messages about the progress of the operation consider making a subclass of
	 * {@link ReferenceDataSetAcquireCallback} and implementing the callback methods.</p>
	 *
	 * @param option the option to use for acquiring the data set
	 * @param elements the elements fo the reference data set to acquire
	 * @param callback the callback to invoke while acquiring the data set, never null
	 * @param activity the activity to which any corresponding messages will be reported, not null
	 * @return a handle that can be used to monitor progress, clear messages, etc.
	 * @throws ReferenceDataAcquireException if some problem occurs while initiating the acquire
	 */
	public ReferenceDataSetAcquireHandle acquireElements( ReferenceDataAcquireOption option,
			Collection<? extends ReferenceDataElement> elements, ReferenceDataSetAcquireCallback callback, Activity activity )
					throws ReferenceDataAcquireException;

}

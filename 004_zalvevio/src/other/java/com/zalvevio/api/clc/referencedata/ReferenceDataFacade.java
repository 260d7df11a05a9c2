package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.referencedata.role.KnownRoles;

import java.util.Collection;

/**
 * <p>Actual implementation provided by the corresponding facade in the workbench
 * application.</p>
 * 
 */

public interface ReferenceDataFacade {

	/**
	 * Each call may build new group, set, element and item instances. Use their equality keys to
	 * match them against earlier results.
	 */
	public Collection<ReferenceDataSetGroup> getReferenceDataSetGroups( Activity activity );
	
	void forceRefresh();

	/**
	 * <p>Returns all reference data locations that are currently available
	 * for the currently logged in user. If only 
	 * {@link ReferenceDataLocation#LOCAL} is available this means we're
	 * currently not logged in or logged in as anonymous, either in the workbench, or
	 * on the associated server</p>
	 * 
	 * <p>To query for availability for one particular location first obtain the
	 * corresponding ReferenceDataSet, and then use {@link ReferenceDataSet#isAvailable(ReferenceDataLocation)}.</p>
	 */
	Collection<ReferenceDataLocation> getAvailableDataLocations();

	Collection<ReferenceDataLocation> getAvailableDataLocationsForExecution();

	KnownRoles getKnownRoles( Activity activity );
	
	/**
	 * Per ReferenceDataListener, a new listener also receives added notifications for groups and
	 * sets that already exist.
	 */
	public void addReferenceDataListener( ReferenceDataListener listener );
	
	public void removeReferenceDataListener( ReferenceDataListener listener );
	
	/**
	 * Events reach this listener only between onEventGroupStart and onEventGroupEnd with the same
	 * marker.
	 */
	void addReferenceDataGroupedEventListener( ReferenceDataGroupedEventListener listener );
	
	void removeReferenceDataGroupedEventListener( ReferenceDataGroupedEventListener listener );
}

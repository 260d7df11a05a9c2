/*
 * Destination that supplies a persistence container and is told the id and path of each object
 * inserted into it.
 */
package com.zalvevio.api.clc.base.algo.destination;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;

public interface PersistenceDestination {

	public PersistenceContainer getContainer() throws DestinationAccessorException;

	public void onInsertedObject(String objectId, String objectPath);

}

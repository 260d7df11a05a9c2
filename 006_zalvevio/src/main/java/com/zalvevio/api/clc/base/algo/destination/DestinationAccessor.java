/*
 * Lets an algo check whether an output channel's destination is available and fetch it by channel
 * class key.
 */
package com.zalvevio.api.clc.base.algo.destination;

public interface DestinationAccessor {

	public boolean isChannelDestinationAvailable(String outputChannelClassKey);

	public PersistenceDestination getChannelDestination(String outputChannelClassKey) throws DestinationAccessorException;

}

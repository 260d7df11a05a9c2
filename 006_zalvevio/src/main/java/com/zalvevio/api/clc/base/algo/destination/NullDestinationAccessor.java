/*
 * Destination accessor with no channels: it reports every channel as unavailable and throws
 * whenever one is requested.
 */
package com.zalvevio.api.clc.base.algo.destination;

public class NullDestinationAccessor implements DestinationAccessor {

	/**
	 * A single shared instance is enough because the class holds no state.
	 */
	public static final DestinationAccessor NULL_INSTANCE = new NullDestinationAccessor();

	@Override
	public boolean isChannelDestinationAvailable(String outputChannelClassKey) {
		return false;
	}

	@Override
	public PersistenceDestination getChannelDestination(String outputChannelClassKey) throws DestinationAccessorException {
		// Throws a checked exception instead of returning null, so callers that skip the
		// availability check still get an error.
		throw new DestinationAccessorException("Output channel " + outputChannelClassKey + " is not available");
	}

}

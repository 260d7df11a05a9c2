/*
 * Implemented by algos that are handed a source of destination accessors.
 */
package com.zalvevio.api.clc.base.algo.destination;

public interface DestinationAwareAlgo {

	public void setDestinationAccessorSource(DestinationAccessorSource destinationAccessorSource);

}

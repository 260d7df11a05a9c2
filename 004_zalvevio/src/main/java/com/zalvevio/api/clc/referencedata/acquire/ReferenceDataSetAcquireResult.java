package com.zalvevio.api.clc.referencedata.acquire;

import com.zalvevio.api.clc.referencedata.ReferenceDataElement;

import java.util.Collection;

/**
 * Outcome of acquiring a data set, splitting its elements into already present, acquired,
 * cancelled and failed. Only elements from the failed collection have a failure message; asking
 * for any other element throws IllegalArgumentException.
 */
public interface ReferenceDataSetAcquireResult {
	/**
	 * <p>
	 * Returns a collection of the data elements which were already present
	 * locally when the acquire process started.
	 * </p>
	 * 
	 * @return The requested collection.
	 */
	Collection<? extends ReferenceDataElement> getAlreadyPresent();

	/**
	 * <p>
	 * Returns a collection of the data elements which were successfully
	 * acquired. 
	 * </p>
	 * 
	 * @return The requested collection.
	 */
	Collection<? extends ReferenceDataElement> getAcquired();

	/**
	 * <p>
	 * Returns a collection of the data elements which were cancelled
	 * while being acquired.
	 * </p>
	 * 
	 * @return The requested collection.
	 */
	Collection<? extends ReferenceDataElement> getCancelled();

	/**
	 * <p>
	 * Returns a collection of the data elements which failed to be acquired.
	 * The failure message can be retrieved with
	 * {@link #getFailureMessageFor(ReferenceDataElement)}.
	 * </p>
	 * 
	 * @return The requested collection.
	 */
	Collection<? extends ReferenceDataElement> getFailed();

	/**
	 * <p>
	 * Returns a user-friendly message for an element that failed to be acquired.
	 * </p>
	 * 
	 * @param element The element that was not acquired.
	 * 
	 * @return The message.
	 * @throws IllegalArgumentException If the supplied data element is not
	 *         part of this result.
	 */
	String getFailureMessageFor(ReferenceDataElement element)
			throws IllegalArgumentException;
}

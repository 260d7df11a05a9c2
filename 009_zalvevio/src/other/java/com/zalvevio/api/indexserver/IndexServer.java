package com.zalvevio.api.indexserver;

import com.zalvevio.api.clc.persistence.fulltextsearch.IdScore;
import com.zalvevio.api.clc.persistence.fulltextsearch.IndexException;
import com.zalvevio.api.clc.persistence.fulltextsearch.QueryException;

import java.util.Collection;

import javax.jws.WebService;

/**
 * This interface is used for providing transport of 
 * identification objects in full-text-searches.
 */
@WebService
public interface IndexServer {

	public abstract void waitInQueue(final String indexModelId);

	/**
	 * Search for objects in an index
	 * 
	 * @param indexModelId the identification string of the IndexModel to search in.
	 * @param luceneQuery a serialized Query to use in the search
	 * @param start  sets the result set offset
	 * @param maxResult sets the maximum amount of result in the result set. 
	 * Is used in couple with start to dig through hits.
	 * @return a number of search hits
	 * @throws IndexException if the index cannot be read
	 * @throws QueryException if the query cannot be used
	 */
	public abstract IdScore[] search(String indexModelId, byte[] luceneQuery, int start, int maxResult) throws IndexException, QueryException;

	/**
	 * Add a search object attached to an IndexModel
	 * 
	 * @param indexModelId the identification string of the IndexModel
	 * @param serializedDocument a serialized Document
	 */
	public abstract void add(String indexModelId, byte[] serializedDocument);

	/**
	 * Update a search object attached to an IndexModel
	 * 
	 * @param indexModelId the identification string of the IndexModel
	 * @param serializedDocument a serialized Document
	 */
	public abstract void update(String indexModelId, byte[] serializedDocument);

	/**
	 * Delete a search object attached to an IndexModel
	 * 
	 * @param indexModelId the identification string of the IndexModel to delete from.
	 * @param objectId The id of the object to delete
	 */
	public abstract void delete(String indexModelId, String objectId);

	/**
	 * Return the current size of the index
	 * 
	 * @param indexModelId the identification string of the IndexModel
	 * @return the size of the index
	 */
	public abstract int sizeOfIndex(final String indexModelId);

	/**
	 * clear the index
	 * 
	 * @param indexModelId identification string of the IndexModel to clear
	 */
	public abstract void clearIndex(final String indexModelId);
	
	/**
	 * deletes the index
	 * 
	 * @param indexModelId identification string of the IndexModel to delete
	 */
	public abstract void deleteIndex(final String indexModelId);
	
	/**
	 * Returns all ids of indexed IndexModels
	 * 
	 * @return a collection of indexed IndexModel ids
	 */
	public abstract Collection<String> getIndexedModelIds();

	/**
	 * Returns the date of the last modification of one of the
	 * writers in the index server. 
	 * @param indexModelId the unique id for the index
	 * @return a string representation of the date
	 */
	public String getLastModification(final String indexModelId);

}

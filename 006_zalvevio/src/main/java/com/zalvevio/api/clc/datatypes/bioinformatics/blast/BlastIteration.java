package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.algorithm.blast.BlastIterationIF;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastIterationValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds data about a specific iteration in an Blast search.
 */
public class BlastIteration implements Replaceable, SizeEstimateable,
		BlastIterationIF {

	/**
	 * Flat estimate for the fixed part of the object, added to the sizes of the variable parts.
	 */
	private static final int BASE_SIZE = 200;
	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Iteration number.
	 */
	protected int iterNum;

	/**
	 * Query ID.
	 */
	protected String queryID;

	/**
	 * Query definition.
	 */
	protected String queryDef;

	/**
	 * Length of query sequence.
	 */
	protected int queryLen;

	/** A list of BlastHits. */
	protected List<BlastHit> hits = new ArrayList<BlastHit>();

	/**
	 * Statistics from the query.
	 */
	protected BlastStatistics stat;

	/**
	 * Message of this iteration.
	 */
	protected String message;

	/**
	 * Returns hit.
	 * 
	 * @param index index of the BlastHit
	 * @return hit
	 */
	@Override
	public BlastHit getHit(int index) {

		return hits.get(index);
	}

	/**
	 * Returns the hits of this iteration.
	 * @return the hits
	 */
	@Override
	public BlastHit[] getHits() {
		// Returns a new array each call. Changing it does not change the iteration.
		return hits.toArray(new BlastHit[0]);
	}

	/**
	 * Appends without any duplicate check.
	 */
	public void addHit(final BlastHit hit) {
		hits.add(hit);
	}

	/**
	 * Returns iteration number.
	 * 
	 * @return iteration number
	 */
	public int getIterNum() {

		return iterNum;
	}

	/**
	 * Sets iteration number.
	 * 
	 * @param iterNum the iteration number
	 */
	public void setIterNum(final int iterNum) {

		this.iterNum = iterNum;
	}

	/**
	 * Returns message.
	 * 
	 * @return message
	 */
	public String getMessage() {

		return message;
	}

	/**
	 * Sets message.
	 * 
	 * @param message the message for this BlastIteration
	 */
	public void setMessage(final String message) {

		this.message = message;
	}

	/**
	 * Returns query definition.
	 * 
	 * @return query definition
	 */
	public String getQueryDef() {

		return queryDef;
	}

	/**
	 * Sets query definition.
	 * 
	 * @param queryDef the query definition
	 */
	public void setQueryDef(final String queryDef) {

		this.queryDef = queryDef;
	}

	/**
	 * Returns query identifier.
	 * 
	 * @return query identifier
	 */
	public String getQueryID() {

		return queryID;
	}

	/**
	 * Sets query identifier.
	 * 
	 * @param queryID the query id
	 */
	public void setQueryID(final String queryID) {

		this.queryID = queryID;
	}

	/**
	 * Returns query length.
	 * 
	 * @return query length
	 */
	public int getQueryLen() {

		return queryLen;
	}

	/**
	 * Sets query length.
	 * 
	 * @param queryLen the query length
	 */
	public void setQueryLen(final int queryLen) {

		this.queryLen = queryLen;
	}

	/**
	 * Returns statistics.
	 * 
	 * @return statistics
	 */
	@Override
	public BlastStatistics getStat() {

		return stat;
	}

	/**
	 * Sets statistics.
	 * 
	 * @param stat the statistics for this BlastIteration
	 */
	public void setStat(final BlastStatistics stat) {

		this.stat = stat;
	}

	/**
	 * Used to replace this <code>BlastIteration</code> with another
	 * Serializable object when serialized.
	 * 
	 * @return the Serializable object to replace this BlastIteration
	 * 
	 * @throws ObjectStreamException if the object can for some reason not be 
	 *                               replaced.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {

		BlastIterationValue biv = new BlastIterationValue();

		biv.iterNum = iterNum;
		biv.queryID = queryID;
		biv.queryDef = queryDef;
		biv.queryLen = queryLen;
		// The cast requires hits to be an ArrayList, and any other List type throws
		// ClassCastException here. The list is shared with the value, not copied.
		biv.hits = (ArrayList<BlastHit>) hits;
		biv.stat = stat;
		biv.message = message;

		return biv;
	}

	/**
	 * Restore state after deserialization.
	 *
	 * @param value value to be restored
	 * 
	 * @throws java.io.ObjectStreamException 
	 */
	@Override
	public void restoreState(Object value) throws ObjectStreamException {

		BlastIterationValue biv = (BlastIterationValue) value;

		iterNum = biv.iterNum;
		queryID = biv.queryID;
		queryDef = biv.queryDef;
		queryLen = biv.queryLen;
		// Adopts the value's list directly, so the restored iteration and the value share it.
		hits = biv.hits;
		// A stat object that is not a BlastStatistics throws ClassCastException here.
		stat = (BlastStatistics) biv.stat;
		message = biv.message;
	}

	/**
	 * Gets the estimated size in bytes of this BLAST iteration.
	 * @return the estimated size in bytes
	 */
	@Override
	public int getEstimatedSizeInBytes() {
		// stat and queryLen do not add to the estimate.
		return BASE_SIZE // constant part of its size
				+ EstimateSize.of(queryID) // the queryID
				+ EstimateSize.of(queryDef) // the queryDef
				+ EstimateSize.of(message) // the message
				+ EstimateSize.of(hits); // the list of hits
	}
}

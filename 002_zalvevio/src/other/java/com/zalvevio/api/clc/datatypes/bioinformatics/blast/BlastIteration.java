/*
 * Holds one iteration for a single query: its number, the query's ID, definition and length, the
 * hits found, statistics and a message. Hits are added one at a time through addHit and read back
 * by index or as an array copy. writeReplace and restoreState move the fields to and from a
 * BlastIterationValue, passing the hit list by reference rather than copying it.
 * getEstimatedSizeInBytes gives a rough memory figure from a fixed base plus the strings and the
 * hits.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.algorithm.blast.BlastIterationIF;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastIterationValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

public class BlastIteration implements Replaceable, SizeEstimateable, BlastIterationIF {
    /**
     * Fixed part of the size estimate, 200 bytes.
     */
    private static final int BASE_SIZE = 2 * 100;
	private static final long serialVersionUID = 1L;
	

    protected int iterNum;
    protected String queryID;
    protected String queryDef;
    protected int queryLen;
    protected List<BlastHit> hits = new ArrayList<>();
    protected BlastStatistics stat;
    protected String message;

    @Override
    public BlastHit getHit(int i) {
        // The index must lie within the list; otherwise the list throws IndexOutOfBoundsException.
        return this.hits.get(i);
    }

    @Override
    public BlastHit[] getHits() {
        return this.hits.toArray(new BlastHit[0]);
    }

    public void addHit(BlastHit hit) {
        this.hits.add(hit);
    }

    public int getIterNum() {
        return iterNum;
    }

    public void setIterNum(int iterNum) {
        this.iterNum = iterNum;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getQueryDef() {
        return queryDef;
    }

    public void setQueryDef(String queryDef) {
        this.queryDef = queryDef;
    }

    public String getQueryID() {
        return queryID;
    }

    public void setQueryID(String queryID) {
        this.queryID = queryID;
    }

    public int getQueryLen() {
        return queryLen;
    }

    public void setQueryLen(int queryLen) {
        this.queryLen = queryLen;
    }

    @Override
    public BlastStatistics getStat() {
        return stat;
    }

    public void setStat(BlastStatistics stat) {
        this.stat = stat;
    }
    
    public Object writeReplace() throws ObjectStreamException {
    	BlastIterationValue value = new BlastIterationValue();
    	value.iterNum = this.iterNum;
    	value.queryID = this.queryID;
    	value.queryDef = this.queryDef;
    	value.queryLen = this.queryLen;
    	// The cast requires hits to be an ArrayList at runtime. The value then shares this very
    	// list instead of a copy, unlike in BlastHit.
    	value.hits = (ArrayList<BlastHit>) this.hits;
    	value.stat = this.stat;
    	value.message = this.message;
    	return value;
    }
    
    public void restoreState(Object value) throws ObjectStreamException {
    	BlastIterationValue state = (BlastIterationValue) value;
    	this.iterNum = state.iterNum;
    	this.queryID = state.queryID;
    	this.queryDef = state.queryDef;
    	this.queryLen = state.queryLen;
    	this.hits = state.hits;
    	// state.stat is cast back to BlastStatistics, so the value must hold that type or be null.
    	this.stat = (BlastStatistics) state.stat;
    	this.message = state.message;
    }

	@Override
	public int getEstimatedSizeInBytes() {
		// Adds the estimates of the query ID, definition, message and hit list to the 200-byte
		// base.
		return BASE_SIZE
			+ EstimateSize.of(queryID)
			+ EstimateSize.of(queryDef)
			+ EstimateSize.of(message)
			+ EstimateSize.of(hits);
	}
}

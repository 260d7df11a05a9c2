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
 * The results for one query: its hits in the order added, statistics and a message. It is
 * serialized as a BlastIterationValue.
 */
public class BlastIteration implements 
    Replaceable, SizeEstimateable, BlastIterationIF {

    private static final int BASE_SIZE = 200;

    private static final long serialVersionUID = 1L;

    protected int iterNum;
    protected String queryID;
    protected String queryDef;
    protected int queryLen;
    protected List<BlastHit> hits = new ArrayList<>();
    protected BlastStatistics stat;
    protected String message;
    
    /**
     * Get BlastHit with index i
     * @param i index into list of hits (>= 0 && < number of hits)
     */
    
    @Override
    public BlastHit getHit(int i) {
        return hits.get(i);
    }
    
    /**
     * Get all BLast hits
     * @return Array of BlastHit
     */
    @Override
    public BlastHit[] getHits() {
        // Returns a new array on each call, so changing the array does not affect the hit list.
        return hits.toArray(new BlastHit[0]);
    }

    /**
     * Add a Hit to this Iteration
     */
    public void addHit(BlastHit hit) {
        // Appends to whatever list is held. After restoreState, that is the list taken from the
        // restored value.
        hits.add(hit);
    }
    
    /**
     * Getter for property iterNum.
     * @return Value of property iterNum.
     */
    public int getIterNum() {
        return iterNum;
    }
    
    /**
     * Setter for property iterNum.
     * @param iterNum New value of property iterNum.
     */
    public void setIterNum(int iterNum) {
        this.iterNum = iterNum;
    }
    
    /**
     * Getter for property message.
     * @return Value of property message.
     */
    public String getMessage() {
        return message;
    }
    
    /**
     * Setter for property message.
     * @param message New value of property message.
     */
    public void setMessage(String message) {
        this.message = message;
    }
    
    /**
     * Getter for property queryDef.
     * @return Value of property queryDef.
     */
    public String getQueryDef() {
        return queryDef;
    }
    
    /**
     * Setter for property queryDef.
     * @param queryDef New value of property queryDef.
     */
    public void setQueryDef(String queryDef) {
        this.queryDef = queryDef;
    }
    
    /**
     * Getter for property queryID.
     * @return Value of property queryID.
     */
    public String getQueryID() {
        return queryID;
    }
    
    /**
     * Setter for property queryID.
     * @param queryID New value of property queryID.
     */
    public void setQueryID(String queryID) {
        this.queryID = queryID;
    }
    
    /**
     * Getter for property queryLen.
     * @return Value of property queryLen.
     */
    public int getQueryLen() {
        return queryLen;
    }
    
    /**
     * Setter for property queryLen.
     * @param queryLen New value of property queryLen.
     */
    public void setQueryLen(int queryLen) {
        this.queryLen = queryLen;
    }
    
    /**
     * Getter for property stat.
     * @return Value of property stat.
     */
    
    @Override
    public BlastStatistics getStat() {
        return stat;
    }
    
    /**
     * Setter for property stat.
     * @param stat New value of property stat.
     */
    public void setStat(BlastStatistics stat) {
        this.stat = stat;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {

        BlastIterationValue v = new BlastIterationValue();

        v.iterNum = iterNum;
        v.queryID = queryID;
        v.queryDef = queryDef;
        v.queryLen = queryLen;
        // The list is shared, not copied as BlastHit does, so hits added later also appear in this
        // value. The cast throws ClassCastException unless hits is an ArrayList.
        v.hits = (ArrayList<BlastHit>) hits;
        v.stat = stat;
        v.message = message;


        return v;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {

        BlastIterationValue v = (BlastIterationValue) state;

        iterNum = v.iterNum;
        queryID = v.queryID;
        queryDef = v.queryDef;
        queryLen = v.queryLen;
        // Takes the restored list itself, with no copy.
        hits = v.hits;
        // Throws ClassCastException if the stored statistics object is not a BlastStatistics.
        stat = (BlastStatistics) v.stat;
        message = v.message;

    }

    @Override
    public int getEstimatedSizeInBytes() {
        // stat and queryLen are not sized; only the three strings and the hit list are added to
        // BASE_SIZE.
        return BASE_SIZE
            + EstimateSize.of(queryID)
            + EstimateSize.of(queryDef)
            + EstimateSize.of(message)
            + EstimateSize.of(hits);
    }

}

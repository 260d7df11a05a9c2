package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.algorithm.blast.BlastHitIF;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastHitValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * One BLAST hit with its HSPs in the order they were added. It is serialized by writeReplace as a
 * BlastHitValue and rebuilt through restoreState.
 */
public class BlastHit implements Replaceable, SizeEstimateable, BlastHitIF {

    /**
     * Fixed allowance added before the variable-sized parts in getEstimatedSizeInBytes.
     */
    private static final int BASE_SIZE = 200;

    private static final long serialVersionUID = 1L;

    protected int num;
    protected String id;
    protected String def;
    protected String accession;
    protected int len;
    protected List<BlastHsp> hsps = new ArrayList<>();

    /**
     * Getter for property accession.
     * @return Value of property accession.
     */
    
    @Override
    public String getAccession() {
        return accession;
    }
    
    /**
     * Setter for property accession.
     * @param accession New value of property accession.
     */
    public void setAccession(String accession) {
        this.accession = accession;
    }
    
    /**
     * Getter for property def.
     * @return Value of property def.
     */
    
    @Override
    public String getDef() {
        return def;
    }
    
    /**
     * Setter for property def.
     * @param def New value of property def.
     */
    public void setDef(String def) {
        this.def = def;
    }

    /**
     * Get Hsp with index i
     * @param i index (>= 0 && < number of Hsps)
     */
    
    @Override
    public BlastHsp getHsp(int i) {
        return hsps.get(i);
    }
    
    /**
     * Get all Hsp's
     * @return array of Blast Hsp
     */
    
    @Override
    public BlastHsp[] getHsps() {
        // Returns a new array on each call, so adding or removing entries in it leaves the hit's
        // list unchanged; the HSP objects themselves are shared.
        return hsps.toArray(new BlastHsp[0]);
    }

    /**
     * Add a Hsp to this Hit
     */
    public void addHsp(BlastHsp hsp) {
        hsps.add(hsp);
    }

    public void setHsps(List<BlastHsp> hsps) {
	// Stores the given list itself, not a copy. addHsp then appends to the caller's list, so the
	// list passed in must accept add.
	this.hsps = hsps;
    }

    /**
     * Getter for property id.
     * @return Value of property id.
     */
    public String getId() {
        return id;
    }
    
    /**
     * Setter for property id.
     * @param id New value of property id.
     */
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * Getter for property len.
     * @return Value of property len.
     */
    public int getLen() {
        return len;
    }
    
    /**
     * Setter for property len.
     * @param len New value of property len.
     */
    public void setLen(int len) {
        this.len = len;
    }
    
    /**
     * Getter for property num.
     * @return Value of property num.
     */
    public int getNum() {
        return num;
    }
    
    /**
     * Setter for property num.
     * @param num New value of property num.
     */
    public void setNum(int num) {
        this.num = num;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {

        BlastHitValue v = new BlastHitValue();

        v.num = num;
        v.id = id;
        v.def = def;
        v.accession = accession;
        v.len = len;

        // Copied so that HSPs added to this hit after serialization starts do not change the value
        // being written.
        v.hsps = new ArrayList<>(hsps);

        return v;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {

        BlastHitValue v = (BlastHitValue) state;

        num = v.num;
        id= v.id;
        def = v.def;
        accession = v.accession;
        len = v.len;

        // Takes the restored list as is, with no copy; addHsp appends to it.
        hsps = v.hsps;
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // Only def and the HSP list are sized; id and accession are not added on top of BASE_SIZE.
        return BASE_SIZE + EstimateSize.of(def) + EstimateSize.of(hsps);
    }

}

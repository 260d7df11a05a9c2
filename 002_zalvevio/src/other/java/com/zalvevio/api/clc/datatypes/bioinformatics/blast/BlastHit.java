/*
 * Holds one hit with its ordinal, identifiers, description, length and an ordered list of HSPs
 * built through addHsp or replaced through setHsps. writeReplace packs these fields into a
 * BlastHitValue with a shallow copy of the HSP list, and restoreState unpacks such a value back
 * into the fields, adopting its list as is. getEstimatedSizeInBytes gives a rough memory figure
 * from a fixed base plus the description and the HSPs.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.algorithm.blast.BlastHitIF;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastHitValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

public class BlastHit implements Replaceable, SizeEstimateable, BlastHitIF {

    /**
     * Fixed part of the size estimate, 200 bytes, to which the variable-size fields are added.
     */
    private static final int BASE_SIZE = 2 * 100;
	private static final long serialVersionUID = 1L;
	
	protected int num;
    protected String id;
    protected String def;
    protected String accession;
    protected int len;
    /**
     * Ordered HSPs; getHsp indexes it directly, so an out-of-range i throws
     * IndexOutOfBoundsException from the list.
     */
    protected List<BlastHsp> hsps = new ArrayList<>();

    public String getAccession() {
        return accession;
    }

    public void setAccession(String accession) {
        this.accession = accession;
    }

    public String getDef() {
        return def;
    }

    public void setDef(String def) {
        this.def = def;
    }

    public BlastHsp getHsp(int i) {
        return hsps.get(i);
    }

    public BlastHsp[] getHsps() {
        // Returns a fresh array, so changing it does not alter the list; an empty list gives a
        // zero-length array.
        return hsps.toArray(new BlastHsp[0] );
    }

    public void addHsp(BlastHsp hsp) {
        hsps.add(hsp);
    }

    public void setHsps(List<BlastHsp> hsps) {
        // Stores the caller's list itself, so later changes through either reference are seen by
        // both.
        this.hsps = hsps;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
    
    public Object writeReplace() throws ObjectStreamException {
    	BlastHitValue value = new BlastHitValue();
    	value.num = this.num;
    	value.id = this.id;
    	value.def = this.def;
    	value.accession = this.accession;
    	value.len = this.len;
    	// Copies into a new ArrayList so the value does not share the list with this hit, though
    	// the BlastHsp elements themselves are shared.
    	value.hsps = new ArrayList<BlastHsp>(this.hsps);
    	return value;
    }
    
    public void restoreState(Object value) throws ObjectStreamException {
    	BlastHitValue state = (BlastHitValue) value;
    	this.num = state.num;
    	this.id = state.id;
    	this.def = state.def;
    	this.accession = state.accession;
    	this.len = state.len;
    	// Unlike writeReplace, adopts the value's list directly without copying.
    	this.hsps = state.hsps;
    }

	@Override
	public int getEstimatedSizeInBytes() {
		// Adds the estimates for def and the HSP list to the 200-byte base.
		return BASE_SIZE
			+ EstimateSize.of(def)
			+ EstimateSize.of(hsps);
	}
}

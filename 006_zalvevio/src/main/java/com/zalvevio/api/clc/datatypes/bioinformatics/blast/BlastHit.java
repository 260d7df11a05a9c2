package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.algorithm.blast.BlastHitIF;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastHitValue;
import com.zalvevio.plugins.blast.Btools;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds data about a hit in a BLAST search.
 */
public class BlastHit implements Replaceable, SizeEstimateable,
		BlastHitIF {

	private static final int BASE_SIZE = 200;
	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Accession of the hit. */
	protected String accession;

	/** Description of the hit. */
	protected String def;

	/** Id of the hit. */
	protected String id;

	/** Length of the hit. */
	protected int len;

	/** A list of HSPs. */
	protected List<BlastHsp> hsps = new ArrayList<BlastHsp>(); 

	/** Number of hit. */
	protected int num;

	/**
	 * Returns accession.
	 * 
	 * @return accession
	 */
	@Override
	public String getAccession() {

		// generated ids stored as accession are rewritten the same way as the id
		if (accession.startsWith("CLC_BLAST_ID") && accession.equals(id)) { 
			// Accession is rewritten only when it starts with the generated prefix and equals the
			// raw id. It then matches getId exactly. accession must be non-null, because
			// startsWith on null throws.
			Pair<String,String> rewriteHitIdAndDef = Btools.rewriteHitIdAndDef(id, def);
			return rewriteHitIdAndDef.getLeft(); // let accession be generated the same we are using for id
			
		} else {
			return accession;
		}
	}

	/**
	 * Sets accession.
	 * 
	 * @param accession the Accession for this BlastHit
	 */
	public void setAccession(final String accession) {

		this.accession = accession;
	}

	/**
	 * Returns definition of the hit.
	 * 
	 * @return definition
	 */
	@Override
	public String getDef() {

		// The rewrite runs on every call from the raw id and def. The fields keep the raw values,
		// and those are what writeReplace stores.
		Pair<String,String> rewriteHitIdAndDef = Btools.rewriteHitIdAndDef(id, def);
		return rewriteHitIdAndDef.getRight(); 
	}

	/**
	 * Sets definition.
	 * 
	 * @param def the Definition for this BlastHit
	 */
	public void setDef(final String def) {

		this.def = def;
	}

	/**
	 * Returns HSP.
	 * 
	 * @param index index of the HSP
	 * @return HSP
	 */
	@Override
	public BlastHsp getHsp(int index) {

		return hsps.get(index);
	}
	
	/**
	 * Returns the HSPs of this hit.
	 * @return the HSPs
	 */
	@Override
	public BlastHsp[] getHsps() {
		// Returns a new array each call, so changes to the array do not reach the hit.
		return hsps.toArray(new BlastHsp[0]);
	}
	
	/**
	 * Appends without any duplicate check.
	 */
	public void addHsp(final BlastHsp hsp) {
		hsps.add(hsp);
	}

	/**
	 * Sets the HSPs.
	 * 
	 * @param update the HSPs for this BlastHit
	 */
	public void setHsps(final List<BlastHsp> update) {

		// Keeps the caller's list itself, not a copy. A later addHsp adds into that list, and an
		// unmodifiable list makes addHsp throw.
		this.hsps = update;
	}

	/**
	 * Returns id.
	 * 
	 * @return id
	 */
	public String getId() {
		Pair<String,String> rewriteHitIdAndDef = Btools.rewriteHitIdAndDef(id, def);
		return rewriteHitIdAndDef.getLeft();  
	}
	
	/**
	 * Returns the id as set, without the rewrite that getId applies.
	 */
	public String getOriginalId() {
		return id;
	}


	/**
	 * Sets id.
	 * 
	 * @param id the Id for this BlastHit
	 */
	public void setId(final String id) {

		this.id = id;
	}

	/**
	 * Returns length.
	 * 
	 * @return length
	 */
	public int getLen() {

		return len;
	}

	/**
	 * Sets length.
	 * 
	 * @param len the Length for this BlastHit
	 */
	public void setLen(final int len) {

		this.len = len;
	}

	/**
	 * Returns number.
	 * 
	 * @return number
	 */
	public int getNum() {

		return num;
	}

	/**
	 * Sets number.
	 * 
	 * @param num the Number of this BlastHit
	 */
	public void setNum(final int num) {

		this.num = num;
	}

	/**
	 * Used to replace this <code>BlastHit</code> with another Serializable
	 * object when serialized.
	 * 
	 * @return the Serializable object to replace this BlastHit
	 * 
	 * @throws ObjectStreamException if the object can for some reason not be 
	 *                               replaced.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {

		BlastHitValue bhv = new BlastHitValue();

		bhv.num = num;
		bhv.id = id;
		bhv.def = def;
		bhv.accession = accession;
		bhv.len = len;
		// Gives the value its own ArrayList, so later changes to this hit do not alter it.
		bhv.hsps = new ArrayList<BlastHsp>(hsps);

		return bhv;
	}

	/**
	 * Restores the state of this hit after deserialization.
	 *
	 * @param value the serialized value
	 * @throws ObjectStreamException 
	 */
	@Override
	public void restoreState(Object value) throws ObjectStreamException {

		BlastHitValue bhv = (BlastHitValue) value;

		num = bhv.num;
		id = bhv.id;
		def = bhv.def;
		accession = bhv.accession;
		len = bhv.len;
		// Takes the value's list directly, with no copy.
		hsps = bhv.hsps;
	}

	/**
	 * Gets the estimated size in bytes of this BLAST hit.
	 * @return the estimated size in bytes
	 */
	@Override
	public int getEstimatedSizeInBytes() {
		// Only def and the HSP list vary the estimate. id and accession are not counted.
		return BASE_SIZE // constant part of its size
				+ EstimateSize.of(def) // the def string
				+ EstimateSize.of(hsps); // size of the HSPs list
	}
}

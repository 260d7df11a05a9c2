/*
 * Holds the values computed for one pair of primers in a tuple: the two primer indices, a pair
 * annealing count, an end-annealing count and the alignment text. PrimerTuple looks entries up by
 * their i and j. writeReplace and restoreState move all five fields through a PrimerPairValueValue
 * proxy.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.primer.PrimerPairValueValue;

import java.io.ObjectStreamException;

public class PrimerPairValue implements Replaceable {

	int i, j;

	/**
	 * Stays -1 when unset, the same value PrimerTuple returns when no pair matches.
	 */
	int pa = -1;

	int pea = -1;

	private String paAlign = null;

	// ////////////////////////////
	// constructors
	// ////////////////////////////

	public PrimerPairValue(int i, int j, int pa, int pea, String paAlign) {
		this.i = i;
		this.j = j;
		this.pa = pa;
		this.pea = pea;
		this.paAlign = paAlign;
	}

	public PrimerPairValue() {
	}

	public void setPaAlign(String paAlign) {
		this.paAlign = paAlign;
	}

	public int getI() {
		return i;
	}

	public int getJ() {
		return j;
	}

	public int getPa() {
		return pa;
	}

	public int getPea() {
		return pea;
	}

	public void setPea(int pea) {
		this.pea = pea;
	}

	public String getPaAlign() {
		return paAlign;
	}

	// ////////////////////////////
	// replaceable
	// ////////////////////////////

	public Object writeReplace() throws ObjectStreamException {
		// Every field copied here must also be copied back in restoreState, or it does not survive
		// the round trip through the proxy.
		PrimerPairValueValue v = new PrimerPairValueValue();
		v.i = i;
		v.j = j;
		v.pa = pa;
		v.pea = pea;
		v.paAlign = paAlign;
		return v;
	}

	@Override
	public void restoreState(Object proxy) throws ObjectStreamException {
		PrimerPairValueValue value = (PrimerPairValueValue) proxy;
		i = value.i;
		j = value.j;
		pa = value.pa;
		pea = value.pea;
		paAlign = value.paAlign;
	}

}

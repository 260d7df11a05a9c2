/*
 * Records the annealing results for one pair of primers within a tuple: the two primer indices i
 * and j, the pair annealing and pair end-annealing values, which stay -1 when the empty
 * constructor is used, and the alignment string. PrimerTuple finds an entry by matching i and j
 * exactly. writeReplace and restoreState move the five fields to and from a PrimerPairValueValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.primer.PrimerPairValueValue;

import java.io.ObjectStreamException;

public class PrimerPairValue implements Replaceable {
	int i;
	int j;
	int pa = -1;
	int pea = -1;
	private String paAlign = null;

	public PrimerPairValue(int primer1, int primer2, int pairAnneal, int pairEndanneal, String paalign) {
		this.i = primer1;
		this.j = primer2;
		this.pa = pairAnneal;
		this.pea = pairEndanneal;
		this.paAlign = paalign;
	}
	
	/**
	 * Empty constructor needed by the persistency mechanism
	 */
	public PrimerPairValue() {
	}
	
	/**
	 * set the string alignments for pair annealing
	 */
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

	/**
	 * set the pair end annealing
	 */
	public void setPea(int pea) {
		this.pea = pea;
	}
	/**
	 * get the string alignments for pair annealing
	 */
	public String getPaAlign() {
		return paAlign;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		PrimerPairValueValue ppv = new PrimerPairValueValue();
		ppv.i = i;
		ppv.j = j;
		ppv.pa = pa;
		ppv.pea = pea;
		ppv.paAlign = paAlign;
		return ppv;
	}


	@Override
	public void restoreState(Object in) throws ObjectStreamException {
		// in must be a PrimerPairValueValue, or the cast throws.
		PrimerPairValueValue ppvValue = (PrimerPairValueValue) in;
		i = ppvValue.i;
		j = ppvValue.j;
		pa = ppvValue.pa;
		pea = ppvValue.pea;
		paAlign = ppvValue.paAlign;		
	}
}

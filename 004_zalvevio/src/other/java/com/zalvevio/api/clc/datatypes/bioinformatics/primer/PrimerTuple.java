/*
 * Groups the primers of one candidate design with the pair values computed between them and an
 * overall score that stays -1 until setScore. The pair getters look up a value by the primers'
 * list indices, and the primers are read by index through get. Both lists are shared by reference
 * with the caller and with the persisted PrimerTupleValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.primer.PrimerTupleValue;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.List;

public class PrimerTuple implements Replaceable {

	private List<Primer> primers = null;
	private List<PrimerPairValue> pairValues = null;
	private double score = -1;
	
	/**
	 * Empty constructor needed by the persistency mechanism 
	 */
	public PrimerTuple() {
	}
	
	public PrimerTuple(List<Primer> primers, List<PrimerPairValue> pairValues) {
		this.primers = primers;
		this.pairValues = pairValues;
	}
	
	/**
	 * Linear search for the entry with exactly this i and j; order matters, so (1, 0) does not
	 * find an entry stored as (0, 1), and no match gives -1. pairValues must be set, since the
	 * empty constructor leaves it null.
	 */
	public int getPea(int i, int j) {
		for (PrimerPairValue pv: pairValues) {
			if (pv.getI() == i && pv.getJ() == j)
				return pv.getPea();
		}
		return -1;
	}
	
	public int getPa(int i, int j) {
		for (PrimerPairValue pv: pairValues) {
			if (pv.getI() == i && pv.getJ() == j)
				return pv.getPa();
		}
		return -1;
	}
	/**
	 * @return the alignment string for pair annealing
	 */
	public String getPaAlign(int i, int j) {
		for (PrimerPairValue pv: pairValues) {
			if (pv.getI() == i && pv.getJ() == j)
				return pv.getPaAlign();
		}
		return null;
	}

	public void setScore(double score) {
		this.score = score;
	}
	
	public double getScore() {
		return score;
	}
	
	public int getSize() {
		return primers.size();
	}
	
	public int getNumPairs() {
		return pairValues.size();
	}
	
	public Primer get(int i) {
		// Out-of-range indices and a null list give null instead of an exception.
		if (primers != null && i >= 0 && i < primers.size())
			return primers.get(i);
		else
			return null;
	}
	
	public List<Primer> getPrimers() {
		return primers;
	}
	
	public Iterator<PrimerPairValue> getPrimerPairValueIterator() {
		if (pairValues != null) {
			return pairValues.iterator();
		}
		return null;
	}
	public List<PrimerPairValue> getPairValues() {
		return pairValues;
	}	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		PrimerTupleValue pt = new PrimerTupleValue();
		pt.primers = primers;
		pt.pairValues = pairValues;
		pt.score = score;
		return pt;
	}
	@Override
	public void restoreState(Object in) {
		PrimerTupleValue pt = (PrimerTupleValue) in;
		primers = pt.primers;
		pairValues = pt.pairValues;
		score = pt.score;
	}

}

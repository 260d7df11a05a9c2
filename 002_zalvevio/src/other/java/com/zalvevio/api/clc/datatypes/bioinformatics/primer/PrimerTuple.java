/*
 * Groups a list of Primer objects with per-pair values and an overall score. The three pair
 * lookups scan pairValues in order and match i and j exactly, so index order matters: getPa(0, 1)
 * does not find an entry stored as i=1, j=0. PrimerTupleList reads these lookups to fill its
 * columns, and serialization goes through a PrimerTupleValue proxy.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.primer.PrimerTupleValue;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.List;

/**
 * A set of Primers designed together complete with values for secondary structure and annealing.
 */
public class PrimerTuple implements Replaceable {

	// ////////////////////////////
	// fields
	// ////////////////////////////

	// the actual primers
	private List<Primer> primers = null;

	// values for pairs of primers, looked up by their indices
	private List<PrimerPairValue> pairValues = null;

	// score of the set of primers
	private double score = -1;

	public PrimerTuple(List<Primer> primers, List<PrimerPairValue> pairValues) {
		this.primers = primers;
		this.pairValues = pairValues;
	}

	public PrimerTuple() {
	}

	/**
	 * Linear scan in which the first matching entry wins and -1 is returned if none matches;
	 * pairValues must not be null.
	 */
	public int getPea(int pi, int pj) {
		for (PrimerPairValue v : pairValues) {
			if (v.i == pi && v.j == pj) return v.pea;
		}
		return -1;
	}

	public int getPa(int pi, int pj) {
		for (PrimerPairValue v : pairValues) {
			if (v.i == pi && v.j == pj) return v.pa;
		}
		return -1;
	}

	/**
	 * Returns null rather than -1 when no entry matches.
	 */
	public String getPaAlign(int pi, int pj) {
		for (PrimerPairValue v : pairValues) {
			if (v.i == pi && v.j == pj) return v.getPaAlign();
		}
		return null;
	}

	// ////////////////////////////
	// Getter
	// ////////////////////////////

	public void setScore(double score) {
		this.score = score;
	}

	public double getScore() {
		return score;
	}

	/**
	 * Needs primers to be set; the no-argument constructor leaves it null until restoreState fills
	 * it.
	 */
	public int getSize() {
		return primers.size();
	}

	public int getNumPairs() {
		return pairValues.size();
	}

	/**
	 * Returns null instead of throwing for a null list or an index outside 0..size-1, e.g. get(3)
	 * on three primers.
	 */
	public Primer get(int i) {
		return primers != null && i >= 0 && i < primers.size() ? primers.get(i) : null;
	}

	public List<Primer> getPrimers() {
		return primers;
	}

	public Iterator<PrimerPairValue> getPrimerPairValueIterator() {
		return pairValues != null ? pairValues.iterator() : null;
	}

	public List<PrimerPairValue> getPairValues() {
		return pairValues;
	}

	// ////////////////////////////
	// replaceable
	// ////////////////////////////

	public Object writeReplace() throws ObjectStreamException {
		// The proxy holds the same list references as this object.
		PrimerTupleValue v = new PrimerTupleValue();
		v.primers = primers;
		v.pairValues = pairValues;
		v.score = score;
		return v;
	}

	@Override
	public void restoreState(Object proxy) {
		PrimerTupleValue value = (PrimerTupleValue) proxy;
		primers = value.primers;
		pairValues = value.pairValues;
		score = value.score;
	}

}

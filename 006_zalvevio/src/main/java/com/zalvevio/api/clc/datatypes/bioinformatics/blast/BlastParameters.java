/*
 * Carries the settings of a BLAST run: matrix, expect and include values, match and mismatch
 * scores, gap open and extend costs, filter, pattern and Entrez query. The settings are read and
 * written through plain getters and setters. For serialization, writeReplace swaps the object for
 * a BlastParametersValue, and restoreState copies the values back.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastParametersValue;

import java.io.ObjectStreamException;

/**
 * Basic dataclass that carries parameters relevant for a BLAST run.
 */

public class BlastParameters implements Replaceable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The setters do no validation; unset fields stay 0 or null.
	 */
	protected String matrix;
	protected double expect, include;
	protected int scMatch, scMismatch, gapOpen, gapExtend;
	protected String filter, pattern;
	protected String entrezQuery;

	public String getEntrezQuery() {
		return entrezQuery;
	}

	public void setEntrezQuery(String entrezQuery) {
		this.entrezQuery = entrezQuery;
	}

	public double getExpect() {
		return expect;
	}

	public void setExpect(double expect) {
		this.expect = expect;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public int getGapExtend() {
		return gapExtend;
	}

	public void setGapExtend(int gapExtend) {
		this.gapExtend = gapExtend;
	}

	public int getGapOpen() {
		return gapOpen;
	}

	public void setGapOpen(int gapOpen) {
		this.gapOpen = gapOpen;
	}

	public double getInclude() {
		return include;
	}

	public void setInclude(double include) {
		this.include = include;
	}

	public String getMatrix() {
		return matrix;
	}

	public void setMatrix(String matrix) {
		this.matrix = matrix;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public int getScMatch() {
		return scMatch;
	}

	public void setScMatch(int scMatch) {
		this.scMatch = scMatch;
	}

	public int getScMismatch() {
		return scMismatch;
	}

	public void setScMismatch(int scMismatch) {
		this.scMismatch = scMismatch;
	}

	public Object writeReplace() throws ObjectStreamException
	{
		// Copies every field one by one. restoreState mirrors this list, so a new field has to be
		// added to both methods.
		BlastParametersValue bpv = new BlastParametersValue();

		bpv.matrix = matrix;
		bpv.expect = expect;
		bpv.include = include;
		bpv.scMatch = scMatch;
		bpv.scMismatch = scMismatch;
		bpv.gapOpen = gapOpen;
		bpv.gapExtend = gapExtend;
		bpv.filter = filter;
		bpv.pattern = pattern;
		bpv.entrezQuery = entrezQuery;

		return bpv;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// Passing anything other than a BlastParametersValue throws ClassCastException.
		BlastParametersValue bpv = (BlastParametersValue)value;

		matrix = bpv.matrix;
		expect = bpv.expect;
		include = bpv.include;
		scMatch = bpv.scMatch;
		scMismatch = bpv.scMismatch;
		gapOpen = bpv.gapOpen;
		gapExtend = bpv.gapExtend;
		filter = bpv.filter;
		pattern = bpv.pattern;
		entrezQuery = bpv.entrezQuery;
	}
}

/*
 * Stores a read's name, symbol bytes and quality scores for use as a clonotype read.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

/**
 * A default implementation of {@link ClonotypeRead}.
 *
 */
public class DefaultClonotypeRead implements ClonotypeRead {
	
	private final String name;
	private final byte[] symbols;
	private final byte[] qualityScores;

	/**
	 * Symbols are cloned, so later changes to the source array do not reach this read; quality
	 * scores come from TraceDataTools.
	 */
	public DefaultClonotypeRead(BasicSequence read) {
		this(read.getName(), (byte[]) read.getSymbols().clone(), TraceDataTools.getAllQualityScores(read));
	}
	
	public DefaultClonotypeRead(ClonotypeRead read) {
		this(read.getName(), (byte[]) read.getSymbols().clone(), read.getQualityScores());
	}

	/**
	 * Stores all three arrays without copying, and the getters return these same arrays.
	 */
	public DefaultClonotypeRead(String name, byte[] symbols, byte[] qualityScores) {
		this.name = name;
		this.symbols = symbols;
		this.qualityScores = qualityScores;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public byte[] getSymbols() {
		return symbols;
	}

	@Override
	public byte[] getQualityScores() {
		return qualityScores;
	}
	
}

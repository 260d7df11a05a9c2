package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastStatisticsValue;

import java.io.ObjectStreamException;

/**
 * The search statistics that BLAST reports for a database search or for one iteration: database
 * size, effective search space and the Karlin-Altschul parameters.
 */
public class BlastStatistics implements Replaceable {

	private static final long serialVersionUID = 1L;

	private int dbNum;
	private long dbLen;
	private int hspLen;
	private double effSpace;
	private double kappa;
	private double lambda;
	private double entropy;

	/** Number of sequences in the database. */
	public int getDbNum() {
		return dbNum;
	}

	public void setDbNum(int dbNum) {
		this.dbNum = dbNum;
	}

	/** Number of residues in the database. */
	public long getDbLen() {
		return dbLen;
	}

	public void setDbLen(long dbLen) {
		this.dbLen = dbLen;
	}

	/** Expected length of a high-scoring segment pair (the length adjustment). */
	public int getHspLen() {
		return hspLen;
	}

	public void setHspLen(int hspLen) {
		this.hspLen = hspLen;
	}

	/** Effective search space. */
	public double getEffSpace() {
		return effSpace;
	}

	public void setEffSpace(double effSpace) {
		this.effSpace = effSpace;
	}

	public double getKappa() {
		return kappa;
	}

	public void setKappa(double kappa) {
		this.kappa = kappa;
	}

	public double getLambda() {
		return lambda;
	}

	public void setLambda(double lambda) {
		this.lambda = lambda;
	}

	public double getEntropy() {
		return entropy;
	}

	public void setEntropy(double entropy) {
		this.entropy = entropy;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		BlastStatisticsValue value = new BlastStatisticsValue();
		value.dbNum = dbNum;
		value.dbLen = dbLen;
		value.hspLen = hspLen;
		value.effSpace = effSpace;
		value.kappa = kappa;
		value.lambda = lambda;
		value.entropy = entropy;
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		BlastStatisticsValue bsv = (BlastStatisticsValue) value;
		dbNum = bsv.dbNum;
		dbLen = bsv.dbLen;
		hspLen = bsv.hspLen;
		effSpace = bsv.effSpace;
		kappa = bsv.kappa;
		lambda = bsv.lambda;
		entropy = bsv.entropy;
	}
}

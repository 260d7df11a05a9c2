/*
 * Holds the protein-search settings for a locally run BLAST by composing three helpers over the
 * single AlgoParameters collection passed in: a matrix-and-gap-cost helper, a general BLAST helper
 * and a local-run helper. Accessors forward to whichever helper owns the setting. The class itself
 * supplies the class key, a minimum word size of 2, and the mapping of low-complexity masking to
 * the -seg option. getCommands emits the general options, then matrix and gap costs, then
 * local-run options, and ends with the -seg pair. setToDefault resets each helper and then sets
 * the word size to 3.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.local;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.LocalBlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.MatrixAndGapCostableHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.MatrixAndGapCostable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class LocalBlastpParameters extends AlgoParametersInterpreter implements MatrixAndGapCostable, LocalBlastParameters {

	private final MatrixAndGapCostableHelper matrixAndGapCostHelper;
	private final BlastParametersHelper blastParametersHelper;
	private final LocalBlastParametersHelper localBlastParametersHelper;

	public LocalBlastpParameters(AlgoParameters algoParameters) {
		super(algoParameters);

		// Each helper takes this object as its client and reads getClassKey for its "blastp-"
		// prefix. Because the key is a constant, reading it before these fields are assigned still
		// gives the right value.
		this.matrixAndGapCostHelper = new MatrixAndGapCostableHelper(this, true);
		this.blastParametersHelper = new BlastParametersHelper(this, true, true);
		this.localBlastParametersHelper = new LocalBlastParametersHelper(this, true);
	}

	@Override
	public List<String> getCommands() {
		List<String> commands = new ArrayList<String>();

		commands.addAll(this.blastParametersHelper.getCommands());
		commands.addAll(this.matrixAndGapCostHelper.getCommands());

		commands.addAll(this.localBlastParametersHelper.getCommands());		

		// Masking is expressed as -seg here, placed after the local-run options; with masking off
		// the list ends with "-seg", "no".
		if (this.isMaskLowComplexity()) {
			commands.add("-seg");
			commands.add("yes");
		} else {
			commands.add("-seg");
			commands.add("no");
		}

		return commands;
	}

	@Override
	public int getMaxNumHits() {
		return this.blastParametersHelper.getMaxNumHits();
	}

	@Override
	public void setMaxNumHits(int numAlignments) {
		this.blastParametersHelper.setMaxNumHits(numAlignments);
	}

	@Override
	public int getMaxNumHsps() {
		return this.blastParametersHelper.getMaxNumHsps();
	}

	@Override
	public void setMaxNumHsps(int maxHsps) {
		this.blastParametersHelper.setMaxNumHsps(maxHsps);
	}

	@Override
	public BlastParameterDefinitions.ProteinMatrixAndGapCost getMatrixAndGapCosts() {
		return this.matrixAndGapCostHelper.getMatrixAndGapCosts();
	}

	@Override
	public void setMatrix(BlastParameterDefinitions.ProteinMatrix matrix) {
		this.matrixAndGapCostHelper.setMatrix(matrix);
	}

	@Override
	public void setMatrixAndGapCosts(
			BlastParameterDefinitions.ProteinMatrixAndGapCost matrixAndGapCosts) {
		this.matrixAndGapCostHelper.setMatrixAndGapCosts(matrixAndGapCosts);
	}

	@Override
	public Set<String> getKeys() {
		// The general helper's key set is extended in place with the matrix and local-run helper
		// keys, giving their union.
		Set<String> keys = this.blastParametersHelper.getKeys();
		keys.addAll(this.matrixAndGapCostHelper.getKeys());
		keys.addAll(this.localBlastParametersHelper.getKeys());		
		return keys;
	}

	@Override
	public void setToDefault() {
		// The word size is set after all helper defaults, so 3 replaces whatever the general
		// helper chose. Unlike the nucleotide class, no thread count is set here.
		this.matrixAndGapCostHelper.setToDefault();		
		this.blastParametersHelper.setToDefault();
		this.localBlastParametersHelper.setToDefault();		
		this.setWord_size(3);
	}

	@Override
	public double getEvalue() {
		return this.blastParametersHelper.getEvalue();
	}

	@Override
	public int getWord_size() {
		return this.blastParametersHelper.getWord_size();
	}

	@Override
	public void setEvalue(double evalue) {
		this.blastParametersHelper.setEvalue(evalue);
	}

	@Override
	public void setWord_size(int wordSize) {
		this.blastParametersHelper.setWord_size(wordSize);
	}

	@Override
	public boolean isMaskLowerCase() {
		return this.blastParametersHelper.isMaskLowerCase();
	}

	@Override
	public void setMaskLowerCase(boolean lcaseMask) {
		this.blastParametersHelper.setMaskLowerCase(lcaseMask);
	}

	@Override
	public boolean isMaskLowComplexity() {
		return this.blastParametersHelper.isMaskLowComplexity();
	}

	@Override
	public void setMaskLowComplexity(boolean lowComplexityMask) {
		this.blastParametersHelper.setMaskLowComplexity(lowComplexityMask);
	}

	@Override
	public int getNumberOfThreads() {
		return this.localBlastParametersHelper.getNumberOfThreads();
	}

	@Override
	public void setNumberOfThreads(int threads) {
		this.localBlastParametersHelper.setNumberOfThreads(threads);
	}

	@Override
	public int getMinimumWordSize() {
		// Reported minimum of 2, one below the default word size of 3.
		return 2;
	}

	@Override
	public String getClassKey() {
		return "Blastp";
	}

	@Override
	public boolean getUseBestHit() {
		return this.localBlastParametersHelper.getUseBestHit();
	}

	@Override
	public void setUseBestHit(boolean useBestHit) {
		this.localBlastParametersHelper.setUseBestHit(useBestHit);		
	}
}

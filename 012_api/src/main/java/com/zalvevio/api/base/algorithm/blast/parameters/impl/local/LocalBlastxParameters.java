/*
 * Collects settings for a local translated search, where the query's genetic code is part of the
 * configuration. It composes four helpers, for query translation, general BLAST options, the local
 * run, and matrix and gap costs, all sharing the AlgoParameters collection given to the
 * constructor. Every accessor forwards to the helper that owns the setting, and the class adds its
 * class key, a minimum word size of 2 and the -seg masking pair. getCommands builds one list in a
 * fixed order: general options, matrix and gap costs, the -query_gencode pair, local-run options,
 * then -seg. setToDefault resets all four helpers before overriding the word size with 3.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.local;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.LocalBlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.MatrixAndGapCostableHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.QueryTranslatingHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.MatrixAndGapCostable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.QueryTranslating;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class LocalBlastxParameters extends AlgoParametersInterpreter implements QueryTranslating, LocalBlastParameters, MatrixAndGapCostable {

	private final QueryTranslatingHelper queryTranslatingHelper;
	private final BlastParametersHelper blastParametersHelper;
	private final LocalBlastParametersHelper localBlastParametersHelper;
	private final MatrixAndGapCostableHelper matrixAndGapCostHelper;

	public LocalBlastxParameters(AlgoParameters algoParameters) {
		super(algoParameters);
		// All four helpers get this object as their client with prefixing on, so their option
		// names begin with "blastx-", e.g. "blastx-query-gencode".
		this.queryTranslatingHelper = new QueryTranslatingHelper(this, true);
		this.blastParametersHelper = new BlastParametersHelper(this, true, true);
		this.localBlastParametersHelper = new LocalBlastParametersHelper(this, true);
		this.matrixAndGapCostHelper = new MatrixAndGapCostableHelper(this, true);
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
	public int getQueryGeneticCode() {
		return this.queryTranslatingHelper.getQueryGeneticCode();
	}

	@Override
	public void setQueryGeneticCode(int genCode) {
		// The query helper stores this value; getCommands later emits it as "-query_gencode"
		// followed by its decimal text.
		this.queryTranslatingHelper.setQueryGeneticCode(genCode);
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
	public List<String> getCommands() {
		List<String> commands = new ArrayList<String>();
		commands.addAll(this.blastParametersHelper.getCommands());
		commands.addAll(this.matrixAndGapCostHelper.getCommands());
		// The translation pair sits after the matrix arguments and before the local-run options;
		// with defaults it contributes "-query_gencode", "1".
		commands.addAll(this.queryTranslatingHelper.getCommands());	
		commands.addAll(this.localBlastParametersHelper.getCommands());		

		// The masking state comes from the general helper and always produces a -seg pair, either
		// "yes" or "no".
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
	public void setToDefault() {
		// The word size is set after all helpers reset, so 3 replaces the general helper's
		// default; the genetic code default of 1 comes from the query helper.
		this.blastParametersHelper.setToDefault();
		this.matrixAndGapCostHelper.setToDefault();
		this.localBlastParametersHelper.setToDefault();
		this.queryTranslatingHelper.setToDefault();		
		this.setWord_size(3);
	}

	@Override
	public Set<String> getKeys() {
		// Builds the union by extending the general helper's key set in place with the matrix,
		// local-run and query helper keys, which adds "Query genetic code".
		Set<String> keys = this.blastParametersHelper.getKeys();
		keys.addAll(this.matrixAndGapCostHelper.getKeys());
		keys.addAll(this.localBlastParametersHelper.getKeys());
		keys.addAll(this.queryTranslatingHelper.getKeys());
		return keys;
	}

	@Override
	public int getMinimumWordSize() {
		// Same minimum as the protein search, 2, one below the default word size of 3.
		return 2;
	}

	@Override
	public String getClassKey() {
		return "Blastx";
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

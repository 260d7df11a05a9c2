/*
 * Gathers the nucleotide-search settings for a locally run BLAST by composing three helpers that
 * all write into the AlgoParameters collection passed to the constructor. Each getter and setter
 * forwards to the helper that owns that setting, so this class itself adds only the class key, the
 * minimum word size and the low-complexity flag. getCommands joins the helpers' arguments into one
 * list in a fixed order and puts the -dust pair before the local-run options. setToDefault resets
 * every helper first and then overrides the word size and the thread count.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.local;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.LocalBlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.MatchMismatchAndGapCostableHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.MatchMismatchAndGapCostable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.tools.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class LocalBlastnParameters extends AlgoParametersInterpreter implements LocalBlastParameters, MatchMismatchAndGapCostable {

	private final BlastParametersHelper blastParametersHelper;
	private final MatchMismatchAndGapCostableHelper blastnParametersHelper;
	private final LocalBlastParametersHelper localBlastParametersHelper;

	public LocalBlastnParameters(AlgoParameters algoParameters) {
		super(algoParameters);
		// Each helper gets this object as its client with prefixing on, so its option names start
		// with "blastn-". getClassKey returns a constant, so the helpers can read it while this
		// constructor is still running.
		this.blastnParametersHelper = new MatchMismatchAndGapCostableHelper(this, true);
		this.blastParametersHelper = new BlastParametersHelper(this, true, true);
		this.localBlastParametersHelper = new LocalBlastParametersHelper(this, true);
	}

	@Override
	public Set<String> getKeys() {
		// The set returned by the first helper is extended in place with the other helpers' keys,
		// so the result is the union of their keys.
		Set<String> keys = this.blastnParametersHelper.getKeys();
		keys.addAll(this.blastParametersHelper.getKeys());
		keys.addAll(this.blastnParametersHelper.getKeys());
		keys.addAll(this.localBlastParametersHelper.getKeys());
		return keys;
	}

	@Override
	public void setToDefault() {
		// Helper defaults run first, so the two setters below overwrite any word size or thread
		// count the helpers chose. The result is a word size of 11 and a thread count equal to
		// Platform's maximum processor count.
		this.blastParametersHelper.setToDefault();
		this.blastnParametersHelper.setToDefault();
		this.localBlastParametersHelper.setToDefault();
		this.setWord_size(11);
		this.setNumberOfThreads(Platform.getMaxProcessorCount());
	}

	@Override
	public List<String> getCommands() {
		List<String> commands = new ArrayList<String>();

		commands.addAll(this.blastnParametersHelper.getCommands());
		commands.addAll(this.blastParametersHelper.getCommands());

		// Low-complexity masking becomes the -dust option with an explicit value, so the pair is
		// always emitted; with masking off the list gets "-dust", "no".
		if (this.isMaskLowComplexity()) {
			commands.add("-dust");
			commands.add("yes");
		} else {
			commands.add("-dust");
			commands.add("no");
		}

		commands.addAll(this.localBlastParametersHelper.getCommands());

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
	public BlastParameterDefinitions.MatchMismatchAndGapCost getMatchMismatchAndGapCosts() {
		return this.blastnParametersHelper.getMatchMismatchAndGapCosts();
	}

	@Override
	public void setMatchMismatchAndGapCost(
			BlastParameterDefinitions.MatchMismatchAndGapCost matchMismatchAndGapCost) {
		this.blastnParametersHelper.setMatchMismatchAndGapCost(matchMismatchAndGapCost);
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
		// Smallest word size reported for this search type, 4, compared with the default of 11 set
		// in setToDefault.
		return 4;
	}

	@Override
	public String getClassKey() {
		// Constant key; the helpers derive their "blastn-" option prefix from it.
		return "Blastn";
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

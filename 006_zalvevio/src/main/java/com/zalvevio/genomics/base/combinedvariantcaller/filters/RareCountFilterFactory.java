/*
 * Calls rare variants in one alignment column by fitting mixtures of candidate symbols with
 * expectation maximisation over the reads. Round 0 counts symbols, and done(0) builds one
 * hypothesis per subset whose members all pass the count and frequency thresholds. Rounds 1 to 4
 * refine each hypothesis's frequencies. Round 5 scores hypotheses by likelihood plus a chi-squared
 * penalty and, in the last iteration, reports variants from the best one; round 6 feeds the best
 * one back into the error model. Each init works on a clone of the shared error context, merged
 * back only outside the last iteration.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteModel;
import com.zalvevio.genomics.base.combinedvariantcaller.VariantCallerCommons;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.util.ForcedVariantsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.slf4j.Logger;

public class RareCountFilterFactory extends AbstractVariantFilterFactory {

	public final static String LOGGER_NAME = "com.zalvevio.genomics.base.combinedvariantcaller.filters.RareCountFilterFactory";
	
	private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, LOGGER_NAME);

	/**
	 * Number of EM refinement rounds; scoring and error-model rounds follow them, so the total
	 * round count is this plus three.
	 */
	private final static int EM_ROUND_COUNT = 4;

	/**
	 * Hypothesis index order: 0 to 3 are bases and 4 holds deletions; the names build labels such
	 * as A/C.
	 */
	private final static String[] NAMES = { "A", "C", "G", "T", "-" };
	private final static int ARRAY_SIZE = NAMES.length;
	private final static int GAP_INDEX = ARRAY_SIZE - 1;

	/**
	 * Candidate true symbols run from -1 (deletion) to 3, so symbol 4 is never a candidate.
	 */
	private final static int SYMBOL_FROM = -1;
	private final static int SYMBOL_TO = GAP_INDEX - 1;

	/**
	 * Chi-squared critical value per degree of freedom 0 to 4, used as a complexity penalty; index
	 * 0 stays 0, so one-symbol hypotheses are unpenalised.
	 */
	private double[] cutoffs;
	/**
	 * Shared by all copies and changed only by transferNonBaseCounts; context is the private clone
	 * made in init.
	 */
	private ErrorContext originalContext;
	private ErrorContext context;
	private RareParameters parameters;
	private double significaneLevel;
	private boolean isLastIteration;
	private int minCount;
	private double minFrequency;

	private final ForcedVariantsUtil.ForcedVariantsPositions forcedVariants;
	private int mappingIndex;

	public RareCountFilterFactory(ErrorContext context, RareParameters parameters,
			List<VariantFilter> filterList, List<MappingVariant>[] fullSnpLists,
			double significaneLevel, boolean isLastIteration, ForcedVariantsUtil.ForcedVariantsPositions forcedVariants) {
		super(filterList, fullSnpLists);
		this.originalContext = context;
		this.parameters = parameters;
		this.significaneLevel = significaneLevel;
		this.isLastIteration = isLastIteration;
		this.forcedVariants = forcedVariants;
		minCount = parameters.getMinCount();
		// Lowered by 1e-9 so a frequency equal to the configured minimum, up to rounding error,
		// still passes.
		minFrequency = parameters.getMinFrequency() - 1.0e-9;

		// Pre calculate cutoffs
		this.cutoffs = new double[ARRAY_SIZE];
		for (int i = 1; i < cutoffs.length; i++) {
			ChiSquaredDistribution dist = new ChiSquaredDistribution(i);
			// For example a significance level of 0.05 with one degree of freedom gives about
			// 3.84.
			this.cutoffs[i] = dist.inverseCumulativeProbability(1.0
					- significaneLevel);
		}
	}

	@Override
	public ColumnFilterFactory createCopy() {
		// Built from originalContext rather than the working clone, so the copy makes its own
		// clone in init.
		return new RareCountFilterFactory(originalContext, parameters, filterList,
				fullSnpLists, significaneLevel, isLastIteration, forcedVariants);
	}

	@Override
	public int getRoundCount() {
		return EM_ROUND_COUNT + 3;
	}

	@Override
	public boolean requireOneGap() {
		return true;
	}

	@Override
	public ColumnFilter createColumnFilter() {
		return new RareColumnFilter();
	}

	@Override
	public void setMappingIndex(int index) {
		super.setMappingIndex(index);
		this.mappingIndex = index;
	}

	/**
	 * Per-column state driven by the round number; hypotheses and nlls are rebuilt in done(0), so
	 * later rounds need round 0 to have run for the same column.
	 */
	private class RareColumnFilter extends AbstractVariantFilter {

		private List<RareHypothesis> hypotheses;
		private double[] nlls;
		private int[] rareCounts;

		private double[] probs;
		private RareHypothesis bestHyp;
		
		public RareColumnFilter() {
			probs = new double[ARRAY_SIZE];
			this.rareCounts = new int[ARRAY_SIZE];
		}

		@Override
		public void init(int position, int subPosition, int maxInsert,
				byte mainSymbol) {
			super.init(position, subPosition, maxInsert, mainSymbol);
			// Counts restart per column because done(0) compares them with this column's coverage.
			for (int i = 0; i < rareCounts.length; i++)
				rareCounts[i] = 0;
		}

		private void addSimpleCount(PositionInfo info) {
			byte symbol = info.getAlternativeSymbol2();
			if (symbol == -2)
				return; // N
			if (symbol == GAP_INDEX)
				return; // gap
			// Deletions (-1) are counted at index 4, while N (-2) and symbol 4 are skipped above.
			byte symbolIndex;
			if (symbol == -1)
				// del
				symbolIndex = (byte) GAP_INDEX;
			else
				symbolIndex = symbol;
			rareCounts[symbolIndex]++;
		}

		/**
		 * For each hypothesis, weights every candidate true symbol by model probability of the
		 * observed read symbol times hypothesis frequency; with onlyTotal it subtracts the log of
		 * their sum from that hypothesis's likelihood, otherwise it adds the normalised weights as
		 * fractional counts. Zero-frequency symbols get zero, so a symbol dropped from a
		 * hypothesis never returns.
		 */
		private void addHypCount(PositionInfo info, boolean onlyTotal) {
			byte symbol = info.getAlternativeSymbol2();
			if (symbol == -2)
				return; // N
			if (symbol == GAP_INDEX)
				return; // gap - end

			byte readSymbol = info.getReadOrientedSymbol(symbol);

			// hypIndex advances only in the onlyTotal branch, where it tracks i and keeps nlls
			// aligned with hypotheses.
			int hypIndex = 0;
			for (int i = 0; i < hypotheses.size(); i++) {
				RareHypothesis hyp = hypotheses.get(i);
				Arrays.fill(probs, 0);

				double totalProb = 0;
				for (byte curSymbol = SYMBOL_FROM; curSymbol <= SYMBOL_TO; curSymbol++) {
					int curSymbolIndex = getSymbolIndex(info, curSymbol);
					double freq = hyp.getFrequency(curSymbolIndex);
					if (freq > 0) {
						SiteModel model = context.getModel(info, curSymbol);
						double obsProb;
						if (readSymbol == -1) { // Deletion
							obsProb = model.delProbability;
						} else {
							obsProb = model.nucProbabilities[readSymbol];
						}
						
						// In the last iteration, double small observation probabilities, capped at 0.1
						if (isLastIteration && obsProb < 0.1) {
							// Example: 0.03 becomes 0.06, 0.08 becomes 0.16 and is capped to 0.1,
							// and values of 0.1 or more are unchanged.
							obsProb = obsProb * 2;
							if (obsProb > 0.1) obsProb = 0.1;
						}
						
						double prob = obsProb * freq;
						probs[curSymbolIndex] = prob;
						totalProb += prob;
					}
				}

				if (onlyTotal) {
					nlls[hypIndex] -= Math.log(totalProb);
					hypIndex++;
				} else {
					for (byte symbolIndex = 0; symbolIndex < ARRAY_SIZE; symbolIndex++)
						hyp.addCount(symbolIndex, probs[symbolIndex]
								/ totalProb);
				}
			}
		}

		/**
		 * Round 6: weights candidate true symbols by the best hypothesis's frequency and the model
		 * probability, then adds each normalised weight for the observed read symbol to that
		 * symbol's site model in the working clone.
		 */
		private void updateErrorModel(PositionInfo info) {
			if (bestHyp == null)
				return;

			byte symbol = info.getAlternativeSymbol2();
			if ((symbol == GAP_INDEX) || (symbol == -2))
				return;

			byte readSymbol = info.getReadOrientedSymbol(symbol);

			Arrays.fill(probs, 0);

			double totalProb = 0;
			for (byte curSymbol = SYMBOL_FROM; curSymbol <= SYMBOL_TO; curSymbol++) {
				int curSymbolIndex = getSymbolIndex(info, curSymbol);
				double freq = bestHyp.getFrequency(curSymbolIndex);
				if (freq > 0) {
					SiteModel model = context.getModel(info, curSymbol);
					double obsProb;
					if (readSymbol == -1) { // Deletion
						obsProb = model.delProbability;
					} else {
						obsProb = model.nucProbabilities[readSymbol];
					}
					probs[curSymbolIndex] = obsProb * freq;
					totalProb += probs[curSymbolIndex];
				}
			}

			for (byte curSymbol = SYMBOL_FROM; curSymbol <= SYMBOL_TO; curSymbol++) {
				int curSymbolIndex = getSymbolIndex(info, curSymbol);
				double freq = bestHyp.getFrequency(curSymbolIndex);
				if (freq > 0) {
					SiteModel model = context.getModel(info, curSymbol);
					model.addCount(readSymbol,
							probs[curSymbolIndex] / totalProb);
				}
			}
		}

		/**
		 * Deletions map to index 4; on reverse reads XOR 3 swaps 0 with 3 and 1 with 2, e.g. 1 (C)
		 * becomes 2 (G).
		 */
		private int getSymbolIndex(PositionInfo info, byte symbol) {
			if (symbol == -1) { // Deletion
				return GAP_INDEX;
			}
			int index;
			if (info.isReverse()) {
				index = symbol ^ 3;
			} else {
				index = symbol;
			}
			return index;
		}

		@Override
		public void handleMatch(PositionInfo info, int round) {
			super.handleMatch(info, round);
			// This dispatch must match done(round) and getRoundCount; handleDelete below uses the
			// same one.
			if (round == 0) {
				addSimpleCount(info);
			} else if (round <= EM_ROUND_COUNT) {
				addHypCount(info, false);
			} else if (round == EM_ROUND_COUNT + 1) {
				addHypCount(info, true);
			} else if (round == EM_ROUND_COUNT + 2) {
				updateErrorModel(info);
			}
		}

		@Override
		public void handleDelete(PositionInfo info, int round) {
			super.handleDelete(info, round);
			if (round == 0) {
				addSimpleCount(info);
			} else if (round <= EM_ROUND_COUNT) {
				addHypCount(info, false);
			} else if (round == EM_ROUND_COUNT + 1) {
				addHypCount(info, true);
			} else if (round == EM_ROUND_COUNT + 2) {
				updateErrorModel(info);
			}
		}

		/**
		 * Drops homozygous non-deletion calls (frequency exactly 1.0) when the reference is
		 * unknown; otherwise attaches the posterior to the base-class variant.
		 */
		protected MappingVariant reportVariant(byte symbol, double prob, double freq) {
			boolean homozygous = freq == 1.0;
			boolean referenceUnknown = VariantCallerCommons.isReferenceUnknown(mainSymbol);
			boolean notGap = symbol != -1;
			if(homozygous && referenceUnknown && notGap){
				return null;
			}
			MappingVariant var = super.reportVariant(symbol);
			if(var == null){
				return null;
			}
			var.setProbability(prob);
			return var;
		}

		@Override
		public void done(int round) {
			if (round == 0) {
				hypotheses = new ArrayList<RareHypothesis>();
				int coverage = getCoverage();
				// Each bitmap from 1 to 31 selects a non-empty subset of the five symbols.
				int upTo = 1 << (GAP_INDEX + 1);
				for (int bitMap = 1; bitMap < upTo; bitMap++) {
					double[] probs = new double[ARRAY_SIZE];
					double totProb = 0;
					StringBuffer name = new StringBuffer();
					int j;
					for (j = 0; j < ARRAY_SIZE; j++) {
						// Example: coverage 100, minCount 2, minFrequency 0.01, counts A=95, C=4,
						// T=1: subsets A, C and A/C survive, with A/C at 0.5 each, and any subset
						// containing T breaks early.
						if (((bitMap >> j) & 1) == 1) {
							// Only allow definitions that contains rare
							// symbols and no others
							if ((rareCounts[j] < minCount)
									|| (rareCounts[j] < coverage * minFrequency))
								break;
							probs[j] = 1;
							totProb++;

							if (name.length() > 0)
								name.append("/");
							name.append(NAMES[j]);
						}
					}
					// j reaches ARRAY_SIZE only when no member broke the loop.
					if (j >= ARRAY_SIZE) {
						for (j = 0; j < ARRAY_SIZE; j++) {
							probs[j] /= totProb;
						}
						hypotheses.add(new RareHypothesis(name.toString(),
								probs));
					}
				}
				nlls = new double[hypotheses.size()];
			} else if (round <= EM_ROUND_COUNT) {
				for (int i = 0; i < hypotheses.size(); i++) {
					RareHypothesis hyp = hypotheses.get(i);
					hyp.updateFrequencies();
				}
			} else if (round == EM_ROUND_COUNT + 1) {
				// Picks the lowest 2·nll plus penalty among hypotheses whose fitted frequencies
				// all reach minFrequency; on a tie the earlier one is kept.
				double bestAic = 0;
				bestHyp = null;
				for (int i = 0; i < hypotheses.size(); i++) {
					RareHypothesis hyp = hypotheses.get(i);
					if (isTooLowFrequency(hyp))
						continue;
					
					int df = hyp.getDegreesFreedom();
					double aic = 2 * nlls[i] + cutoffs[df];
					if ((bestHyp == null) || (aic < bestAic)) {
						bestHyp = hyp;
						bestAic = aic;
					}
				}

				double[] probs = new double[ARRAY_SIZE];
				double totalProb = 0;
				for (int i = 0; i < hypotheses.size(); i++) {
					RareHypothesis hyp = hypotheses.get(i);
					if (isTooLowFrequency(hyp))
						continue;
					
					int df = hyp.getDegreesFreedom();
					// Equals exp((bestAic - aic)/2): the best hypothesis gets 1 and one scoring 2
					// higher gets about 0.37; probs[j] sums weights of hypotheses containing j,
					// and dividing by totalProb gives symbol j's posterior.
					double p = Math.exp(-nlls[i] - (cutoffs[df] - bestAic) / 2);
					totalProb += p;
					for (int j = 0; j < ARRAY_SIZE; j++)
						if (hyp.getFrequency(j) > 0)
							probs[j] += p;
				}

				if (isLastIteration && (bestHyp != null)) {
					boolean reported = false;
					for (byte j = 0; j < ARRAY_SIZE; j++) {
						// Reports each non-consensus symbol in the best hypothesis; index 4 is
						// reported as deletion -1 unless the consensus is itself a deletion.
						if (((j == GAP_INDEX) || (j != mainSymbol))
								&& !((j == GAP_INDEX) && (mainSymbol == -1))) {
							double freq = bestHyp.getFrequency(j);
							if (freq > 0) {
								byte symbol;
								if (j == GAP_INDEX)
									symbol = -1;
								else
									symbol = j;
								double prob = probs[j] / totalProb;
								MappingVariant reportedVariant = reportVariant(symbol, prob, freq);
								reported |= reportedVariant != null;
							}
						}
					}

					// If variants were reported here, or the position is forced,
					// also report the current consensus symbol
					if ( reported || forcedVariants.isForcedPosition(mappingIndex, mainSymbol, position)) {
						MappingVariant var = null;
						// A consensus above 3 has no hypothesis index and is not reported; a
						// deletion consensus uses index 4.
						if (mainSymbol <= SYMBOL_TO) {
							int mainSymbolIndex;
							if (mainSymbol == -1)
								mainSymbolIndex = ARRAY_SIZE - 1;
							else
								mainSymbolIndex = mainSymbol;
							double freq = bestHyp.getFrequency(mainSymbolIndex);
							if (freq > 0) {
								double prob = probs[mainSymbolIndex] / totalProb;

								var = reportVariant(mainSymbol, prob, freq);
							}
						}
						
						// Only a consensus call made solely because the position is forced is
						// marked forced.
						if(var != null && !reported)
							ForcedVariantsUtil.markAsForcedVariant(var);
						
						logHypotheses();
					}
				}
			}
			super.done(round);
		}

		/**
		 * Builds trace text only when tracing is on, listing each hypothesis with its score or a
		 * too-low marker.
		 */
		private void logHypotheses() {
			if (!LOGGER.isTraceEnabled())
				return;
			
			String logStatement;
			try(StringWriter sw = new StringWriter()) {
				try(PrintWriter pw = new PrintWriter(sw)) {
					pw.println();
					for (int i = 0; i < hypotheses.size(); i++) {
						RareHypothesis hyp = hypotheses.get(i);
						
						pw.print(hyp.toString());
						if (isTooLowFrequency(hyp)) {
							pw.println(" - too low");
						} else {
							int df = hyp.getDegreesFreedom();
							double aic = 2 * nlls[i] + cutoffs[df];
							pw.println(" - " + aic);
						}
					}
					logStatement = sw.toString();
				} 				
			}
			catch(IOException e){
				logStatement = "Error closing sw";
			}
			
	        LOGGER.trace(logStatement);			
		}

		/**
		 * True when any symbol kept in the hypothesis was fitted below minFrequency; zero
		 * frequencies are ignored.
		 */
		private boolean isTooLowFrequency(RareHypothesis hyp) {
			for (int j = 0; j < ARRAY_SIZE; j++)
				if ((hyp.getFrequency(j) > 0) && (hyp.getFrequency(j) < minFrequency))
					return true;
			return false;
		}

		@Override
		public int getRoundCount() {
			return RareCountFilterFactory.this.getRoundCount();
		}

		@Override
		public boolean isDone() {
			// Never finishes early, so every column runs all seven rounds.
			return false;
		}

		@Override
		protected void free() {
		}

	}

	@Override
	public void init(int start, int end, boolean skipLastInsert) {
		super.init(start, end, skipLastInsert);
		try {
			// Fresh clone per run with non-base counts zeroed, so round 6 collects only this run's
			// counts.
			context = originalContext.clone();
		} catch (CloneNotSupportedException e) {
			// Should never happen
			throw new IllegalArgumentException(e);
		}
		context.resetNonBaseCounts();
	}

	/**
	 * Merges the clone's non-base counts into the shared context before the wrapped allDone.
	 */
	private class RareResult implements IteratorResult {

		private ErrorContext context;
		private IteratorResult result;

		public RareResult(ErrorContext context, IteratorResult result) {
			this.context = context;
			this.result = result;
		}

		@Override
		public void allDone() {
			originalContext.transferNonBaseCounts(context);
			result.allDone();
		}

	}

	@Override
	public IteratorResult getResult() {
		// In the last iteration error-model counts are not merged back.
		if (!isLastIteration)
			return new RareResult(context, super.getResult());
		else
			return super.getResult();
	}

}

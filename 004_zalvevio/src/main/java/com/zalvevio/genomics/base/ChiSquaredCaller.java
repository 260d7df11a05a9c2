/*
 * Calls variants at each pileup column by scoring every mix of A, C, G, T and gap with a
 * likelihood plus a chi-squared cutoff. The accumulator's handlers and done are driven by tags 0
 * to 6. Tag 0 counts symbols, and done(0) builds candidate distributions from those counts. Tags 1
 * to 4 add posterior shares that done normalises. Tag 5 sums negative log likelihoods, and done(5)
 * picks the best mix and, with strand bias on, reports variants. Tag 6 adds per-read counts to the
 * working error context, which reset clones per match. getResult, when strand bias is off, merges
 * the non-base counts back on allDone.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteModel;
import com.zalvevio.genomics.base.algo.DnaSymbols;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.slf4j.Logger;

public class ChiSquaredCaller extends PileupVariantBuilder {

	public static final String DEFAULT_LABEL_PREFIX = "com.zalvevio.genomics.base" + ".s";
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, DEFAULT_LABEL_PREFIX);
	/**
	 * Slot order used throughout: 0 to 3 for A, C, G, T and 4 for the gap, which holds symbol -1.
	 */
	private static final String nucleotideNames[] = { "A", "C", "G", "T", "-" };

	/**
	 * chiSquaredCutoffs[k] is the upper 1 - alpha quantile of a chi-squared distribution with k
	 * degrees of freedom; slot 0 stays 0.
	 */
	private double chiSquaredCutoffs[];
	private ErrorContext baseContext;
	/**
	 * Clone of baseContext rebuilt in reset; the likelihood steps read its models and tag 6 adds
	 * counts to it.
	 */
	private ErrorContext workContext;
	private MatchIteratorSettings params;
	private double alpha;
	private boolean strandBias;
	private int minAlleleCount;
	private double minFraction;
	private final ForcedReference.CoverageTest errorPolicy;
	/**
	 * Last value given to setDepth, passed to the error policy's coverage test in done(5).
	 */
	private int position;

	public ChiSquaredCaller( ErrorContext errorContext, MatchIteratorSettings params, List<PileupFilter> filters,
	                         List<MappingVariant>[] variantLists, double alpha, boolean strandBias,
	                         ForcedReference.CoverageTest errorPolicy ) {

		super(filters, variantLists);

		this.baseContext = errorContext;
		this.params = params;
		this.alpha = alpha;
		this.strandBias = strandBias;
		this.errorPolicy = errorPolicy;

		// minFraction is the error rate minus 1e-9, so a share exactly equal to the error rate
		// still passes the >= count test and is not "too low".
		this.minAlleleCount = params.getPairedDistance();
		this.minFraction = params.getErrorRate() - 1e-9;

		this.chiSquaredCutoffs = new double[nucleotideNames.length];
		// For example, with alpha 0.05 the cutoff for one degree of freedom is about 3.84.
		for (int index = 1; index < this.chiSquaredCutoffs.length; index++) {
			ChiSquaredDistribution distribution = new ChiSquaredDistribution(index);
			this.chiSquaredCutoffs[index] = distribution.inverseCumulativeProbability(1.0 - this.alpha);
		}

	}

	@Override
	public VariantIteratorNode getParent() {
		return new ChiSquaredCaller(this.baseContext, this.params, this.filters, this.variantLists, this.alpha, this
				.strandBias, this.errorPolicy);
	}

	@Override
	public int getDepth() {
		// Seven passes match the tags 0 through 6 that the accumulator acts on; the accumulator
		// also returns this as its allele index.
		return 7;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public PositionCursor getState() {
		return new ChiSquaredAccumulator();
	}

	private class ChiSquaredAccumulator extends PileupColumn {

		/**
		 * Candidate allele mixes built in done(0) and used by every later pass at the column.
		 */
		private List<CountedDistribution> distributions;
		/**
		 * One summed negative log likelihood per distribution, in the same order, added to on tag
		 * 5.
		 */
		private double[] negLogLikelihoods;
		private int[] symbolCounts;
		/**
		 * Per-read weight of each slot for the current distribution, refilled for every read and
		 * distribution.
		 */
		private double[] scratch;
		/**
		 * Mix with the lowest score from done(5); while null, tag 6 does nothing.
		 */
		private CountedDistribution bestDistribution;

		public ChiSquaredAccumulator() {
			super();
			this.scratch = new double[nucleotideNames.length];
			this.symbolCounts = new int[nucleotideNames.length];
		}

		@Override
		public void init( int leftPosition, int leftClip, int maxInsert, byte symbol ) {

			super.init(leftPosition, leftClip, maxInsert, symbol);
			// Only the symbol counts are cleared; done(0) rebuilds the distributions and the
			// likelihood array.
			for (int index = 0; index < this.symbolCounts.length; index++) {
				this.symbolCounts[index] = 0;
			}
		}

		private void countSymbol( PositionInfo info ) {

			byte symbol = info.getAlternativeSymbol2();
			if (symbol == -2) {
				return;
			}
			// Symbol 4 is skipped while -1 is stored in slot 4, so that slot counts only -1
			// symbols.
			if (symbol == 4) {
				return;
			}
			if (symbol == -1) {
				symbol = 4;
			}
			this.symbolCounts[symbol]++;
		}

		private void accumulateLikelihoods( PositionInfo info, boolean fillInNegLogLike ) {

			byte symbol = info.getAlternativeSymbol2();
			if (symbol == -2) {
				return;
			}
			if (symbol == 4) {
				return;
			}

			// origSymbol picks the error model's probability: -1 reads delProbability, others
			// index nucProbabilities.
			byte origSymbol = info.getReadOrientedSymbol(symbol);
			int errorIndex = 0;
			// For each candidate, every allele in the mix is weighted by its share times the read
			// probability under that allele's model; errorIndex follows the order of
			// negLogLikelihoods.
			for (int distributionIndex = 0; distributionIndex < this.distributions.size(); distributionIndex++) {

				CountedDistribution distribution = this.distributions.get(distributionIndex);

				Arrays.fill(this.scratch, 0.0);
				double probSum = 0.0;
				for (byte index = -1; index <= 3; index++) {
					int modelIndex = modelIndex(info, index);
					double currentProb = distribution.getProbability(modelIndex);
					if (currentProb > 0.0) {
						SiteModel model = workContext.getModel(info, index);
						double readProb;
						if (origSymbol == -1) {
							readProb = model.delProbability;
						} else {
							readProb = model.nucProbabilities[origSymbol];
						}

						// With strand bias on, read probabilities under 0.10 are doubled and
						// capped at 0.10; for example, 0.03 becomes 0.06 and 0.07 becomes 0.10.
						if (strandBias) {
							if (readProb < .10) {
								readProb *= 2.0;
								if (readProb > .10) {
									readProb = .10;
								}
							}
						}

						double probability = readProb * currentProb;
						this.scratch[modelIndex] = probability;
						probSum += probability;
					}
				}
				// Tag 5 adds -log of the read's total probability; tags 1 to 4 add each slot's
				// share, so weights 0.2 and 0.6 (sum 0.8) add 0.25 and 0.75.
				if (fillInNegLogLike) {
					negLogLikelihoods[errorIndex++] -= Math.log(probSum);
				} else {
					for (byte index = 0; index < nucleotideNames.length; index++) {
						distribution.addCount(index, this.scratch[index] / probSum);
					}
				}
			}
		}

		private void addBestCounts( PositionInfo info ) {

			// Tag 6 step: splits one read among the best mix's alleles by posterior share and adds
			// each part to that allele's working model, without the strand-bias adjustment.
			if (this.bestDistribution == null) {
				return;
			}

			byte symbol = info.getAlternativeSymbol2();
			if (symbol == 4 || symbol == -2) {
				return;
			}

			byte origSymbol = info.getReadOrientedSymbol(symbol);
			Arrays.fill(this.scratch, 0.0);
			double probSum = 0.0;
			for (byte index = -1; index <= 3; index++) {
				int modelIndex = modelIndex(info, index);
				double currentProb = this.bestDistribution.getProbability(modelIndex);
				if (currentProb > 0.0) {
					SiteModel model = workContext.getModel(info, index);
					double readProb;
					if (origSymbol == -1) {
						readProb = model.delProbability;
					} else {
						readProb = model.nucProbabilities[origSymbol];
					}
					this.scratch[modelIndex] = readProb * currentProb;
					probSum += this.scratch[modelIndex];
				}
			}
			for (byte index = -1; index <= 3; index++) {
				int modelIndex = modelIndex(info, index);
				if (this.bestDistribution.getProbability(modelIndex) > 0.0) {
					workContext.getModel(info, index).addCount(origSymbol, this.scratch[modelIndex] / probSum);
				}
			}
		}

		/**
		 * -1 goes to gap slot 4; on reverse reads XOR 3 swaps 0 with 3 and 1 with 2, pairing A
		 * with T and C with G.
		 */
		private int modelIndex( PositionInfo info, byte symbol ) {
			if (symbol == -1) {
				return nucleotideNames.length - 1;
			}
			if (info.isReverse()) {
				return symbol ^ 3;
			} else {
				return symbol;
			}
		}

		public void handleMatch( PositionInfo info, int tag ) {

			// The base class sees every read first; the tag then selects the pass.
			super.handleMatch(info, tag);
			if (tag == 0) {
				countSymbol(info);
			} else if (tag <= 4) {
				accumulateLikelihoods(info, false);
			} else if (tag == 5) {
				accumulateLikelihoods(info, true);
			} else if (tag == 6) {
				addBestCounts(info);
			}
		}

		public void handleDelete( PositionInfo info, int tag ) {

			super.handleDelete(info, tag);
			if (tag == 0) {
				countSymbol(info);
			} else if (tag <= 4) {
				accumulateLikelihoods(info, false);
			} else if (tag == 5) {
				accumulateLikelihoods(info, true);
			} else if (tag == 6) {
				addBestCounts(info);
			}

		}

		protected MappingVariant createCallVariant( byte symbol, double probability, double counts ) {
			// counts is the best mix's share for the symbol, so 1.0 means a single-allele mix; at
			// an ambiguous reference such calls are dropped unless the symbol is -1.
			boolean isVariantReference = counts == 1.0;
			boolean isReference = DnaSymbols.isAmbiguous(this.symbol);
			if (isVariantReference && isReference && (symbol != -1)) {
				return null;
			}

			MappingVariant result = super.createVariant(symbol);

			if (result == null) {
				return null;
			}

			result.setProbability(probability);

			return result;
		}

		public void done( int totalInsert ) {

			if (totalInsert == 0) { // At the end of the insert, all the counts
				// have been accumulated
				this.distributions = new ArrayList<CountedDistribution>();

				int minQuality = getMinQuality();
				// Each of the 31 non-zero 5-bit masks is an allele set. A mask is dropped if any
				// chosen allele is under minAlleleCount or minQuality * minFraction reads. For
				// example, mask 5 (bits 0 and 2) with both passing gives "A/G" at 0.5 each.
				int maxAlleles = 1 << nucleotideNames.length;
				for (int alleleIndex = 1; alleleIndex < maxAlleles; alleleIndex++) {
					double current[] = new double[nucleotideNames.length];
					double counts = 0.0;
					StringBuffer name = new StringBuffer();
					int index;
					for (index = 0; index < nucleotideNames.length; index++) {
						if (((alleleIndex >> index) & 1) == 1) {
							if (this.symbolCounts[index] >= ChiSquaredCaller.this.minAlleleCount
							    && this.symbolCounts[index] >= minQuality * ChiSquaredCaller.this.minFraction) {
								current[index] = 1.0;
								counts += 1.0;
								if (name.length() > 0) {
									name.append("/");
								}
								name.append(nucleotideNames[index]);
							} else {
								break;
							}
						}
					}
					// The break above leaves index short of the end, which marks the mask as
					// rejected.
					if (index < nucleotideNames.length) {
						continue;
					}
					for (int currentIndex = 0; currentIndex < nucleotideNames.length; currentIndex++) {
						current[currentIndex] /= counts;
					}

					this.distributions.add(new CountedDistribution(name.toString(), current));
				}

				this.negLogLikelihoods = new double[this.distributions.size()];
			} else if (totalInsert <= 4) { // If at the end of a base then
				// normalize the distributions
				for (int distributionIndex = 0; distributionIndex < this.distributions.size(); distributionIndex++) {
					CountedDistribution distribution = this.distributions.get(distributionIndex);
					distribution.normalize();
				}
			} else if (totalInsert == 5) { // At end of position
				double minChiCutoff = 0.0;
				this.bestDistribution = null;

				// Find the minimum Chi score over the distributions that meet
				// the
				// frequency cutoff
				for (int distributionIndex = 0; distributionIndex < this.distributions.size(); distributionIndex++) {
					CountedDistribution distribution = this.distributions.get(distributionIndex);
					if (isTooLow(distribution)) {
						continue;
					}
					int freedom = distribution.getDegreesOfFreedom();
					// Score is twice the negative log likelihood plus the cutoff for the mix's
					// degrees of freedom; the lowest wins, and ties keep the earlier distribution.
					double chiCutoff = negLogLikelihoods[distributionIndex] * 2.0
					                   + ChiSquaredCaller.this.chiSquaredCutoffs[freedom];
					if (this.bestDistribution == null || chiCutoff < minChiCutoff) {
						this.bestDistribution = distribution;
						minChiCutoff = chiCutoff;
					}
				}

				double alleleProbabilities[] = new double[nucleotideNames.length];
				double totalProb = 0.0;

				// Sum the probabilities of the qualified distributions
				for (int distributionIndex = 0; distributionIndex < this.distributions.size(); distributionIndex++) {
					CountedDistribution distribution = this.distributions.get(distributionIndex);
					if (isTooLow(distribution)) {
						continue;
					}

					int freedom = distribution.getDegreesOfFreedom();
					// Equal to exp(-(score - minScore) / 2), so the best mix weighs 1 and one
					// scoring 2 more weighs about 0.37; an allele's probability is the weight of
					// mixes containing it over totalProb.
					double distributionWeight = Math.exp(-negLogLikelihoods[distributionIndex]
					                                     - (ChiSquaredCaller.this.chiSquaredCutoffs[freedom] - minChiCutoff) / 2.0);
					totalProb += distributionWeight;
					for (int symbolIndex = 0; symbolIndex < nucleotideNames.length; symbolIndex++) {
						if (distribution.getProbability(symbolIndex) > 0) {
							alleleProbabilities[symbolIndex] += distributionWeight;
						}
					}
				}

				// Report variants
				if (ChiSquaredCaller.this.strandBias && this.bestDistribution != null) {
					boolean reported = false;
					for (byte symbolIndex = 0; symbolIndex < nucleotideNames.length; symbolIndex++) {
						// Alleles other than the reference are reported, plus the gap unless the
						// reference itself is -1.
						if (symbolIndex == 4 || symbolIndex != this.symbol) {
							if (symbolIndex != 4 || this.symbol != -1) {
								double fraction = this.bestDistribution.getProbability(symbolIndex);
								if (fraction > 0.0) {
									byte symbol = symbolIndex == 4 ? -1 : symbolIndex;
									reported |= createCallVariant(symbol, alleleProbabilities[symbolIndex] / totalProb,
									                              fraction) != null;
								}
							}
						}

					}

					// When something was reported or the policy covers this position, the
					// reference is also called; if only the policy triggered it, the call is
					// marked as forced reference.
					if (reported
					    || ChiSquaredCaller.this.errorPolicy.covers(ChiSquaredCaller.this.position, this.symbol,
					                                                this.position)) {
						MappingVariant call = null;
						if (this.symbol <= 3) {
							// A -1 reference reads gap slot 4.
							byte index = this.symbol == -1 ? 4 : this.symbol;
							double fraction = this.bestDistribution.getProbability(index);
							if (fraction > 0.0) {
								double prob = alleleProbabilities[index] / totalProb;
								call = createCallVariant(this.symbol, prob, fraction);
							}
						}
						if (call != null && !reported) {
							ForcedReference.setForcedReference(call);
						}

						logCandidates();
					}
				}
			}
			// The base class done runs for every tag.
			super.done(totalInsert);
		} // done method


		private void logCandidates() {

			// Text is built only when trace logging is on; each distribution is listed with its
			// score or "too low".
			if (!logger.isTraceEnabled()) {
				return;
			}

			String message;
			try (StringWriter sw = new StringWriter();
			     PrintWriter pout = new PrintWriter(sw)) {

				pout.println();

				for (int distributionIndex = 0; distributionIndex < this.distributions.size(); distributionIndex++) {
					CountedDistribution distribution = this.distributions.get(distributionIndex);
					pout.print(distribution.toString());
					if (isTooLow(distribution)) {
						pout.println(" - too low");
						continue;
					}
					int freedom = distribution.getDegreesOfFreedom();
					double chiCutoff = this.negLogLikelihoods[distributionIndex] * 2.0
					                   + ChiSquaredCaller.this.chiSquaredCutoffs[freedom];
					pout.println(" - " + chiCutoff);
				}

				message = sw.toString();

			} catch ( IOException ioe ) {
				message = "Error closing sw";
			}
			logger.trace(message);
			return;
		}

		/**
		 * Too low when any allele in the mix has a share below minFraction; with minFraction near
		 * 0.3, an even three-allele mix (0.333) passes but a four-allele one (0.25) does not.
		 */
		private boolean isTooLow( CountedDistribution distribution ) {

			for (int index = 0; index < nucleotideNames.length; index++) {
				if ((distribution.getProbability(index) > 0.0)
				    && distribution.getProbability(index) < ChiSquaredCaller.this.minFraction) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int getAlleleIndex() {
			return ChiSquaredCaller.this.getDepth();
		}

		@Override
		public boolean isTerminal() {
			return false;
		}

		@Override
		protected void clearCounts() {}
	} // ChiSquaredAccumulator inner class

	public void setDepth( int matchPos ) {
		// Records the match position for the coverage test in done(5).
		super.setDepth(matchPos);
		this.position = matchPos;
	}


	public void reset( int matchLength, int refLength, boolean isReverse ) {

		super.reset(matchLength, refLength, isReverse);

		// Each match gets a fresh clone with non-base counts cleared, so tag 6 counts start from
		// zero.
		try {
			this.workContext = this.baseContext.clone();
		} catch ( CloneNotSupportedException cne ) {
			throw new IllegalArgumentException(cne);
		}

		this.workContext.resetNonBaseCounts();
	}

	/**
	 * Merges the clone's non-base counts into the base context on allDone, then passes completion
	 * on.
	 */
	private class NonBaseResult implements IteratorResult {

		private ErrorContext counts;
		private IteratorResult next;

		public NonBaseResult( ErrorContext counts, IteratorResult next ) {
			this.counts = counts;
			this.next = next;
		}

		public void allDone() {
			baseContext.transferNonBaseCounts(this.counts);
			this.next.allDone();
		}
	} // NonBaseResult class

	public IteratorResult getResult() {
		// Counts are merged back only when strand bias is off.
		if (!this.strandBias) {
			return new NonBaseResult(this.workContext, super.getResult());
		}
		return super.getResult();
	}
}

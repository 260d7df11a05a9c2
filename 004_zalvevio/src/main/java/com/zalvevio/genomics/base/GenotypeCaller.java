/*
 * Calls genotypes per pileup column from posterior probabilities over the site types of a cloned
 * SNP model. Each read passes through handleMatch or handleDelete into a likelihood accumulator
 * that init creates for the column. done normalises it and skips the column when the reference
 * holds enough posterior share. Otherwise it reports the most probable selectable report type as
 * homozygous or heterozygous variants. The count model is cloned once in the constructor and
 * shared by all accumulators of this caller.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ReportType;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteType;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SnpModel;
import com.zalvevio.genomics.base.algo.DnaSymbols;

import java.util.List;

public class GenotypeCaller extends PileupVariantBuilder {

	private SnpModel model;
	private SnpModel countModel;
	/**
	 * Columns whose reference share is at least 1 - threshold are not called; for example, 0.01
	 * requires 0.99.
	 */
	private final double threshold;

	public GenotypeCaller( SnpModel model, List<PileupFilter> filters, List<MappingVariant> variantLists[], double threshold ) {

		super(filters, variantLists);
		try {
			this.countModel = (SnpModel) model.clone();
		} catch ( CloneNotSupportedException cne ) {
			throw new IllegalArgumentException("Clone not supported");
		}
		this.model = model;
		this.threshold = threshold;
	}

	public VariantIteratorNode getParent() {
		return new GenotypeCaller(this.model, this.filters, this.variantLists, this.threshold);
	}

	public int getDepth() {
		return 1;
	}

	public boolean isLeaf() {
		return false;
	}

	public PositionCursor getState() {
		return new GenotypeAccumulator();
	}

	public IteratorResult getResult() {
		return super.getResult();
	}

	private class GenotypeAccumulator extends PileupColumn {

		private SiteLikelihoodAccumulator accumulator;

		public GenotypeAccumulator() {}

		public void init( int leftPosition, int leftClip, int maxInsert, byte symbol ) {
			super.init(leftPosition, leftClip, maxInsert, symbol);
			// A new accumulator per column, starting from freshly initialised log likelihoods.
			this.accumulator = new SiteLikelihoodAccumulator(countModel);
			this.accumulator.initLogLikelihoods();
		} //	Init Method

		public void handleMatch( PositionInfo info, int state ) {
			super.handleMatch(info, state);
			this.accumulator.accumulate(info, state);
		}

		public void handleDelete( PositionInfo info, int deletePos ) {
			super.handleDelete(info, deletePos);
			this.accumulator.accumulate(info, deletePos);
		}

		protected MappingVariant createGenotypeVariant( byte symbol, double probability, Zygosity zygosity, String genotype ) {

			boolean isHomozygous = zygosity == Zygosity.Homozygous;
			boolean isReference = DnaSymbols.isAmbiguous(this.symbol);
			// A homozygous call at an ambiguous reference is dropped unless the symbol is -1.
			if (isHomozygous && isReference && (symbol != -1)) {
				return null;
			}

			MappingVariant result = super.createVariant(symbol);
			if (result != null) {
				result.setProbability(probability);
				result.addAnnotation("Hyper-allelic", "no");
				// The genotype string is added only when ploidy is above 1.
				if (countModel.ploidy > 1) {
					result.addAnnotation("Genotype", genotype);
				}
			}

			return result;
		}

		public void done( int totalInsert ) {

			this.accumulator.normalizeAndCount(totalInsert);

			double referenceFraction = 0.0;
			// Sums the posteriors of simple site types equal to the reference, with index
			// following siteTypes order; references above 3 keep a share of 0.
			if (this.symbol <= 3) {
				int index = 0;
				for ( SiteType type : countModel.siteTypes ) {
					if (type.isSimple() && type.getSymbol() == this.symbol) {
						referenceFraction += this.accumulator.posteriors[index];
					}
					index++;
				}
			}
			referenceFraction /= this.accumulator.total;

			double threshold = 1.0 - GenotypeCaller.this.threshold;

			if (referenceFraction >= threshold) {
				super.done(totalInsert);
				return;
			}

			ReportType altType = null;
			double altFraction = 0.0;
			// Picks the selectable report type with the largest share; ties keep the earlier one,
			// and if every share is 0, altType stays null.
			for ( ReportType type : countModel.reportTypes ) {
				double fraction = 0.0;
				for ( int index : type.indices ) {
					fraction += this.accumulator.posteriors[index];
				}
				fraction /= this.accumulator.total;
				if (type.isSelectable() && fraction > altFraction) {
					altFraction = fraction;
					altType = type;
				}
			}

			if (altType == null) {
				super.done(totalInsert);
				return;
			}

			// A one-symbol type equal to the reference (the gap when it is -1) is not a variant.
			if (altType.getTypeCount() == 1) {
				if ((this.symbol == -1 && altType.getGapIndex() != -1)
				    || (this.symbol != -1 && altType.getSymbolIndex(this.symbol) != -1)) {
					super.done(totalInsert);
					return;
				}
			}

			Zygosity zygosity = Zygosity.Homozygous;
			if (altType.getTypeCount() > 1) {
				zygosity = Zygosity.Heterozygous;
			}

			boolean foundAlt = false;
			boolean hasGenotype = false;
			// Alternative symbols are reported first; the reference inside a heterozygous genotype
			// is reported only if at least one alternative variant was created.
			for ( int typePos = 0; typePos < altType.getTypeCount(); typePos++ ) {
				byte symbol = altType.convertIndex(typePos);
				if (symbol == this.symbol) {
					hasGenotype = true;
				} else {
					foundAlt |= (null != createGenotypeVariant(symbol, altFraction, zygosity, altType.toString()));
				}

			}

			if (hasGenotype && foundAlt) {
				createGenotypeVariant(this.symbol, altFraction, zygosity, altType.toString());
			}

			super.done(totalInsert);
		} // Done Method


		@Override
		public int getAlleleIndex() {
			return GenotypeCaller.this.getDepth();
		}

		@Override
		public boolean isTerminal() {
			return false;
		}

		@Override
		protected void clearCounts() {
			return;
		}

	} // GenotypeAccumulator inner class


} // GenotypeCaller class

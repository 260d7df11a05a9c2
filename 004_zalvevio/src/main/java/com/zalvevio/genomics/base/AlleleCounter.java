/*
 * Counts, per pileup column, how often each symbol occurs among the reads, then decides whether
 * the column yields variants. getState hands out an accumulator. init zeroes its counts, and
 * handleMatch and handleDelete both feed reads into countAllele. done counts the symbols that pass
 * the filters. It stays quiet when that single symbol is the reference, or when one symbol passes
 * at an ambiguous reference. Otherwise it asks the base class for a variant per symbol and
 * annotates each one as hyper-allelic or not.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.genomics.base.algo.DnaSymbols;

import java.util.List;

public class AlleleCounter extends PileupVariantBuilder {

	/**
	 * Number of passing symbols above which a variant is annotated "yes"; the test is strict, so a
	 * count equal to the threshold gives "no".
	 */
	private int threshold;

	public AlleleCounter( int threshold, List<PileupFilter> filters, List<MappingVariant> variantLists[] ) {

		super(filters, variantLists);
		this.threshold = threshold;
	}

	public int getDepth() {
		return 1;
	}

	public boolean isLeaf() {
		return false;
	}

	public PositionCursor getState() {
		return new AlleleAccumulator();
	}

	public VariantIteratorNode getParent() {
		return new AlleleCounter(this.threshold, this.filters, this.variantLists);
	}

	private class AlleleAccumulator extends PileupColumn {

		/**
		 * Six slots: symbols 0 to 4 use their own index and -1 is stored in slot 5.
		 */
		private int alleleCounts[];
		/**
		 * Set true by init and cleared in done as soon as any variant is created; isTerminal
		 * reports it.
		 */
		private boolean active;

		public AlleleAccumulator() {
			super();
			this.alleleCounts = new int[6];
		}

		public void init( int leftPosition, int leftClip, int maxInsert, byte symbol ) {
			super.init(leftPosition, leftClip, maxInsert, symbol);
			// Counts are zeroed here, so each init starts the column from empty; clearCounts does
			// nothing.
			for (int index = 0; index < this.alleleCounts.length; index++) {
				this.alleleCounts[index] = 0;
			}
			this.active = true;

		}

		protected void countAllele( PositionInfo info ) {

			// Every read goes to the base pileup with tag 0 before the symbol check, so skipped -2
			// symbols are still piled up.
			super.addPileup(info, 0);
			byte symbol = info.getAlternativeSymbol2();
			if (symbol == -2) {
				return;
			}
			if (symbol == -1) {
				symbol = 5;
			}
			this.alleleCounts[symbol]++;
		}

		public void handleMatch( PositionInfo info, int state ) {
			countAllele(info);
		}

		public void handleDelete( PositionInfo info, int deletePos ) {
			countAllele(info);
		}

		public boolean isTerminal() {
			return this.active;
		}

		protected MappingVariant makeVariant( byte symbol, int alleleCount ) {

			MappingVariant result = super.createVariant(symbol);

			if (result == null) {
				return null;
			}
			result.addAnnotation("Hyper-allelic",
			                     alleleCount > AlleleCounter.this.threshold ? "yes" : "no");

			return result;
		}

		public void done( int totalInsert ) {

			int alleleCount = 0;
			boolean foundAllele = false;
			// Symbols -1 through 4 are tested; for example, if only the reference symbol passes,
			// alleleCount is 1 and foundAllele is true.
			for (byte symbol = -1; symbol <= 4; symbol++) {
				if (passesFilters(symbol)) {
					alleleCount++;
					if (symbol == this.symbol) {
						foundAllele = true;
					}
				}
			}

			// One passing symbol that is the reference, or any single symbol at an ambiguous
			// reference, creates no variant and leaves active true.
			if (alleleCount == 1 && (foundAllele || DnaSymbols.isAmbiguous(this.symbol))) {
				super.done(totalInsert);
				return;
			}

			// Every symbol is offered with the same total alleleCount, so all variants from this
			// column carry the same annotation.
			for (byte symbol = -1; symbol <= 4; symbol++) {
				if (makeVariant(symbol, alleleCount) != null) {
					this.active = false;
				}
			}

			super.done(totalInsert);
		}

		/**
		 * Empty override: counts are only reset by init.
		 */
		@Override
		protected void clearCounts() {}

	} // AlleleAccumulator inner class


}

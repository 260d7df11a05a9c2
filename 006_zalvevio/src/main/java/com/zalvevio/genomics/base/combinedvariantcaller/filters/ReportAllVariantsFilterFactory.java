/*
 * Builds one-round column filters that count the alternative symbols seen in a column and, when
 * the column ends, report each symbol the inherited filter logic accepts, tagging each variant
 * with a Hyper-allelic annotation. The factory holds the variant cap and passes the filter list
 * and the full SNP lists to its base class. Each created filter keeps its own counts and column
 * state: init resets them, handleMatch and handleDelete fill them, and done turns them into
 * variants.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.genomics.base.combinedvariantcaller.VariantCallerCommons;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;

import java.util.List;

public class ReportAllVariantsFilterFactory extends AbstractVariantFilterFactory {

	private int maxVariants;

	public ReportAllVariantsFilterFactory(int maxVariants, List<VariantFilter> filterList, List<MappingVariant>[] fullSnpLists) {
		super(filterList, fullSnpLists);
		this.maxVariants = maxVariants;
	}

	@Override
	public int getRoundCount() {
		return 1;
	}

	@Override
	public boolean requireOneGap() {
		return false;
	}

	@Override
	public ColumnFilter createColumnFilter() {
		return new ReportAllVariantsFilter();
	}

	@Override
	public ColumnFilterFactory createCopy() {
		// The copy receives the same list references, not copies of the lists.
		return new ReportAllVariantsFilterFactory(maxVariants, filterList, fullSnpLists);
	}

	private class ReportAllVariantsFilter extends AbstractVariantFilter {

		/**
		 * Indexed by symbol: slots 0 to 4 hold symbols 0 to 4, slot 5 holds symbol -1, and -2 is
		 * not counted.
		 */
		private int[] reportAllCounts = new int[6];

		private boolean isColumnDone;

		public ReportAllVariantsFilter() {
			super();
		}

		@Override
		public void init(int position, int subPosition, int maxInsert, byte mainSymbol) {
			super.init(position, subPosition, maxInsert, mainSymbol);
			for (int i = 0; i < reportAllCounts.length; i++) {
				reportAllCounts[i] = 0;
			}
			// Stays true unless done reports at least one variant, so isDone returns false only
			// for columns that produced output.
			isColumnDone = true;
		}

		protected void handle(PositionInfo info) {
			super.handle(info, 0);

			byte symbol = info.getAlternativeSymbol2();
			if (symbol == -2) {
				return;
			}
			byte symbolIndex;
			if (symbol == -1) {
				symbolIndex = 5;
			} else {
				symbolIndex = symbol;
			}
			reportAllCounts[symbolIndex]++;
		}

		@Override
		public void handleMatch(PositionInfo info, int round) {
			handle(info);
		}

		@Override
		public void handleDelete(PositionInfo info, int round) {
			handle(info);
		}

		@Override
		public boolean isDone() {
			return isColumnDone;
		}

		protected MappingVariant reportVariant(byte symbol, int reportCount) {
			MappingVariant variant = super.reportVariant(symbol);

			if (variant == null) {
				return null;
			}

			// Example: with maxVariants 2, three reported symbols give reportCount 3 > 2 and
			// "yes"; exactly two give "no".
			String hyperAllegicValue = (reportCount > maxVariants ? "yes" : "no");
			variant.addAnnotation("Hyper-allelic", hyperAllegicValue);


			return variant;
		}

		@Override
		public void done(int round) {

			int reportCount = 0;
			boolean reportMain = false;

			for (byte sym = -1; sym <= 4; sym++) {

				if (willReport(sym)) {
					reportCount++;
					if (sym == mainSymbol) {
						reportMain = true;
					}
				}
			}

			// When the single reported symbol is the main symbol, or the reference is unknown, no
			// variants are produced here; only the base done runs and isColumnDone stays true.
			if (reportCount == 1 && (reportMain || VariantCallerCommons.isReferenceUnknown(mainSymbol))) {
				super.done(round);
				return;
			}

			// reportCount is the number of symbols that passed willReport, so every variant in the
			// column carries the same Hyper-allelic value.
			for (byte sym = -1; sym <= 4; sym++) {
				if (reportVariant(sym, reportCount) != null) {
					isColumnDone = false;
				}
			}
			super.done(round);
		}

		@Override
		protected void free() {
		}

	}

}

/*
 * Collects per-symbol statistics for one alignment column and turns the symbols that pass every
 * configured VariantFilter into MappingVariant records. Reads arrive through
 * handleMatch/handleDelete, are buffered until the last read at the position, and then are tallied
 * in two ways. Alternative symbol 1 feeds the read counts and the strand counts. Alternative
 * symbol 2 feeds the filtered counts, qualities, read-position bins and distinct start/end sets.
 * reportVariant checks each symbol once against the filter list and appends the variants it builds
 * to a per-subproblem list, which the IteratorResult later appends to the list chosen by
 * setMappingIndex.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.PositionInfoValue;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantInfo;
import com.zalvevio.genomics.base.combinedvariantcaller.util.MannWhitneyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Precision;
import org.eclipse.collections.api.map.primitive.MutableIntIntMap;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.api.tuple.primitive.IntIntPair;
import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;
import org.eclipse.collections.impl.set.mutable.primitive.IntHashSet;

public abstract class AbstractVariantFilterFactory
implements ColumnFilterFactory
{
	/**
	 * Symbol reported in place of the conflict symbol 4.
	 */
	protected static final byte AMBIGUOUS_SYMBOL = AlphabetTools.getDnaAlphabet().getMostAmbiguousSymbolIndex();

	/**
	 * One instance is reused across columns: init must be called for each column before reads are
	 * handled, because every array is indexed by symbol and only reset there.
	 */
	protected abstract class AbstractVariantFilter
	implements ColumnFilter,VariantInfo
	{
		/**
		 * Index that getIndexSymbol gives to the gap symbol -1, so that gaps share the six-slot
		 * arrays with symbols 0..4.
		 */
		private static final int GAP_SYMBOL_INDEX = 5 ;
		protected byte mainSymbol;

		/**
		 * Filtered counts keyed by alternative symbol 2; they drive the reported count and
		 * getCoverage.
		 */
		private int[] counts = new int[6];

		// total counts independent of filters
		private int[] readCounts = new int[6] ;

		protected int position ;
		protected int subPosition ;
		/**
		 * Strand counts keyed by alternative symbol 1, so like readCounts they include reads that
		 * have no symbol 2.
		 */
		private int[] reportForwardCountsBySymbol = new int[6];
		private int[] reportReverseCountsBySymbol = new int[6];

		/**
		 * Second dimension is the read-position fifth (0..4) in which the base fell.
		 */
		private int[][] forwardBinCounts = new int[6][5] ;
		private int[][] reverseBinCounts = new int[6][5];

		/**
		 * Caches the filter decision per symbol index so each column runs the filter list at most
		 * once per symbol.
		 */
		private boolean filterDone[] = new boolean[6] ;
		private boolean willReport[] = new boolean[6] ;

		/**
		 * Distinct alignment start and end positions per symbol, with the pair swapped for reverse
		 * reads.
		 */
		private MutableIntSet[] startSets = new MutableIntSet[6] ;
		private MutableIntSet[] endSets = new MutableIntSet[6] ;

		/**
		 * Maps a base quality to the number of symbol-2 observations with that quality.
		 */
		private MutableIntIntMap[] qualitiesBySymbol = new MutableIntIntMap[6] ;

		/**
		 * Reads buffered for the current position until the last of them has arrived.
		 */
		private List<PositionInfoValue> positionInfoValues;

		public AbstractVariantFilter()
		{
			for (int i = 0;i< startSets.length;i++) {
				startSets[i] = new IntHashSet() ;
				endSets[i] = new IntHashSet() ;
				qualitiesBySymbol[i] = new IntIntHashMap() ;
			}

			this.positionInfoValues = CreateList.of();
		}

		public void init(final int position, final int subPosition, final int maxInsert,final byte mainSymbol)
		{
			this.position = position;
			this.mainSymbol = mainSymbol;
			this.subPosition = subPosition ;
			for (int i = 0;i<counts.length;i++) {
				counts[i] = 0 ;
				readCounts[i] = 0 ;
				filterDone[i] = false;
				willReport[i] = false ;
			}
			for (int i = 0;i<reportForwardCountsBySymbol.length;i++) {
				reportForwardCountsBySymbol[i] = 0 ;
				reportReverseCountsBySymbol[i] = 0 ;
			}
			for (int i = 0;i<forwardBinCounts.length;i++)
				for (int j = 0;j<forwardBinCounts[i].length;j++)
					forwardBinCounts[i][j] = reverseBinCounts[i][j] = 0 ;
			for (int i = 0;i< startSets.length;i++) {
				startSets[i].clear() ;
				endSets[i].clear() ;
				qualitiesBySymbol[i].clear() ;
			}

			this.positionInfoValues.clear();
		}

		protected void free()
		{
			for (int i = 0;i< startSets.length;i++) {
				startSets[i].clear() ;
				endSets[i].clear() ;
				qualitiesBySymbol[i].clear() ;
			}
		}

		/**
		 * Ignores conflicts; symbol -2 on either side stops the tally at that stage, so a read can
		 * count in readCounts without counting in counts.
		 */
		private void handle(PositionInfoValue info)
		{
			if (!info.isConflict()) {
				final byte symbol1 = info.getAlternativeSymbol1();
				if (symbol1==-2)
					return ;

				// Also guarantees bin below is at most 4: readPosition 99 of length 100 gives
				// 5*99/100 = 4.
				if (!(info.getReadPosition()<info.getReadLength()))
					return ;

				byte symbol1Index = getIndexSymbol(symbol1) ;
				readCounts[symbol1Index]++;
				if (info.isReverse())
					reportReverseCountsBySymbol[symbol1Index]++ ;
				else
					reportForwardCountsBySymbol[symbol1Index]++ ;
				final byte symbol2 = info.getAlternativeSymbol2();
				if (symbol2==-2)
					return ;

				byte symbol2Index = getIndexSymbol(symbol2) ;

				int quality = info.getQuality() ;
				// Quality -1 means none is known, so such reads count but do not affect average
				// quality or BaseQRankSum.
				if (quality!=-1)
					qualitiesBySymbol[symbol2Index].addToValue(quality, 1) ;
				int bin = 5*info.getReadPosition()/info.getReadLength() ;
				if (info.isReverse())
					reverseBinCounts[symbol2Index][bin]++;
				else
					forwardBinCounts[symbol2Index][bin]++;

				counts[symbol2Index]++;

				int startPos = info.getAlignmentStartPosition() ;
				int endPos =  info.getAlignmentEndPosition() ;
				// For reverse reads the ends are exchanged so that start and end are taken in the
				// read's own direction.
				if (info.isReverse()) {
					int tmp = startPos ;
					startPos = endPos ;
					endPos = tmp ;
				}
				startSets[symbol2Index].add(startPos) ;
				endSets[symbol2Index].add(endPos) ;
			}
		}

		/**
		 * Only round 0 is tallied; later rounds are ignored. When the buffered read reports one
		 * remaining alignment, the group is resolved, handled in arrival order and cleared.
		 */
		protected void handle(PositionInfo info, int round)
		{
			if (round==0) {
				PositionInfoValue positionInfoValue = new PositionInfoValue(info);
				positionInfoValues.add(positionInfoValue);

				if(positionInfoValue.getRemainingAlignmentsAtPosition()==1) {
					resolveLastReadNotCountableAndAllOtherReadsSkipped(positionInfoValues);

					// Process the buffered data
					positionInfoValues.stream().forEach(elm -> this.handle(elm));

					// And clear it for the next position/block
					positionInfoValues.clear();
				}
			}
		}

		public void handleMatch(PositionInfo info, int round)
		{
			handle(info,round);
		}

		public void handleDelete(PositionInfo info, int round)
		{
			handle(info,round);
		}

		/**
		 * Sets and quality maps are released only after the final round, since reportVariant still
		 * reads them earlier.
		 */
		public void done(int round)
		{
			if (round==getRoundCount()-1) {
				free() ;
			}
		}

		/**
		 * Symbol 4 is never reported. Otherwise the first call runs every filter and stops at the
		 * first rejection; later calls return the cached answer.
		 */
		protected boolean willReport(final byte symbol)
		{
			if (symbol==4)
				return false;

			int symbolIndex = getIndexSymbol(symbol);

			if (!filterDone[symbolIndex]){
				filterDone[symbolIndex] = true;
				willReport[symbolIndex] = true;
				for (final VariantFilter filter : filterList)
					if (!filter.acceptVariant(this,symbol)) {
						willReport[symbolIndex] = false;
						break;

					}

			}

			return willReport[symbolIndex];


		}

		/**
		 * Returns null when the symbol is filtered out. A mainSymbol of -1 marks an insert column,
		 * giving a ReferenceInsertion for gap -1 and an Insertion otherwise. Else gap gives a
		 * one-base Deletion of mainSymbol, the same symbol gives a ReferenceSnv, and any other
		 * gives an Snv.
		 */
		protected MappingVariant reportVariant(final byte symbol)
		{
			if (!willReport(symbol))
				return null ;

			SequenceAlteration alt;
			byte reportSymbol;
			if (symbol==4) {
				reportSymbol = AbstractVariantFilterFactory.AMBIGUOUS_SYMBOL;
			} else
				reportSymbol = symbol;
			if (mainSymbol==-1)
				if (symbol==-1)
					alt = new ReferenceInsertion(position);
				else
					alt = new Insertion(position, new byte[]{reportSymbol});
			else {
				if (symbol==-1)
					alt = new Deletion(position,1,new byte[]{mainSymbol});
				else if (symbol==mainSymbol) {
					alt = new ReferenceSnv(position, mainSymbol);
				}
				else
					alt = new Snv(position,reportSymbol,mainSymbol);
			}


			byte symbolIndex = this.getIndexSymbol(symbol);

			MappingVariant var = new MappingVariant(alt, LinkageGroupImpl.createLinkageGroupNone());
			var.setCount(counts[symbolIndex]);
			// Coverage is the total of filtered counts over all six indices, gaps included.
			var.setCoverage(getCoverage());
			var.addAnnotation("Read coverage", getReadCoverage());
			var.addAnnotation("Read count", getReadCount(symbol));
			var.addAnnotation("Forward read coverage", ReadCoverages.getForwardReadCoverage(this));
			var.addAnnotation("Reverse read coverage",ReadCoverages.getReverseReadCoverage(this));
			var.setForwardCount(reportForwardCountsBySymbol[symbolIndex]);
			var.setReverseCount(reportReverseCountsBySymbol[symbolIndex]);
			var.setAverageQuality(getAverageQuality(symbolIndex)) ;
			var.addAnnotation("# unique start positions",startSets[symbolIndex].size()) ;
			var.addAnnotation("# unique end positions", endSets[symbolIndex].size());
			if (subPosition!=-1)
				var.addAnnotation("subPosition",subPosition);
			// BaseQRankSum compares this symbol's qualities with the main symbol's. It needs a
			// main base 0..3, a main symbol that itself passes the filters, and qualities on both
			// sides, and is rounded to two decimals.
			if (mainSymbol<=3 && reportSymbol!=mainSymbol) {
				if (willReport(mainSymbol)) {
					int mainSymbolIndex = getIndexSymbol(mainSymbol);
					if (!qualitiesBySymbol[mainSymbolIndex].isEmpty() && !qualitiesBySymbol[symbolIndex].isEmpty()) {
						var.addAnnotation("BaseQRankSum", Precision.round(MannWhitneyUtil.calcMannWhitneyZ(qualitiesBySymbol[symbolIndex],qualitiesBySymbol[mainSymbolIndex]),2)) ;
					}
				}
			}
			var.addAnnotation("Read position test probability",ReadPositionVariantFilter.getTestProbability(this,symbolIndex)) ;
			var.addAnnotation("Read direction test probability",ReadDirectionVariantFilter.getTestProbability(this,symbolIndex)) ;
			// Added to the current subproblem's list, which getResult later hands on.
			snpList.add(var);
			return var;
		}

		/**
		 * Weighted mean over the histogram, e.g. {30→2, 20→1} gives 80/3. With no recorded
		 * qualities it is 0/0, which is NaN.
		 */
		private double getAverageQuality(int symbolIndex)
		{
			long totalQuality = 0 ;
			long totalBasesWithQuality = 0 ;
			for(IntIntPair entry : qualitiesBySymbol[symbolIndex].keyValuesView()) {
				long quality = entry.getOne() ;
				long counts = entry.getTwo() ;
				totalQuality += quality * counts ;
				totalBasesWithQuality += counts ;
			}
			return (double)(totalQuality)/totalBasesWithQuality ;
		}

		public int getRoundCount()
		{
			return AbstractVariantFilterFactory.this.getRoundCount() ;
		}

		/**
		 * Maps gap -1 to slot 5; any other value is used as its own index, so callers must pass -1
		 * or 0..4.
		 */
		private byte getIndexSymbol(final byte symbol)
		{
			if (symbol==-1)
				return GAP_SYMBOL_INDEX;
			else
				return symbol ;
		}

		public int getPosition()
		{
			return position;
		}

		public int getSubPosition()
		{
			return this.subPosition ;
		}

		public int getForwardCount(final byte symbolIndex)
		{
			return reportForwardCountsBySymbol[getIndexSymbol(symbolIndex)];
		}

		public int getReverseCount(final byte symbolIndex)
		{
			return reportReverseCountsBySymbol[getIndexSymbol(symbolIndex)];
		}

		public int getCount(final byte symbolIndex)
		{
			return counts[getIndexSymbol(symbolIndex)];
		}

		/**
		 * Sums filtered counts over all symbol slots, including gaps.
		 */
		public int getCoverage()
		{
			int coverage = 0;
			for (int i=0;i<counts.length;i++)
				coverage += this.counts[i];
			return coverage;
		}

		public int getReadCount(final byte symbolIndex)
		{
			return readCounts[getIndexSymbol(symbolIndex)] ;
		}

		/**
		 * Loops over counts.length but sums readCounts; both arrays have six slots.
		 */
		public int getReadCoverage()
		{
			int readCoverage = 0;
			for (int i=0;i<counts.length;i++) {
				readCoverage += this.readCounts[i];
			}
			return readCoverage;
		}

		public int getForwardPositionBinCount(final byte symbol,final int index)
		{
			return forwardBinCounts[getIndexSymbol(symbol)][index] ;
		}

		public int getReversePositionBinCount(final byte symbol,final  int index)
		{
			return reverseBinCounts[getIndexSymbol(symbol)][index] ;
		}


	}

	/**
	 * Fresh per init call and filled by reportVariant.
	 */
	private List<MappingVariant> snpList;
	/**
	 * One destination list per mapping index; setMappingIndex selects which one allDone appends
	 * to.
	 */
	protected List<MappingVariant>[] fullSnpLists;
	private List<MappingVariant> fullSnpList;
	protected List<VariantFilter> filterList;
	public AbstractVariantFilterFactory(final List<VariantFilter> filterList,final List<MappingVariant>[] fullSnpLists)
	{
		this.filterList = filterList;
		this.fullSnpLists = fullSnpLists;
	}

	/**
	 * Must be called before allDone runs, otherwise fullSnpList is unset.
	 */
	public void setMappingIndex(int index)
	{
		this.fullSnpList = this.fullSnpLists[index];
	}

	public void init(int start, int end, boolean skipLastInsert)
	{
		this.snpList = new ArrayList<MappingVariant>();
	}

	public class InitIteratorResult
	implements IteratorResult
	{
		private List<MappingVariant> snpList ;

		public InitIteratorResult(final List<MappingVariant> snpList)
		{
			this.snpList = snpList ;
		}

		/**
		 * Appends this subproblem's variants to the list chosen by the factory's latest
		 * setMappingIndex call.
		 */
		public void allDone()
		{
			fullSnpList.addAll(snpList);
		}

	}

	public IteratorResult getResult()
	{
		return new InitIteratorResult(this.snpList);
	}

	/**
	 * Handles a group whose last read has neither symbol and whose other reads all have symbol 1
	 * but no symbol 2. Then the second-last read's symbol 2 is set from its symbol 1, so one read
	 * of the group enters the filtered counts. Lists shorter than two, or with a second read
	 * marked last, are left as they are.
	 */
	public static void resolveLastReadNotCountableAndAllOtherReadsSkipped(List<PositionInfoValue> l)
	{
		if (l!=null && l.size()>1) {
			PositionInfoValue lastRead = l.get(l.size()-1);
			if (lastRead.getRemainingAlignmentsAtPosition()!=1)
				return;

			final byte lastAlt2 = lastRead.getAlternativeSymbol2();
			final byte lastAlt1 = lastRead.getAlternativeSymbol1();
			final boolean lastNotCountable = lastAlt2 == -2 && lastAlt1 == -2;
		if (lastNotCountable) {
				boolean othersSkippedByOverlapFilter = true;
				for (int i=0 ; i<l.size()-1 ; i++) {
					PositionInfoValue read = l.get(i);
					if (read.getRemainingAlignmentsAtPosition()==1)
						return;

					byte alt2 = read.getAlternativeSymbol2();
					byte alt1 = read.getAlternativeSymbol1();
					boolean readSkippedByOverlapFilter = alt2==-2 && alt1!=-2;
					othersSkippedByOverlapFilter = othersSkippedByOverlapFilter && readSkippedByOverlapFilter;
				}
				if (othersSkippedByOverlapFilter) {
					// Only one, so just make sure we know what the rest of the group looked like
					PositionInfoValue secondLastRead = l.get(l.size()-2);

					secondLastRead.setAlternativeSymbol2toAlternativeSymbol1();
				}
			}
		}
	}

}

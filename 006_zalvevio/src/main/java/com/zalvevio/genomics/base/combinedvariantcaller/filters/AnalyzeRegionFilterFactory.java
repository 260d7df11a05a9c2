/*
 * Analyzes reads inside pre-computed variant regions and collects the region variants that meet
 * minimum coverage, count and frequency thresholds. For each column, a RegionCountFilter finds the
 * region covering the position, feeds each read's symbols to it, and tells it when a read enters
 * or leaves the region. Region reads are tracked per round through currentRegion and
 * currentAlignmentIndex. After the last round, once a region reports done at a column, its
 * variants are filtered into the per-subproblem list that getResult hands to the list chosen by
 * setMappingIndex.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.iterator.AlignmentInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.DelayPositionHandler;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.RequirementInfo;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.RegionColumnFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VarRegion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AnalyzeRegionFilterFactory
implements RegionColumnFilterFactory
{
	/**
	 * Region lists per mapping index; each list is binary-searched by position.
	 */
	private List<VarRegion>[] regions;
	private List<VarRegion> currentRegions;
	/**
	 * Region whose read is open in each round, or null. endRead closes it when the read leaves the
	 * region or a new alignment starts.
	 */
	private VarRegion[] currentRegion;
	private int[] currentAlignmentIndex;
	/**
	 * Strand and oriented ends of the open read; unlike currentRegion these are single fields
	 * shared by all rounds.
	 */
	private int startPos ;
	private int endPos ;
	private boolean isReverse;
	private List<MappingVariant>[] fullSnpLists;
	private List<MappingVariant> fullSnpList;
	private List<MappingVariant> snpList;
	private int minCoverage;
	private int minCount;
	private double minFrequency;
	private int start;
	private int end;
	private int roundCount;
	private boolean skipLastInsert;
	/**
	 * Counts scattered alignment starts per round; init sets it to -1 so the first start makes it
	 * 0.
	 */
	private int[] alignmentIndex;

	public AnalyzeRegionFilterFactory(List<VarRegion>[] regions,List<MappingVariant>[] fullSnpLists,int minCoverage,int minCount,double minFrequency,int roundCount)
	{
		this.regions = regions;
		this.fullSnpLists = fullSnpLists;
		this.minCoverage = minCoverage;
		this.minCount = minCount;
		this.minFrequency = minFrequency;
		this.roundCount = roundCount;

		this.currentRegion = new VarRegion[getRoundCount()];
		this.currentAlignmentIndex = new int[getRoundCount()];
		this.alignmentIndex = new int[getRoundCount()];

	}

	/**
	 * The copy shares the region and result list arrays; only the per-round tracking state is new.
	 */
	public ColumnFilterFactory createCopy()
	{
		return new AnalyzeRegionFilterFactory(regions,fullSnpLists,minCoverage,minCount,minFrequency,roundCount);
	}

	public int getRoundCount()
	{
		return this.roundCount ;
	}
	public boolean requireOneGap()
	{
		return false;
	}

	public void setMappingIndex(int index)
	{
		this.currentRegions = regions[index];
		this.fullSnpList = fullSnpLists[index];
	}

	public ColumnFilter createColumnFilter()
	{
		return new RegionCountFilter();
	}

	private class RegionCountFilter
	implements ColumnFilter,DelayPositionHandler
	{
		private int position ;
		private int subPosition ;
		private VarRegion region ;

		/**
		 * A hit gives the region directly. A miss -(p)-1 becomes p-1, the region before the
		 * insertion point, e.g. -4 gives 2. That region is kept for a plain column only if
		 * position < end, and for an insert column only if position <= end.
		 */
		public void init(final int position, final int subPosition, final int maxInsert, final byte mainSymbol)
		{
			this.position = position;
			this.subPosition = subPosition;
			int index = Collections.binarySearch(currentRegions, position);
			region = null ;
			if (index>=0)
				region = currentRegions.get(index);
			else {
				index = -index-2;
				if (index>=0)
					region = currentRegions.get(index);
			}
			if (region!=null) {
				if (subPosition==-1) {
					if (position>=region.getEnd())
						region = null;
				} else if (position>region.getEnd())
					region = null ;
			}
			if (region!=null) {
				// A region that crosses the subproblem bounds, or that ends at its last position
				// while the last insert is skipped, is kept but marked not contained, so handle
				// and done ignore it. Otherwise the region must itself accept the exact position
				// and subPosition.
				if (region.getEnd()>end || (region.getEnd()==end && skipLastInsert) || region.getStart()<start) {
					region.setContainedInSubProblem(false) ;
				} else
					if (!region.hasPosition(position, subPosition))
						region = null ;
			}

		}

		/**
		 * When the read's region differs from the open one for this round, the old read is closed
		 * and a new one is started. Conflicting reads pass 4 as the original symbol.
		 */
		public void handle(final PositionInfo info, int round)
		{
			if (region!=null && region.isContainedInSubProblem()) {
				if (region!=currentRegion[round]) {
					if (currentRegion[round]!=null)
						currentRegion[round].endRead(isReverse,startPos,endPos,currentAlignmentIndex[round]);
					setCurrentRegion(info,round);
					// Unlike the variant filter there is no read-length guard, so a bin of 5 or
					// more is clamped to the last fifth.
					int bin = 5*info.getReadPosition()/info.getReadLength();
					if (bin>=5)
						bin = 4;
					region.startRead(position, subPosition,bin);
				}
				byte origSymbol = info.isConflict()?(byte) 4:info.getAlternativeSymbol1();
				region.handle(info.getAlternativeSymbol2(),origSymbol,info.getQuality(),subPosition);
			}
		}

		private void setCurrentRegion(PositionInfo info, int round)
		{
			currentRegion[round] = region ;
			if (!region.isContainedInSubProblem())
				currentRegion[round] = null;
			currentAlignmentIndex[round] = alignmentIndex[round];
			isReverse = info.isReverse() ;
			startPos = info.getAlignmentStartPosition();
			endPos = info.getAlignmentEndPosition();
			if (info.isReverse()) {
				int tmp = startPos ;
				startPos = endPos ;
				endPos = tmp ;
			}
		}

		public void handleMatch(PositionInfo info, int round) {
			handle(info, round);
		}

		public void handleDelete(PositionInfo info, int round) {
			handle(info, round);
		}

		/**
		 * region.done is evaluated in every round, but variants are collected only in the last.
		 * Each variant must meet all three thresholds.
		 */
		public void done(int round)
		{
			if (currentRegion[round]!=null) {
				currentRegion[round].endRead(isReverse,startPos,endPos,currentAlignmentIndex[round]);
				currentRegion[round] = null;
			}
			if (region!=null && region.isContainedInSubProblem() && region.done(position, subPosition)) {
				if (round==getRoundCount()-1) {
					Collection<MappingVariant> regionVariants = region.getVariants() ;
					for (MappingVariant var : regionVariants) {
						if (var.getCoverage()>=minCoverage && var.getCount()>=minCount && var.getFrequency()>=minFrequency)
							snpList.add(var) ;
					}
				}
			}
		}

		public int getRoundCount() {
			return AnalyzeRegionFilterFactory.this.getRoundCount();
		}

		public boolean isDone() {
			return false;
		}

		/**
		 * Holds this column back from rounds later than the region's own round; columns outside
		 * contained regions are always ready.
		 */
		public boolean isReadyForRound(final int round)
		{
			if (region==null || !region.isContainedInSubProblem())
				return true ;
			else
				return round<=region.getRound();
		}

	}

	/**
	 * A new basic alignment means any open region read has ended, so it is closed before the next
	 * read starts.
	 */
	public void basicAlignmentStart(final AlignmentInfo info, final int round)
	{
		if (currentRegion[round]!=null) {
			currentRegion[round].endRead(isReverse,startPos,endPos,currentAlignmentIndex[round]);
			currentRegion[round] = null;
		}
	}

	public void scatteredAlignmentStart(AlignmentInfo info, int round)
	{
		this.alignmentIndex[round]++;
	}

	public class InitIteratorResult
	implements IteratorResult
	{
		private List<MappingVariant> snpList ;

		public InitIteratorResult(final List<MappingVariant> snpList)
		{
			this.snpList = snpList ;
		}

		public void allDone()
		{
			fullSnpList.addAll(snpList);
		}

	}

	public RequirementInfo getScatteredAlignmentStartRequirements() {
		return RequirementInfo.REQUIRED_FIRST_TIME;
	}

	public RequirementInfo getBasicAlignmentStartRequirements() {
		return RequirementInfo.REQUIRED_FIRST_TIME;
	}

	/**
	 * Resets the per-subproblem bounds, alignment counters and result list. It must precede column
	 * handling because init of each filter reads start, end and skipLastInsert.
	 */
	public void init(int start, int end, boolean skipLastInsert)
	{
		this.start = start;
		this.end = end;
		this.skipLastInsert = skipLastInsert;
		for (int i = 0;i<this.alignmentIndex.length;i++)
			this.alignmentIndex[i] = -1 ;
		this.snpList = new ArrayList<MappingVariant>();
	}

	public IteratorResult getResult()
	{
		return new InitIteratorResult(this.snpList);
	}


}

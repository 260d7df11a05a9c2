package com.zalvevio.api.free.datatypes.bioinformatics.sequence.region;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class StrandTools {

	private StrandTools() {
	}

	/**
	 * The result of the boolean overload is dropped. Only the outer bounds of the interval are
	 * used, from the first position's min to the last position's max.
	 */
	public static void makeDoubleStranded(Sequence seq, Interval interval) {
		makeDoubleStranded(seq, interval.getFirstPos().getMin(), interval.getLastPos().getMax());
	}

	/**
	 * remove any part of the sequence markup as single stranded.
	 * 
	 * @param seq the sequence to modify
	 * @param start start of the 1st index of double-stranded
	 * @param end end of the last index of double-stranded
	 * @return true if something was changed
	 */
	public static boolean makeDoubleStranded(Sequence seq, int start, int end) {
		return FeatureTools.removeFeaturesFromRegion(seq, start, end, FeatureTypes.SINGLE_STRANDED);
	}

	/**
	 * remove any part of the sequence markup as single stranded.
	 * 
	 * @param seq the sequence to modify
	 * @param region a region (with a range) that must be double-stranded 
	 * @return true if something was changed
	 */
	public static boolean makeDoubleStranded(Sequence seq, Region region) {
		boolean changed = false;
		for (Iterator<Interval> i = region.getIntervalIterator(); i.hasNext();) {
			Interval interval = i.next();
			// |= always evaluates the right side, so every interval is cleared, even after an
			// earlier one already reported a change.
			changed |= makeDoubleStranded(seq, interval.getFirstPos().getMin(), interval.getLastPos().getMax());
		}
		return changed;
	}

	public static void makeSingleStrandedPlus(Sequence seq, Interval interval) {
		makeSingleStrandedPlus(seq, new Region(interval));
	}

	public static void makeSingleStrandedPlus(Sequence seq, int start, int end) {
		makeSingleStrandedPlus(seq, new Region(start, end));
	}

	public static void makeSingleStrandedPlus(Sequence seq, Region region) {
		// Existing single-stranded markup inside the region, on either strand, is removed first.
		// Otherwise an old mark could overlap the new one.
		makeDoubleStranded(seq, region);
		Feature feature = new Feature("SS", region.getRegionOnStrand(Region.STRAND_PLUS));
		feature.setType(FeatureTypes.SINGLE_STRANDED);
		feature.addAnnotation("note", "single strand: positive strand");

		seq.addFeature(feature);
	}

	public static void makeSingleStrandedMinus(Sequence seq, Interval interval) {
		makeSingleStrandedMinus(seq, new Region(interval));
	}

	public static void makeSingleStrandedMinus(Sequence seq, int start, int end) {
		makeSingleStrandedMinus(seq, new Region(start, end));
	}

	public static void makeSingleStrandedMinus(Sequence seq, Region region) {
		makeDoubleStranded(seq, region);
		Feature feature = new Feature("SS", region.getRegionOnStrand(Region.STRAND_MINUS));
		feature.setType(FeatureTypes.SINGLE_STRANDED);
		feature.addAnnotation("note", "single strand: negative strand");
		seq.addFeature(feature);
	}

	/**
	 * get the overhang at the start of this sequence.
	 * Assumes a sticky end is present, <b>not</b> a blunt end.
	 * 
	 * Positions are relative to the sequence of this object
	 * includes double stranded bases if present in the middle
	 */
	public static Interval getStartOverhang(Sequence seq) {
		// Each value is the end of a single-stranded run on that strand that begins at position 0,
		// or 0 if there is none. For example, st1=0 and st2=4 give [0,4] on the plus strand.
		int st1 = getStartPosition(seq, true);
		int st2 = getStartPosition(seq, false);
		// Equal values, as at a blunt end, fall to the else branch and give a zero-length interval
		// on the minus strand.
		if(st1 < st2)
			return new SimpleInterval(st1, st2, Region.STRAND_PLUS);
		else
			return new SimpleInterval(st2, st1, Region.STRAND_MINUS);
	}

	/**
	 * get the overhang at the end of this sequence.
	 * Assumes a sticky end is present, <b>not</b> a blunt end.
	 * 
	 * Positions are relative to the sequence of this object
	 * includes double stranded bases if present in the middle
	 */
	public static Interval getEndOverhang(Sequence seq) {
		int st1 = getEndPosition(seq, true);
		int st2 = getEndPosition(seq, false);
		// The strand labels are the reverse of getStartOverhang. Equal values give a zero-length
		// interval on the plus strand.
		if(st1 < st2)
			return new SimpleInterval(st1, st2, Region.STRAND_MINUS);
		else
			return new SimpleInterval(st2, st1, Region.STRAND_PLUS);
	}

	/**
	 * Only the first interval counts, and only if it touches position 0. This relies on
	 * getSingleStrandedRegion returning an ordered region without overlaps.
	 */
	private static int getStartPosition(Sequence seq, boolean positioveStrand) {
		Region ss = getSingleStrandedRegion(seq, positioveStrand);
		if (ss == null)
			return 0;
		Interval first = ss.getIntervalAt(0);
		if (first.getFirstPos().getMin() == 0)
			return first.getLastPos().getMax();
		return 0;
	}

	/**
	 * This mirrors getStartPosition. The sequence length is returned unless the last
	 * single-stranded interval reaches the end.
	 */
	private static int getEndPosition(Sequence seq, boolean positioveStrand) {
		int len = seq.getLength();

		Region ss = getSingleStrandedRegion(seq, positioveStrand);
		if (ss == null)
			return len;
		Interval last = ss.getIntervalAt(ss.numIntervals() - 1);
		if (last.getLastPos().getMax() == len)
			return last.getFirstPos().getMin();
		return len;
	}

	private static Region getSingleStrandedRegion(Sequence seq, boolean positiveStrand) {
		List<Interval> singleStrandedIntervals = new ArrayList<Interval>();

		for (Iterator<Feature> i = seq.getFeatureIterator(FeatureTypes.SINGLE_STRANDED); i.hasNext();) {
			Feature sss = i.next();
			Region region = sss.getRegion();
			for (Iterator<Interval> j = region.getIntervalIterator(); j.hasNext();) {
				Interval interval = j.next();
				if (positiveStrand && interval.getStrand() == Region.STRAND_PLUS)
					singleStrandedIntervals.add(interval);
				if (!positiveStrand && interval.getStrand() == Region.STRAND_MINUS)
					singleStrandedIntervals.add(interval);
			}
		}
		if (singleStrandedIntervals.size() == 0)
			return null;
		Region r = new Region(singleStrandedIntervals);
		// Intervals are clipped to [0, length]. If nothing is left, null is returned, the same as
		// having no marks.
		r = RegionTools.getBounded(r, 0, seq.getLength());
		if (r == null)
			return null;
		return RegionTools.getOrderedRegionWithoutOverlaps(r);
	}

	/**
	 * Checks whether the two overhangs are compatible: they must not be on the
	 * same strand (unless empty) and must contain the same residues.
	 * 
	 * @param seq1 the first sequence
	 * @param overhang1 the overhang of the first sequence
	 * @param seq2 the second sequence
	 * @param overhang2 the overhang of the second sequence
	 * @return <code>true</code> iff the two overhangs match
	 */
	public static boolean checkOverhangs(Sequence seq1, Interval overhang1, Sequence seq2, Interval overhang2) {
		// When overhang1 is empty the strand test is skipped. The length check below then still
		// requires overhang2 to be empty too.
		if (overhang1.getMaxLength() > 0 && overhang1.getStrand() == overhang2.getStrand())
			return false;
		return checkOverhangsNoStrand(seq1, overhang1, seq2, overhang2);
	}

	private static boolean checkOverhangsNoStrand(Sequence seq1, Interval overhang1, Sequence seq2, Interval overhang2) {
		// Residues are compared position by position in the same direction from each start. For
		// example, starts 10 and 0 with length 4 compare 10..13 with 0..3.
		if (overhang1.getMaxLength() != overhang2.getMaxLength()) {
			return false;
		}

		int start1 = overhang1.getFirstPos().getMin();
		int start2 = overhang2.getFirstPos().getMin();
		int overhang = overhang1.getMaxLength();

		for (int i = 0; i < overhang; i++) {
			if (seq1.getResidueIndexAt(start1 + i) != seq2.getResidueIndexAt(start2 + i)) {
				return false;
			}
		}
		return true;
	}

	public static Interval getStartOverhang(Sequence seq, Region reg) {
		Interval firstInt = reg.getIntervalAt(0);
		// If the interval carries its own strand while the region as a whole is undefined, that
		// interval is returned as the overhang.
		if (firstInt.getStrand() != Region.STRAND_UNDEFINED && reg.getStrand() == Region.STRAND_UNDEFINED)
			return firstInt;
		int start = firstInt.getFirstPos().getMin();
		int end = firstInt.getLastPos().getMax();
		// The overhang is computed on the subsequence and shifted back by start. For example,
		// start=100 and a sub-overhang [0,4] give [100,104].
		Interval over = getStartOverhang(seq.getSubsequence(new Region(start, end)));
		return new SimpleInterval(over.getFirstPos().getMin() + start, over.getLastPos().getMax() + start, over.getStrand());
	}

	public static Interval getEndOverhang(Sequence seq, Region reg) {
		Interval lastInt = reg.getIntervalAt(reg.numIntervals() - 1);
		// This mirrors getStartOverhang(Sequence, Region), using the last interval instead of the
		// first.
		if (lastInt.getStrand() != Region.STRAND_UNDEFINED && reg.getStrand() == Region.STRAND_UNDEFINED)
			return lastInt;
		int start = lastInt.getFirstPos().getMin();
		int end = lastInt.getLastPos().getMax();
		Interval over = getEndOverhang(seq.getSubsequence(new Region(start, end)));
		return new SimpleInterval(over.getFirstPos().getMin() + start, over.getLastPos().getMax() + start, over.getStrand());
	}

}

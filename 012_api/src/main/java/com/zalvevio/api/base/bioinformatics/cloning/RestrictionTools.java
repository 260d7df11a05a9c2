package com.zalvevio.api.base.bioinformatics.cloning;

import static com.zalvevio.api.base.bioinformatics.cloning.SequenceEnd.FIVE_PRIME;
import static com.zalvevio.api.base.bioinformatics.cloning.SequenceEnd.THREE_PRIME;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand.MINUS;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand.PLUS;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand.UNDEFINED;

import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.math.misc.ModulusTools;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tools for cutting, ligating and rotating sequences using {@link CutSite} and {@link CutSitePair}
 */
public class RestrictionTools {

	private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();

	private RestrictionTools() { }

	/**
	 * Returns whether two overhangs are compatible.
	 */
	public static boolean areCompatible(CutSite site1, BasicSequence sequence1, CutSite site2, BasicSequence sequence2) {
		// Both sites are compared through their first 5' overhang region.
		Region overhang5p1 = site1.overhang(0, FIVE_PRIME);
		Region overhang5p2 = site2.overhang(0, FIVE_PRIME);

		return compatibleOverhang(sequence1, overhang5p1, sequence2, overhang5p2);
	}

	private static boolean compatibleOverhang(BasicSequence sequence1, Region overhang1, BasicSequence sequence2, Region overhang2) {
		// Differing sizes are never compatible. Two blunt ends always are, whatever their strands.
		if(overhang1.getSize()!=overhang2.getSize()) {
			return false;
		} else if (overhang1.getSize() == 0 && overhang2.getSize() == 0) {
			return true;
		} else if(overhang1.getStrand() != overhang2.getStrand() && overhang1.getStrand()!=Region.Strand.UNDEFINED && overhang2.getStrand()!=Region.Strand.UNDEFINED) {
			return false; // Is this correct? Why not strand-flip the second overhang if neither is on undefined strand?.
		}
		byte[] symbols1 = sequence1.getSymbols(overhang1);
		byte[] symbols2 = sequence2.getSymbols(overhang2);
		// Synonyms are resolved before comparing, so synonymous symbols compare equal.
		sequence1.getAlphabet().resolveSynonyms(symbols1);
		sequence2.getAlphabet().resolveSynonyms(symbols2);
		return Arrays.equals(symbols1, symbols2);
	}

	/**
	 * Performs a ligation of {@code leftSequence} and {@code rightSequence} based on the 5' overhang on
	 * {@code rightSequence}. The resulting sequence retains features and the 5' overhang on {@code leftSequence}
	 * and the 3' overhang on {@code rightSequence}.
	 *
	 * @throws IllegalArgumentException if the 5' overhang on {@code rightSequence} is not compatible with the 3'
	 * overhang on {@code leftSequence}.
	 */
	public static Sequence performLigation(Sequence leftSequence, Sequence rightSequence) {
		CutSite left3P = OverhangTools.getOverhangCutSite(leftSequence, THREE_PRIME);
		CutSite right5P = OverhangTools.getOverhangCutSite(rightSequence, FIVE_PRIME);
		if(areCompatible(left3P, leftSequence, right5P, rightSequence)) {
			// The overhang length is the spread between the cut positions on the two strands.
			int overhangLength = left3P.maxCutPosition()-left3P.minCutPosition();
			Sequence result = performCheckedLigation(leftSequence, rightSequence, overhangLength);

			// Remove ss annotations:
			result.startNoUndoBlock();
			// The joined sequence is built without single-stranded marks. Only the outer ends of
			// the inputs are re-annotated below, inside the same no-undo block.
			result.removeFeatureType(FeatureTypes.SINGLE_STRANDED);

			// Preserve original 5' and 3' overhangs:
			Interval overhang5p = OverhangTools.getOverhangInterval(leftSequence, FIVE_PRIME);
			// Null when left carries no 5' overhang annotation. The result then gets none at that
			// end.
			if(overhang5p!=null) {
				OverhangTools.annotateOverhang(result, FIVE_PRIME, overhang5p.getMaxLength(), overhang5p.getStrand());
			}
			Interval overhang3p = OverhangTools.getOverhangInterval(rightSequence, THREE_PRIME);
			if(overhang3p!=null) {
				OverhangTools.annotateOverhang(result, THREE_PRIME, overhang3p.getMaxLength(), overhang3p.getStrand());
			}
			result.endNoUndoBlock();
			return result;
		} else {
			throw new IllegalArgumentException("Incompatible overhangs on "+leftSequence+" and "+rightSequence);
		}
	}

	/**
	 * Performs an internal ligation of {@code leftSequence} and {@code rightSequence} based on an overhang
	 * of the length {@code overhangLength}. The returned sequence retains all features, 5' overhang on
	 * {@code leftSequence}, and 3' overhang on {@code rightSequence}, but does not contain the old overhangs.
	 *
	 * @throws IllegalArgumentException if the overhangs on {@code leftSequence} and {@code rightSequence} are incompatible,
	 * or {@code overhangLength<0}.
	 */
	public static Sequence performLigation(Sequence leftSequence, Sequence rightSequence, int overhangLength) {
		if(overhangLength<0) {
			throw new IllegalArgumentException("Overhang length cannot be negative");
		}
		// The last overhangLength bases of left are compared with the first overhangLength of
		// right. Example: left length 10 and overhang 4 compares left 6..10 with right 0..4.
		if(compatibleOverhang(leftSequence, new Region(leftSequence.getLength()-overhangLength, leftSequence.getLength()), rightSequence, new Region(0, overhangLength))) {
			return performCheckedLigation(leftSequence, rightSequence, overhangLength);
		} else {
			throw new IllegalArgumentException("Incompatible overhangs on "+leftSequence+" and "+rightSequence);
		}
	}

	private static Sequence performCheckedLigation(Sequence leftSequence, Sequence rightSequence, int overhangLength) {
		Sequence result;
		// With a positive overhang the result is: left without its overhang, the overhang once,
		// then right without its overhang. Example: left 10, right 8, overhang 4 gives 6 + 4 + 4 =
		// 14 bases.
		if(0<overhangLength) {
			result = leftSequence.createHollowSequence();
			result.startNoUndoBlock();

			// Part of left sequence:
			int leftStart = leftSequence.getLength()-overhangLength;
			Sequence leftSubseq = (Sequence)FACTORY.createSubSequence(leftSequence, 0, leftStart);

			// trim trace data if existing
			TraceData leftTrimmedTraceData = TraceDataTools.trimTraceData(leftSubseq);
			if (leftTrimmedTraceData != null) {
				TraceDataTools.removeTraceData(leftSubseq);
				TraceDataTools.addTraceData(leftSubseq, leftTrimmedTraceData);
			}

			appendWithTraceData(result, leftSubseq);
			leftSubseq.increaseUsage();
			leftSubseq.decreaseUsage();

			// Overhang, taken from the left sequence:
			byte[] overhangSymbols = new byte[overhangLength];
			leftSequence.fillSymbols(leftStart, overhangSymbols);
			// Synonyms are resolved so the shared bases match what the compatibility check
			// compared. Left and right may spell the overhang differently yet agree once resolved.
			leftSequence.getAlphabet().resolveSynonyms(overhangSymbols);
			Sequence overhangSeq = FACTORY.createSequence("overhang", overhangSymbols, leftSequence.getAlphabetType());
			appendWithTraceData(result, overhangSeq);
			overhangSeq.increaseUsage();
			overhangSeq.decreaseUsage();

			// Part of right sequence:
			Sequence rightSubseq = (Sequence)FACTORY.createSubSequence(rightSequence, overhangLength, rightSequence.getLength());

			// trim trace data if existing
			TraceData rightTrimmedTraceData = TraceDataTools.trimTraceData(rightSubseq);
			if (rightTrimmedTraceData != null) {
				TraceDataTools.removeTraceData(rightSubseq);
				TraceDataTools.addTraceData(rightSubseq, rightTrimmedTraceData);
			}
		
			appendWithTraceData(result, rightSubseq);
			rightSubseq.increaseUsage();
			rightSubseq.decreaseUsage();

			// transfer features:
			Iterator<Feature> it = leftSequence.getFeatureIterator();
			while(it.hasNext()) {
				// Left features are copied unshifted. Any on the overhang now cover the shared
				// overhang.
				result.addFeature(it.next().createObject());
			}
			Iterator<Feature> it1 = rightSequence.getFeatureIterator();
			while(it1.hasNext()) {
				Feature f = it1.next();
				Region r = f.getRegion();
				// Right features shift by leftStart, not by the left length, because right
				// position 0 is the first overhang base. With the example above that is a shift of
				// 6.
				result.addFeature(f.getFeatureWithRegion(r.getShifted(leftStart)));
			}
			result.endNoUndoBlock();

		} else {
			// With no overhang the whole left sequence is kept, and right features shift by the
			// full left length.
			result = (Sequence)leftSequence.createObject();
			result.startNoUndoBlock();
			appendWithTraceData(result, rightSequence);

			// transfer features:
			Iterator<Feature> it = rightSequence.getFeatureIterator();
			while(it.hasNext()) {
				Feature f = it.next();
				Region r = f.getRegion();
				result.addFeature(f.getFeatureWithRegion(r.getShifted(leftSequence.getLength())));
			}
			result.endNoUndoBlock();
		}
		return result;
	}

	/**
	 * Returns a sequence that corresponds to {@code sequence} opened at the cut positions defined by {@code cutSite},
	 * with the annotations moved to the opened positions. Overhangs defined by {@code cutSite} are annotated to the
	 * returned sequence.
	 *
	 * @throws IllegalArgumentException if the cutter of {@code cutSite} does not really match {@code sequence}.
	 */
	public static Sequence openCircular(Sequence sequence, CutSite cutSite) {
		checkCutSiteOnSequence(sequence, cutSite);

		// Copied because the list is rotated and appended to in place.
		List<LinearFragment> linearFragments = new ArrayList<LinearFragment>(cutSite.linearFragments());

		/* Rotate the fragments so that the fragment starting at the cut
		comes first:
		 */
		int n=linearFragments.size();
		for(int i=0; i<n; ++i) {
			LinearFragment fragment = linearFragments.get(i);
			// Cut positions may lie outside 0..length-1, so they are reduced first. Example:
			// minCutPosition -2 on length 100 gives 98. Empty fragments are skipped because they
			// can share a start with the real one.
			if(0<fragment.size() && fragment.start()==ModulusTools.nonNegativeMod(cutSite.minCutPosition(), sequence.getLength())) {
				Collections.rotate(linearFragments, -i);

				// Hollow overhang on beginning iff overhang on end:
				if(fragment.getType()==FragmentType.OVERHANG) {
					// The overhang fragment stays first and is also appended last, so its bases
					// appear at both ends. The result is longer than the input by the overhang
					// size. A wrapped overhang needs its second piece appended too.
					linearFragments.add(fragment);
					if(fragment.isFirstOfWrappedCircularFragment()) {
						linearFragments.add(fragment.circularFragment().last());
					}
				}
				break;
			}
		}

		Sequence result = sequence.createHollowSequence();
		result.startNoUndoBlock();

		// Append all sub-sequences for the non-empty fragments:
		for(LinearFragment fragment : linearFragments) {
			if(fragment.size()==0) continue;
			Sequence subSeq = sequence.getSubsequence(fragment.asRegion());
			appendWithTraceData(result, subSeq);
			subSeq.increaseUsage();
			subSeq.decreaseUsage();
		}

		// Annotate overhangs:
		if(!cutSite.isBlunt()) {
			for(SequenceEnd seqEnd : SequenceEnd.values()) {
				Region overhang = cutSite.overhang(0, seqEnd);
				OverhangTools.annotateOverhang(result, seqEnd, overhang.getSize(), overhang.getStrand());
			}
		}

		// Transfer features:
		Iterator<Feature> it = sequence.getFeatureIterator();
		while (it.hasNext()) {
			Feature f = it.next();
			result.addFeature(f.getFeatureWithRegion(getOpenedRegion(f.getRegion(), cutSite)));
		}

		// The open sequence is linear:
		result.setLinear(true);

		result.endNoUndoBlock();
		return result;
	 }

	/** Returns a circular sequence corresponding to {@code sequence} */
	public static Sequence closeLinear(Sequence sequence) {
		if(!sequence.isLinear()) {
			throw new IllegalArgumentException("Sequence is not linear");
		}
		CutSite cutSite5p = OverhangTools.getOverhangCutSite(sequence, FIVE_PRIME);
		CutSite cutSite3p = OverhangTools.getOverhangCutSite(sequence, THREE_PRIME);

		if(!areCompatible(cutSite5p, sequence, cutSite3p, sequence)) {
			throw new IllegalArgumentException("Sticky ends are incompatible");
		}

		Sequence result = (Sequence)sequence.createObject();
		result.startNoUndoBlock();

		// Remove unwanted features:
		result.removeAllFeatures();

		// Delete bases in overhang without copying (to keep traces intact):
		result.deleteSymbols(cutSite3p.minCutPosition(), cutSite3p.maxCutPosition());

		// Not linear!
		result.setLinear(false);

		// Copy features:
		int resultLength = result.getLength();
		Iterator<Feature> sourceFeatureIterator = sequence.getFeatureIterator();
		while(sourceFeatureIterator.hasNext()) {
			Feature sourceFeature = sourceFeatureIterator.next();
			if(sourceFeature.getType()==FeatureTypes.SINGLE_STRANDED) {
				// Remove single-stranded annotations
				continue;
			}
			// Regions are wrapped onto the shorter circular length. With length 16, a feature
			// reaching position 17 continues at 1.
			result.addFeature(sourceFeature.getFeatureWithRegion(RegionTools.getCircularized(sourceFeature.getRegion(), resultLength)));
		}

		result.endNoUndoBlock();
		return result;
	}

	/**
	 * Positions are made relative to the cut by linearizing, shifting by the negative cut
	 * position, then wrapping into 0..seqLength. Example: length 100, blunt cut at 30, feature
	 * 40..50 becomes 10..20; feature 20..25 wraps to 90..95.
	 */
	static Region getOpenedRegion(Region region, CutSite site) {
		int seqLength = site.sequenceLength();
		Region r = RegionTools.getLinearized(region, seqLength);

		if(site.isBlunt()) {
			return RegionTools.getCircularized(r.getShifted(-site.cutPosition(PLUS)), seqLength);
		}

		// The strand carrying the 5' overhang needs no extra shift. The reverse strand is pushed
		// right by the overhang length, because on the opened sequence its bases start only after
		// the overhang.
		Map<Region.Strand, Integer> overhangAdjust = new HashMap<Region.Strand, Integer>();
		Region overhang5p = site.overhang(0, FIVE_PRIME);
		int overhangLength = overhang5p.getSize();
		overhangAdjust.put(overhang5p.getStrand(), 0);
		overhangAdjust.put(RegionTools.getReverseStrand(overhang5p.getStrand()), overhangLength);

		List<Interval> result = new ArrayList<Interval>(r.numIntervals());
		for(Interval interval : r) {
			Region singleton = new Region(interval);
			Region ri;
			Region.Strand strand = interval.getStrand();
			if(strand==UNDEFINED) {
				// Undefined strand: Construct as union of plus/minus, but adjust along sequence first:

				Region plus = RegionTools.getCircularized(singleton.getRegionOnStrand(PLUS).getShifted(-site.cutPosition(PLUS)), seqLength).getShifted(overhangAdjust.get(PLUS));
				Region minus = RegionTools.getCircularized(singleton.getRegionOnStrand(MINUS).getShifted(-site.cutPosition(MINUS)), seqLength).getShifted(overhangAdjust.get(MINUS));

				// Both strand projections are sliced at the overhang end and at seqLength. This
				// lets the overhang part and the double-stranded part be paired separately when
				// the two strands are merged.
				int[] seps = {overhangLength, seqLength};
				ri = getStrandedUnion(RegionTools.getSlicedRegion(plus, seps), RegionTools.getSlicedRegion(minus, seps));
			} else { // Defined strand:

				// Get linear region:
				ri = RegionTools.getCircularized(singleton.getShifted(-site.cutPosition(strand)), seqLength).getShifted(overhangAdjust.get(strand));
			}
			for(Interval j : ri) {
				result.add(j);
			}
		}
		return new Region(result);
	}

	/**
	 * A null argument means that strand contributed nothing. The result is null when no intervals
	 * come out, matching how callers test for empty regions.
	 */
	private static Region getStrandedUnion(Region plus, Region minus) {
		if(plus==null) return minus;
		if(minus==null) return plus;
		List<Interval> result = new ArrayList<Interval>();
		List<Interval> ps = IteratorTools.getList(plus.iterator());
		List<Interval> ms = IteratorTools.getList(minus.iterator());
		for(int i=0, j=0, pn = ps.size(), mn = ms.size(); i<pn || j<mn; ++i, ++j) {
			Interval p = ps.get(i);
			Interval m = ms.get(j);
			int pStart = p.getFirstPos().getMin();
			int pEnd = p.getLastPos().getMax();
			int mStart = m.getFirstPos().getMin();
			int mEnd = m.getLastPos().getMax();
			// Plus and minus pieces with identical extents collapse into one undefined-strand
			// interval. Pieces that differ stay separate, each with its own strand.
			if(pStart==mStart && pEnd==mEnd) {
				result.add(Interval.createSimple(pStart, pEnd, Region.Strand.UNDEFINED));
			} else if(pStart<mStart) {
				result.add(m);
				result.add(p);
			} else {
				result.add(p);
				result.add(m);
			}
		}
		if(result.isEmpty()) return null;
		return new Region(result);
	}

	/** Opens {@code sequence} at the cut positions of {@code cutSitePair} and extract the fragment in {@code cutSitePair} */
	public static Sequence cutOut(Sequence sequence, CutSitePair cutSitePair) {
		CutSite left = cutSitePair.left();
		CutSite right = cutSitePair.right();
		checkCutSiteOnSequence(sequence, left);
		checkCutSiteOnSequence(sequence, right);

		List<LinearFragment> linearFragments = new ArrayList<LinearFragment>(cutSitePair.linearFragments());
		for(int i=0, n=linearFragments.size(); i<n; ++i) {
			LinearFragment fragment = linearFragments.get(i);
			// The fragment beginning at the left site's first cut is moved to the front, so
			// appending starts there.
			if(0<fragment.size() && fragment.start()==ModulusTools.nonNegativeMod(left.minCutPosition(), sequence.getLength())) {
				Collections.rotate(linearFragments, -i);
				break;
			}
		}

		Sequence result = sequence.createHollowSequence();
		result.startNoUndoBlock();

		// Append all sub-sequences for the non-empty fragments:
		for(LinearFragment fragment : linearFragments) {
			if(fragment.size()==0) continue;
			// Appending stops at the fragment beginning after the right site's last cut. The first
			// fragment is exempt, so it is always appended.
			if(
				linearFragments.indexOf(fragment)>0 &&
				fragment.start()==ModulusTools.nonNegativeMod(right.maxCutPosition(), sequence.getLength())
			) break;
			Sequence subSeq = sequence.getSubsequence(fragment.asRegion());

			// trim trace data if existing
			TraceData trimmedTraceData = TraceDataTools.trimTraceData(subSeq);
			if (trimmedTraceData != null) {
				// replace trace data with trimmed trace data
				TraceDataTools.removeTraceData(subSeq);
				TraceDataTools.addTraceData(subSeq, trimmedTraceData);
			}

			appendWithTraceData(result, subSeq);

			subSeq.increaseUsage();
			subSeq.decreaseUsage();
		}

		// Transfer features:
		Iterator<Feature> it = sequence.getFeatureIterator();
		while (it.hasNext()) {
			Feature f = it.next();
			Region r = getCutOutRegion(f.getRegion(), cutSitePair);
			if(r==null) continue;
			result.addFeature(f.getFeatureWithRegion(r));
		}

		// Annotate overhangs:
		Region overhangLeft = left.overhang(0, FIVE_PRIME);
		OverhangTools.annotateOverhang(result, FIVE_PRIME, overhangLeft.getSize(), overhangLeft.getStrand());
		Region overhangRight = right.overhang(0, THREE_PRIME);
		OverhangTools.annotateOverhang(result, THREE_PRIME, overhangRight.getSize(), overhangRight.getStrand());

		// The open sequence is linear:
		result.setLinear(true);

		result.endNoUndoBlock();
		return result;
	}

	static Region getCutOutRegion(Region region, CutSitePair csp) {
		int seqLength = csp.sequenceLength();

		// The cut-out range on each strand:
		Map<Region.Strand, Region> strand2CutOut = new HashMap<Region.Strand, Region>(2);
		for(Region.Strand strand : new Region.Strand[]{PLUS, MINUS}) {
			// Per strand, the kept range runs from the left cut to the right cut on that strand,
			// wrapping past seqLength when needed.
			strand2CutOut.put(strand, new Region(CircularRange.fromInterval(csp.left().cutPosition(strand), csp.right().cutPosition(strand), seqLength)));
		}

		// Intersect each interval with the cut-out part on its strand:
		List<Interval> intervals = new ArrayList<Interval>(region.numIntervals());
		for(Interval i : region) {
			Region intersection;
			Region.Strand strand = i.getStrand();
			if(strand==UNDEFINED) {
				Region overhang5p = csp.overhang(0, FIVE_PRIME);
				Region overhang3p = csp.overhang(1, THREE_PRIME);
				// The middle of the center fragment is always undefined:

				Region i5p = overhang5p.getSize()==0 ? null : i.getIntervalOnStrand(overhang5p.getStrand()).getIntersection(overhang5p);
				// Only the overhang pieces keep a strand. The part between them is intersected as
				// undefined strand.
				Region imid = i.getIntersection(csp.circularFragment(FragmentId.followingCut(0)).asRegion(UNDEFINED));
				Region i3p = overhang3p.getSize()==0 ? null : i.getIntervalOnStrand(overhang3p.getStrand()).getIntersection(overhang3p);

				intersection = union(i5p, imid, i3p);
			} else {
				intersection = i.getIntersection(strand2CutOut.get(i.getStrand()));
			}
			if(intersection!=null) {
				for(Interval j : intersection) {
					intervals.add(j);
				}
			}
		}
		if(intervals.isEmpty()) return null;
		Region r = new Region(intervals);

		Region lr = RegionTools.getLinearized(r, seqLength);
		List<Interval> intervals1 = new ArrayList<Interval>(lr.numIntervals());
			for(Interval i : lr) {
			// Shifting by the left minimum cut position puts the fragment's first base at 0.
			Region slri = new Region(i).getShifted(-csp.left().minCutPosition());
			Region cslri = RegionTools.getCircularized(slri, seqLength);
			for(Interval j : cslri) {
				intervals1.add(j);
			}
		}
		return new Region(intervals1);
	}

	private static Region union(Region... regions) {
		List<Interval> list = new ArrayList<Interval>();
		for(Region r : regions) {
			if(r!=null) {
				IteratorTools.addAll(r.iterator(), list);
			}
		}
		if(list.isEmpty()) return null;
		return new Region(list);
	}

	private static void checkCutSiteOnSequence(BasicSequence bs, CutSite cutSite) {
		// Cut sites carry the length they were computed for; any other length would misplace every
		// cut.
		if(cutSite.sequenceLength()!=bs.getLength()) {
			throw new IllegalArgumentException("Incompatible sequence lengths: " + bs.getLength() + "!=" + cutSite.sequenceLength());
		}
		// The cutter pattern must match at the site's position, wrapping only if the site allows
		// it.
		if(!cutSite.cutter().pattern().matches(bs, cutSite.pos(), cutSite.allowWrapping())) {
			throw new IllegalArgumentException("Cutter does not match sequence " + bs.getName() + " at site " + cutSite);
		}
	}

	/**
	 * Opens sequence successively at the supplied cut sites, returning an iterator of the
	 * resulting sequence fragments. If {@code sequence} is linear, the number of returned fragments is
	 * the number of supplied cut sites plus 1. If {@code sequence} is circular, the number of returned
	 * fragments is the same as the number of supplied cut site. If the iterator is empty and {@code sequence}
	 * is linear, the returned iterator holds a single copy of the input sequence. If the iterator is empty and
	 * {@code sequence} is circular, the returned iterator is empty.
	 */
	public static Iterator<Sequence> digest(Sequence sequence, Iterator<CutSite> cutSites) {
		return sequence.isLinear() ? digestLinear(sequence, cutSites) : digestCircular(sequence, cutSites);
	}

	/** Opens sequence successively at the supplied cut sites, returning an iterator of the
	 * resulting sequence fragments.
	 * If the iterator is empty, the returned iterator is empty.
	 */
	public static Iterator<Sequence> digestCircular(Sequence sequence, Iterator<CutSite> cutSites) {
		if(!cutSites.hasNext()) return IteratorTools.getEmptyIterator();
		CutSite first = cutSites.next();
		// A single site on a circular sequence yields the sequence opened there.
		if(!cutSites.hasNext()) return Collections.singletonList(openCircular(sequence, first)).iterator();
		List<CutSite> firstAsList = Collections.singletonList(first);
		// The first site is repeated at the end, so n sites give n fragments, the last running
		// from the final site back round to the first.
		return digestImpl(sequence, Comprehension.flattenCollectionOfIterators(CreateList.of(firstAsList.iterator(), cutSites, firstAsList.iterator())), true);
	}


	/** Opens {@code sequence} successively at the supplied cut sites, returning an iterator of the
	 * resulting sequence fragments. If the iterator is empty, the returned iterator holds a single copy
	 * of the input sequence.
	 */
	public static Iterator<Sequence> digestLinear(Sequence sequence, Iterator<CutSite> cutSites) {
		if(!cutSites.hasNext()) return Collections.singletonList((Sequence)sequence.createObject()).iterator();

		CutSite fivePrimeOverhang = OverhangTools.getOverhangCutSite(sequence, FIVE_PRIME);
		CutSite threePrimeOverhang = OverhangTools.getOverhangCutSite(sequence, THREE_PRIME);
		// The cut sites are flanked by the sequence's own end sites, so n sites give n+1 fragments
		// and the outer ones keep the original overhangs.
		return digestImpl(sequence, Comprehension.flattenCollectionOfIterators(CreateList.of(IteratorTools.getSingletonIterator(fivePrimeOverhang), cutSites, IteratorTools.getSingletonIterator(threePrimeOverhang))), false);
	}


	private static Iterator<Sequence> digestImpl(final Sequence sequence, final Iterator<CutSite> cutSites, final boolean allowWrapping) {
		return new Iterator<Sequence>() {
			// The first site is consumed when the iterator is created. Each next() pairs the
			// previous site with the following one.
			private CutSite prev = cutSites.next();

			public Sequence next() {
				CutSite next = cutSites.next();
				Sequence result = cutOut(sequence, new CutSitePair(prev, next, allowWrapping));
				prev = next;
				return result;
			}

			public boolean hasNext() {
				return cutSites.hasNext();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
	
	public static void appendWithTraceData (Sequence target, Sequence source){
		// Trace data and quality scores for the concatenation are computed from target's current
		// data, so this must come before they are removed.
		TraceData td = TraceDataTools.createTraceDataForConcatenation(target, source);
		QualityScores qs = TraceDataTools.createQualityScoresForConcatenation(target, source);
		// Old data is removed before symbols are appended and replaced afterwards, if any, so the
		// target never holds data for the shorter sequence.
		TraceDataTools.removeTraceData(target);
		TraceDataTools.removeQualityScores(target);
		target.appendSymbols(source.getSymbols());
		if(td!=null){
			TraceDataTools.addTraceData(target, td);
		}
		if(qs!=null){
			TraceDataTools.addQualityScores(target, qs);
		}
	}

	/**
	 * Rotates sequence such that the sequence pos is now pos 0.
	 * Will throw an exception if sequence is linear.
	 * 
	 * @param sequence - circular sequence
	 * @param startPosition - int, new first position of sequence
	 */
	public static void rotateSequence(Sequence sequence, int startPosition) {
		if (sequence.isLinear()) {
			throw new IllegalArgumentException("Sequence is not circular")	;
		}
		// An empty sequence returns early, which also avoids taking a modulus by zero.
		if (sequence.getLength()==0){
			return;
		}
		// Example: startPosition -3 on length 10 becomes 7.
		startPosition=ModulusTools.nonNegativeMod(startPosition, sequence.getLength());
		List<Feature> shiftedFeats=new ArrayList<Feature>();
		Iterator <Feature> iter =sequence.getFeatureIterator();
		while(iter.hasNext()){
			Feature feature=iter.next();
			Region r = feature.getRegion();
			// Example: length 10, start 7, feature 8..9 ends at 1..2.
			r = RegionTools.getLinearized(r, sequence.getLength());
			r = r.getShifted(-startPosition);
			r = RegionTools.getCircularized(r, sequence.getLength());
			shiftedFeats.add(feature.getFeatureWithRegion(r));
		}
		// All shifted regions come from the original positions, so features are taken off before
		// the symbols change and added once at the end.
		sequence.removeAllFeatures();
		// The first startPosition symbols are captured before deletion and appended at the end.
		// Example: ABCDEFGHIJ with start 3 becomes DEFGHIJABC.
		Sequence subSeq = sequence.getSubsequence(new Region(0,startPosition));
		sequence.deleteSymbols(0, startPosition);
		byte[] symbols = subSeq.getSymbols(0, subSeq.getLength());
		int n=sequence.getLength();
		sequence.replaceSymbols(symbols, n, n);
		sequence.addFeatures(shiftedFeats);
	}
}

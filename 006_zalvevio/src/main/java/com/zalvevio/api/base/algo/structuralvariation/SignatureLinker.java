/*
 * Turns a position-sorted list of signatures into groups of linkages between breakpoint signatures
 * (SignatureUnalignedEnd). link runs two passes that append to one shared list. The first is a
 * cross-mapping pass: it aligns the unaligned sequence of each long breakpoint that is not self
 * mapped against other breakpoints. The second is a close-breakpoint pass: it groups neighbouring
 * breakpoints whose regions intersect. Every linkage refers to signatures by their position in the
 * SignatureList, so both passes count every signature, not only breakpoints. The combined list is
 * sorted and then merged, first per first index and then along chains of indices, into the
 * returned sets.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.breakpoint.BreakPointAligner;
import com.zalvevio.api.base.algo.structuralvariation.breakpoint.BreakPointMapper;
import com.zalvevio.api.base.algo.structuralvariation.signature.Signature;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUnalignedEnd;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Links signatures together based on close breakpoints and merges the linkages into sets.
 * <br>
 * This class also cross links breakpoints.
 *
 */
public final class SignatureLinker {

	private SignatureLinker() {
	}

	/**
	 * Progress is split 0.5, 0.3 and 0.2 over the cross-map, close-breakpoint and merge steps; the
	 * sort in between gets no share.
	 */
	public static List<Set<SignatureLinkage>> link(SignatureList signatures, Activity activity) throws InterruptedException {
		List<SignatureLinkage> linkages = CreateList.of();

		activity.setCurrentActivity("Cross map");
		SignatureLinker.linkCrossMapBreakpoints(signatures, linkages, activity.getChildActivity(0.5));

		activity.setCurrentActivity("Close breakpoint map");
		SignatureLinker.linkCloseBreakPoints(signatures, linkages, activity.getChildActivity(0.3));

		activity.setCurrentActivity("sort");
		// mergeLinkages builds its map in the order of this list, and that order decides how far
		// its chain propagation reaches, so the sort must come before the merge.
		Collections.sort(linkages);

		activity.setCurrentActivity("merge");
		List<Set<SignatureLinkage>> result = mergeLinkages(linkages, activity.getChildActivity(0.2));

		return result;
	}

	//
	// Linking close breakpoints
	//


	private static void linkCloseBreakPoints(SignatureList signatures, List<SignatureLinkage> linkages, Activity activity) {
		// Holds the list positions of the current run of close breakpoints; the run is flushed
		// when a breakpoint no longer intersects the one before it.
		IntegerList closeBreakPoints = IntegerCollections.mutableListOf();
		SignatureUnalignedEnd previousBreakPoint = null;

		// i counts every signature, including those that are not breakpoints, so the stored values
		// stay valid positions for signatures.get.
		int i = 0;
		for (Signature S : signatures) {
			if (S instanceof SignatureUnalignedEnd) {
				SignatureUnalignedEnd breakPoint = (SignatureUnalignedEnd) S;
				// Closeness is checked only against the directly preceding breakpoint, so a run
				// can chain. If A overlaps B and B overlaps C, all three land in one run even when
				// A and C do not intersect.
				boolean sameCenterBP = close(previousBreakPoint, breakPoint);
				if (!sameCenterBP) {
					validateCloseSignature(closeBreakPoints, signatures, linkages);
					closeBreakPoints.clear();
				}
				closeBreakPoints.add(i);
				previousBreakPoint = breakPoint;
			}
			i++;
		}
		// Flushes the last run, which the loop never closes itself.
		validateCloseSignature(closeBreakPoints, signatures, linkages);
	}


	/**
	 * Cross maps breakpoints whose unaligned ends align to other breakpoints.
	 */
	//TODO: Add progress indication and/or interruption
	private static void linkCrossMapBreakpoints(SignatureList signatures, List<SignatureLinkage> outLinkages, Activity activity) {
		// Holds candidate cross links, several of which may describe the same breakpoint pair;
		// duplicates are merged at the end.
		List<SignatureLinkage> tmpLinkages = CreateList.of();
		// Holds positions in signatures of the breakpoints the mapper accepted, in the order they
		// were added. The mapper's hit indices are read as indices into this list, so a position
		// is stored only when addBreakPoint returns true.
		IntegerList indiciesOfBreakPoint = IntegerCollections.mutableListOf();
		BreakPointMapper breakPointMapper = new BreakPointMapper();
		int index = 0;
		for (Signature S : signatures) {
			if (S instanceof SignatureUnalignedEnd) {
				SignatureUnalignedEnd breakPoint = (SignatureUnalignedEnd) S;
				// Only breakpoints that are not self mapped and have more than 15 unaligned bases
				// are cross-mapped.
				if (!breakPoint.isSelfMapped() && breakPoint.getUnalignedLength() > 15) {
					boolean added = breakPointMapper.addBreakPoint(breakPoint);
					if (added) {
						indiciesOfBreakPoint.add(index);
					}
				}
			}
			index++;
		}
		//Cross map
		for (int i = 0; i < indiciesOfBreakPoint.size(); i++) {
			// index is reused here as the position of the breakpoint being queried, and it becomes
			// the first index of each linkage built below.
			index = indiciesOfBreakPoint.get(i);
			SignatureUnalignedEnd breakPoint = (SignatureUnalignedEnd) signatures.get(index);
			int[] crossMapedBreakpoints = breakPointMapper.getBestHits(breakPoint);
			// The aligner is built from this breakpoint's unaligned sequence, and it scores each
			// candidate's main sequence against it.
			BreakPointAligner breakPointAligner = new BreakPointAligner(breakPoint.getUnaligned(), 0.7);

			List<Pair<Integer, Boolean>> bestHits = CreateList.of();
			int bestHitScore = Integer.MIN_VALUE;
			for (int c : crossMapedBreakpoints) {
				// Each hit decodes into a position in indiciesOfBreakPoint and a flag saying the
				// candidate must be reverse-complemented before scoring.
				Pair<Integer, Boolean> pair = BreakPointMapper.convertIndex(c);
				int linkIndex = indiciesOfBreakPoint.get(pair.left());
				SignatureUnalignedEnd cross = (SignatureUnalignedEnd) signatures.get(linkIndex);
				if (breakPoint.equals(cross)) {
					continue;
				} else if (breakPoint.getLargerRegion().isIntersecting(cross.getLargerRegion())) {
					continue;
				} else {
					byte[] sequence = cross.getMainSequence();

					// Reverse complement if needed.
					if (pair.right()) {
						// Reverse-complements sequence in place, before it is scored.
						AlphabetTools.reverseComplement(sequence, AlphabetTools.getDnaAlphabet());
					}

					// Get score
					int score = breakPointAligner.getScore(sequence);
					// Keeps every candidate tied at the highest positive score. With scores 5, 8,
					// 8, 3, the first 8 clears the list holding the 5, both 8s are kept and the 3
					// is ignored. A best score of 0 or below yields no links.
					if (score > bestHitScore) {
						bestHitScore = score;
						bestHits.clear();
					}
					if (score == bestHitScore && score > 0) {
						bestHits.add(Pair.of(linkIndex, pair.right()));
					}
				}
			}
			// Build links
			if (bestHits.size() > 0) {
				// The best score is converted to a fraction once, and that fraction is shared by
				// every tied link.
				double scoreFraction = breakPointAligner.convertScoreToFraction(bestHitScore);
				for (Pair<Integer, Boolean> p : bestHits) {
					tmpLinkages.add(SignatureLinkage.createCrossMapped(index, p.left(), p.right(), scoreFraction));
				}
			}
		}
		//Remove doubles and add to signatures
		Collections.sort(tmpLinkages);
		SignatureLinkage lastSignatureLinkage = null;
		for (SignatureLinkage signatureLinkage : tmpLinkages) {
			if (lastSignatureLinkage == null) {
				//First
				lastSignatureLinkage = signatureLinkage;
				continue;
			}
			if (lastSignatureLinkage.isLinkSameBreakpoints(signatureLinkage)) {
				//Pair has already been created with direction from lastSignatureLinkage
				lastSignatureLinkage = SignatureLinkage.createMergedSame(lastSignatureLinkage, signatureLinkage);
			} else {
				//New pair found
				if (lastSignatureLinkage.getCount() > 1) {
					// When a different pair begins, the pending one is output only if its count,
					// after merging, exceeds one.
					outLinkages.add(lastSignatureLinkage);
				}
				lastSignatureLinkage = signatureLinkage;
			}
		}
		// Emits the last pair, which the loop leaves pending; a null value means there were no
		// candidates at all.
		if (lastSignatureLinkage != null && lastSignatureLinkage.getCount() > 1) {
			outLinkages.add(lastSignatureLinkage);
		}
	}

	/**
	 * Turns one run of close breakpoint positions into linkages. An empty run gives nothing, and a
	 * lone breakpoint gives a self-mapped link if it is self mapped. A run whose members all face
	 * one side gives a self-mapped link for each self-mapped member. Otherwise it gives one
	 * close-breakpoint link between the best left and the best right breakpoint.
	 */
	private static void validateCloseSignature(IntegerList closeBreakPoint, SignatureList signatures, List<SignatureLinkage> signatureLinkages) {
		if (closeBreakPoint.size() == 0) {
			//Nothing to do
		} else if (closeBreakPoint.size() == 1) {
			//Register self mapped
			int index = closeBreakPoint.get(0);
			SignatureUnalignedEnd breakPoint = (SignatureUnalignedEnd) signatures.get(index);
			if (breakPoint.isSelfMapped()) {
				signatureLinkages.add(SignatureLinkage.createSelfMapped(index));
			}
		} else {
			//Get left and right breakpoints
			List<SignatureUnalignedEnd> leftBreakPoints = CreateList.of();
			List<SignatureUnalignedEnd> rightBreakPoints = CreateList.of();
			for (int i = 0; i < closeBreakPoint.size(); i++) {
				SignatureUnalignedEnd bp = (SignatureUnalignedEnd) signatures.get(closeBreakPoint.get(i));
				if (bp.isLeftBreakPoint()) {
					leftBreakPoints.add(bp);
				} else {
					rightBreakPoints.add(bp);
				}
			}
			if (0 == leftBreakPoints.size() || 0 == rightBreakPoints.size()) {
				//No pairs to link
				for (int i = 0; i < closeBreakPoint.size(); i++) {
					SignatureUnalignedEnd bp = (SignatureUnalignedEnd) signatures.get(closeBreakPoint.get(i));
					if (bp.isSelfMapped()) {
						signatureLinkages.add(SignatureLinkage.createSelfMapped(closeBreakPoint.get(i)));
					}
				}
			} else {
				//Find the best for each direction
				SignatureUnalignedEnd leftBreakPoint = bestBreakpoint(leftBreakPoints);
				SignatureUnalignedEnd rightBreakPoint = bestBreakpoint(rightBreakPoints);
				//Find DataIndex
				int leftDataIndex = -1;
				int rightDataIndex = -1;
				// Positions are recovered by equals; if several members equal the chosen
				// breakpoint, the last of them wins.
				for (int i = 0; i < closeBreakPoint.size(); i++) {
					SignatureUnalignedEnd bp = (SignatureUnalignedEnd) signatures.get(closeBreakPoint.get(i));
					if(bp.equals(leftBreakPoint)){
						leftDataIndex = closeBreakPoint.get(i);
					}
					if(bp.equals(rightBreakPoint)){
						rightDataIndex = closeBreakPoint.get(i);
					}
				}
				// Both indices have been set by now, because each chosen breakpoint came from this
				// run.
				signatureLinkages.add(SignatureLinkage.createCloseBreakPoint(leftDataIndex, rightDataIndex));
			}
		}
	}



	/**
	 * Picks the breakpoint with the most reads and breaks ties by the longer unaligned length,
	 * sorting the given list in place. For reads 12 with length 30, 12 with length 40 and 10 with
	 * length 90, it returns the one with 12 reads and length 40.
	 */
	private static SignatureUnalignedEnd bestBreakpoint(List<SignatureUnalignedEnd> breakpoints) {
		if (breakpoints.size() == 1) {
			return breakpoints.get(0);
		}
		Collections.sort(breakpoints, new Comparator<SignatureUnalignedEnd>() {
			@Override
			public int compare(SignatureUnalignedEnd o1, SignatureUnalignedEnd o2) {
				int c = o2.getReads() - o1.getReads();
				if (c == 0) {
					c = o2.getUnalignedLength() - o1.getUnalignedLength();
				}
				return c;
			}
		});
		return breakpoints.get(0);
	}

	//
	// Merging linkages
	//

	private static List<Set<SignatureLinkage>> mergeLinkages(List<SignatureLinkage> signatureLinkages, Activity activity) throws InterruptedException {
		// Keyed by each linkage's first index; insertion order is kept, so the later pass visits
		// keys in the order they first appear in signatureLinkages.
		HashMap<Integer, Set<SignatureLinkage>> signatures = new LinkedHashMap<Integer, Set<SignatureLinkage>>();
		for (SignatureLinkage l : signatureLinkages) {
			Set<SignatureLinkage> edges = signatures.get(l.getIndex1());
			if (edges == null) {
				edges = CreateSet.of();
				edges.add(l);
				signatures.put(l.getIndex1(), edges);
			} else {
				SignatureLinkage merge = null;
				for (Iterator<SignatureLinkage> it = edges.iterator(); it.hasNext(); ) {
					SignatureLinkage oldEdge = it.next();
					// A linkage between the same breakpoints as an existing edge replaces that
					// edge with their merge instead of being added as a second edge.
					if (oldEdge.isLinkSameBreakpoints(l)) {
						it.remove();
						merge = SignatureLinkage.createMergedSame(oldEdge, l);
						break;
					}
				}
				if (merge != null) {
					edges.add(merge);
				} else {
					edges.add(l);
				}
			}
		}

		activity.checkStop();
		activity.setProgress(0.4);

		//Link edges into one set
		Iterator<Integer> it = signatures.keySet().iterator();
		while (it.hasNext()) {
			Integer S = it.next();
			boolean change = false;
			for (SignatureLinkage l : signatures.get(S)) {
				if (l.getIndex2() > S && signatures.containsKey(l.getIndex2())) {
					signatures.get(l.getIndex2()).addAll(signatures.get(S));
					change = true;
				}
			}
			if (change) {
				// Removal goes through the iterator, because removing through the map during
				// iteration would throw ConcurrentModificationException.
				it.remove();
			}
		}

		activity.checkStop();
		activity.setProgress(1);

		// Each surviving key contributes one set; keys that never forwarded, such as lone
		// self-mapped linkages, remain as their own sets.
		return new ArrayList<Set<SignatureLinkage>>(signatures.values());
	}

	/**
	 * A null s1 marks the start of the scan and counts as close, so the first breakpoint opens a
	 * run without flushing anything.
	 */
	private static boolean close(SignatureUnalignedEnd s1, SignatureUnalignedEnd s2) {
		if (s1 == null) {
			return true;
		} else {
			return s1.getLargerRegion().isIntersecting(s2.getLargerRegion());
		}
	}
}

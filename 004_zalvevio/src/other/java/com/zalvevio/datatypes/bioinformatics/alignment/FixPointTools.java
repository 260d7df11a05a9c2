package com.zalvevio.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Tools for creating, converting and matching fixpoints between alignments and
 * sequences and across sequences.
 * 
 */
public class FixPointTools
{
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "FixPointTools");
	
	/**
	 * True if the sequence contains at least one fixpoint.
	 */
	public static boolean containsFixpoint(BasicSequence bs) {
		for (Iterator it = bs.getFeatureIterator(); it.hasNext();) {
			Feature feature = (Feature) it.next();
			if (isFixpoint(feature)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if this is a fixpoint feature
	 */
	public static boolean isFixpoint(Feature feature) {
		return feature.getType().equals(FeatureTypes.ALIGNMENT_FIXPOINT);
	}

	/**
	 * Adds a fixpoint to the sequence.
	 */
	public static void addFixpoint(Sequence seq, int start, int end, ApplicationContext context) {
		addNamedFixpoint(seq, "Fixpoint", start, end, context);
	}	
	
	/**
	 * Adds a fixpoint to the sequence.
	 */
	public static void addNamedFixpoint(Sequence seq, String name, int start, int end, ApplicationContext context) {
		Feature feature = new Feature(name, new Region(start, end));
		feature.setType(FeatureTypes.ALIGNMENT_FIXPOINT);
		seq.addFeature(feature, createFixpointHistoryEntry(feature.getRegion(), context), "add fixpoint");
	}
	
	/**
	 * Make a history entry for an added fixpoint.
	 */
	public static HistoryEntry createFixpointHistoryEntry(Region fixPointRegion, ApplicationContext context) {
		HistoryEntry entry = new HistoryEntry("Added alignment fixpoint", context);
		entry.addParameterEntry("Position", fixPointRegion.toUserString());
		return entry;
	}

	/**
	 * Returns a sorted list of matched fixpoints between the two sequences.
	 * Null if no fixpoints match.
	 */
	public static List<FixPointPair> getFixpointPairs(Sequence seq1, Sequence seq2) {
		Map<FixPointKey, DoubleInt> fixpoints1 = getSequenceFixpoints(seq1);
		Map<FixPointKey, DoubleInt> fixpoints2 = getSequenceFixpoints(seq2);
		return matchFixpoints(fixpoints1, fixpoints2);
	}

	/**
	 * Returns a sorted list of matched fixpoints between the two alignments.
	 * Taking in account any gaps or repositioning.
	 */
	public static List<FixPointPair> getAlignmentFixpointPairs(Alignment aln1, Alignment aln2) {
		Map<FixPointKey, DoubleInt> fixpoints1 = getAlignmentFixpoints(aln1);
		Map<FixPointKey, DoubleInt> fixpoints2 = getAlignmentFixpoints(aln2);
		return matchFixpoints(fixpoints1, fixpoints2);
	}
	
	/**
	 * Returns a sorted list of matched fixpoints between the two sets of fixpoints.
	 * Null if no matching fixpoints are found. Pairs whose order conflicts with
	 * the preceding pairs are removed.
	 */
	private static List<FixPointPair> matchFixpoints(Map<FixPointKey, DoubleInt> fixpoints1, Map<FixPointKey, DoubleInt> fixpoints2) {
		List<FixPointPair> fPointPairs = new ArrayList<FixPointPair>();
		
		for (FixPointKey key : fixpoints1.keySet()) {
			DoubleInt r1 = fixpoints1.get(key);
			DoubleInt r2 = fixpoints2.get(key);
			
			if (r2 != null) {
				FixPointPair pair = new FixPointPair(r1.n1, r1.n2, r2.n1, r2.n2);
				fPointPairs.add(pair);
			}
		}
		
		// This returns null rather than an empty list when no key matches. The ordering pass below
		// can still leave an empty, non-null list.
		if (fPointPairs.size() == 0) 
			return null;
		
		Collections.sort(fPointPairs);
		
		// check that order matches up
		int lastSeq1FixPoint = 0;
		int lastSeq2FixPoint = 0;
		// A pair is kept only if both its starts lie at or after the ends of the last kept pair. A
		// conflicting pair alone is removed and the scan goes on. With a kept pair ending at (10,
		// 20), a pair starting at (12, 15) is dropped.
		for (Iterator it = fPointPairs.iterator(); it.hasNext();) {
			FixPointPair pair = (FixPointPair) it.next();
			if (pair.start1 >= lastSeq1FixPoint && pair.start2 >= lastSeq2FixPoint) {
				lastSeq1FixPoint = pair.end1;
				lastSeq2FixPoint = pair.end2;
			} else {
				logger.warn("fix point order conflicting, ignoring all.");
				it.remove();
			}
		}
		
		return fPointPairs;
	}
	
	/**
	 * Key of a fixpoint end: the feature name plus its index among same-named ends. name must be
	 * non-null, as hashCode and equals dereference it. The fields are public and mutable, so
	 * changing them after insertion into a map loses the entry.
	 */
	public static final class FixPointKey {
		public String name;
		public int index;
		
		public FixPointKey(String name, int index) {
			this.name = name;
			this.index = index;
		}
		
		public boolean equals(Object obj) {
			if (!(obj instanceof FixPointKey)) 
				return false;
			
			FixPointKey other = (FixPointKey) obj;
			
			return other.name.equals(name) && other.index == index;
		}
		
		public int hashCode() {
			return name.hashCode() + index;
		}
	}
	
	/**
	 * Returns the fixpoint positions of the alignment in alignment coordinates.
	 * 
	 * The map is from fixpoint key to the position range of the fixpoint. If the
	 * same fixpoint lies in more than one sequence, the range is narrowed to fit
	 * all of them; fixpoints left with an empty range are dropped.
	 * @param aln an alignment
	 */
	public static Map<FixPointKey, DoubleInt> getAlignmentFixpoints(Alignment aln) {
		Map<FixPointKey, DoubleInt> fixpoints = new HashMap<FixPointKey, DoubleInt>();
		for (int seq_i = 0; seq_i < aln.getSequenceCount(); seq_i++) {
			AlignmentSequenceIndexer indexer = new AlignmentSequenceIndexer(aln, seq_i);
			Map<FixPointKey, DoubleInt> seqFixPoints = getSequenceFixpoints(aln.getSequence(seq_i));
			for (FixPointKey key : seqFixPoints.keySet()) {
				DoubleInt r1 = seqFixPoints.get(key);
				DoubleInt r2 = fixpoints.get(key);
				// Sequence fixpoints are single positions (n1 equals n2), so both bounds are
				// converted from n1.
				int convertedValue1 = RegionTools.convertLastPosition(r1.n1, indexer);
				int convertedValue2 = RegionTools.convertFirstPosition(r1.n1, indexer);
				if (r2 == null) {
					fixpoints.put(key, new DoubleInt(convertedValue1, convertedValue2));
				} else {
					if (r2.n1 < convertedValue1)
						r2.n1 = convertedValue1;
					if (r2.n2 > convertedValue2)
						r2.n2 = convertedValue2;
				}
			}
		}
		// Entries narrowed to an empty range (n2 < n1) are dropped only after all sequences have
		// been merged.
		removeInvalidFixpoints(fixpoints);
		return fixpoints;
	}

	/**
	 * Returns the fixpoint positions within the sequence.
	 * The keys include names and occurrence id's in case there are
	 * multiple fixpoints with the same name in the sequence.
	 */
	public static Map<FixPointKey, DoubleInt> getSequenceFixpoints(Sequence seq) {
		// Each fixpoint feature yields two single-position entries: its first position and its
		// last position. They sit under consecutive indices per name, in feature iteration order.
		// Features named "Fixpoint" at 5..9 and 20..22 give (Fixpoint,0)=5, (Fixpoint,1)=9,
		// (Fixpoint,2)=20 and (Fixpoint,3)=22, so matching across sequences depends on that order.
		Map<FixPointKey, DoubleInt> fixpoints = new HashMap<FixPointKey, DoubleInt>();
		Map<String, Integer> fixPointCount = new HashMap<String, Integer>();
		for (Iterator it = seq.getFeatureIterator(); it.hasNext();) {
			Feature feature = (Feature) it.next();
			if (isFixpoint(feature)) {
				String name = feature.getName();
				Integer cNumO = (Integer) fixPointCount.get(name);
				int cNum = 0;
				if (cNumO != null) cNum = cNumO.intValue();
				Region region = feature.getRegion();
				int pos1 = region.getFirstPos().getMin();
				fixpoints.put(new FixPointKey(name, cNum), new DoubleInt(pos1, pos1));
				cNum++;
				int pos2 = region.getLastPos().getMax();
				fixpoints.put(new FixPointKey(name, cNum), new DoubleInt(pos2, pos2));
				cNum++;
				fixPointCount.put(name, cNum);
			}
		}
		return fixpoints;
	}

	/**
	 * Removes fixpoints whose range is empty, i.e. whose end lies before
	 * its start.
	 */
	private static void removeInvalidFixpoints(Map<FixPointKey, DoubleInt> fixpoints) {
		for (Iterator it = fixpoints.keySet().iterator(); it.hasNext();) {
			Object element = it.next();
			DoubleInt val = (DoubleInt) fixpoints.get(element);
			if (val.n2 < val.n1)
				it.remove();
		}
	}

	public static boolean hasFixpointsInTwoSequences(List<? extends ClcObject> objs) {
		Set types = SequenceTools.getFeatureTypes(SequenceType.REGULAR, new Object[]{objs});
		// The collected feature types are checked first, so sequences are scanned only when some
		// fixpoint exists.
		if (!types.contains(FeatureTypes.ALIGNMENT_FIXPOINT)) {
			return false;
		}
		int counter = 0;
		for (BasicSequence seq : (Iterable<BasicSequence>) (Iterable) SequenceTools.getBasicSequenceIterable(SequenceType.REGULAR, new Object[]{objs})) {
			boolean hasFixpoint = containsFixpoint(seq);
			if (hasFixpoint) {
				counter++;
				// This stops at the second sequence with a fixpoint, and later sequences are never
				// examined.
				if (counter == 2) {
					return true;
				}
			}
		}

		return false;
	}
	
	public static boolean hasFixpointsInTwoSequencesArray(ClcObject objs[]) {
		return hasFixpointsInTwoSequences(Arrays.asList(objs));
	}
}

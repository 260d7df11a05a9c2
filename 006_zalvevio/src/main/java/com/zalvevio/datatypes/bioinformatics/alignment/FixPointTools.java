/*
 * Adds alignment fix points, which are sequence features of type ALIGNMENT_FIXPOINT, and matches
 * them between two sequences or two alignments. Each fix point feature is split into two anchors,
 * keyed by name and number, for its start and its end. Anchors with the same key in both inputs
 * become FixPoint pairs. For alignments, each anchor is mapped into alignment coordinates for
 * every member sequence and the ranges are intersected, dropping anchors whose range ends up
 * empty. The matched list is sorted and pruned so that the pairs it keeps run forward in both
 * inputs.
 */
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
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

import org.slf4j.Logger;

public class FixPointTools {

	private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "FixPointTools");

	/**
	 * Scans the features and stops at the first fix point; a sequence with no features gives
	 * false.
	 */
	public static boolean hasFixPoint(BasicSequence sequence) 
	{
		Iterator<Feature> i = sequence.getFeatureIterator();
		while(i.hasNext()){
			Feature feature = i.next();
			if(isFixPoint(feature)){
				return true;
			}
		}
		return false;
	}
	

	public static boolean isFixPoint(Feature feature) 
	{
	    return feature.getType().equals(FeatureTypes.ALIGNMENT_FIXPOINT);
	}


	public static void addFixPoint(Sequence sequence, int start, int end, ApplicationContext ctx) 
	{
		addFixPoint(sequence, "Fixpoint", start, end, ctx);
	}


	/**
	 * The feature covers start to end, and the history entry records that region in user form
	 * along with the change description.
	 */
	public static void addFixPoint(Sequence sequence, String name, int start, int end, ApplicationContext ctx) 
	{
		Feature feature = new Feature(name, new Region(start, end));
		feature.setType(FeatureTypes.ALIGNMENT_FIXPOINT);
		sequence.addFeature(feature, getFixPointHistory(feature.getRegion(), ctx), "add fixpoint");
	}
	
	
	public static HistoryEntry getFixPointHistory(Region region,ApplicationContext ctx)
	{
		HistoryEntry entry = new HistoryEntry("Added alignment fixpoint", ctx);
		entry.addParameterEntry("Position", region.toUserString());
		return entry;
	}
	
	/**
	 * Get the fixed points that has common fixed points in the two objects.
	 * @return null if no fix points are found.
	 */
	public static List<FixPoint> getFixPoints(Sequence sequence1, Sequence sequence2)
	{
		Map<FixPointId, DoubleInt> map1 = getFixPointList(sequence1);
		Map<FixPointId, DoubleInt> map2 = getFixPointList(sequence2);
		return getFixPoints(map1, map2);		
	}
	
	public static List<FixPoint> getFixPoints(Alignment alignment1, Alignment alignment2)
	{
		Map<FixPointId, DoubleInt> map1 = getFixPointList(alignment1);
		Map<FixPointId, DoubleInt> map2 = getFixPointList(alignment2);
		return getFixPoints(map1, map2);		
	}
	
	/**
	 * Keeps only the anchors present in both maps, taking the map1 range as the first positions
	 * and the map2 range as the second. Returns null rather than an empty list when nothing
	 * matches.
	 */
	private static List<FixPoint> getFixPoints(Map<FixPointId, DoubleInt> map1, Map<FixPointId, DoubleInt> map2)
	{
		List<FixPoint> fixPoints = new ArrayList<FixPoint>();
		Iterator<FixPointId> i = map1.keySet().iterator();
		while(i.hasNext()){
			FixPointId key = i.next();
			DoubleInt ff1 = map1.get(key);
			DoubleInt ff2 = map2.get(key);
			if(ff2 != null){
				fixPoints.add(
					new FixPoint(ff1.n1, ff1.n2, ff2.n1, ff2.n2));
			}
		}
		if(fixPoints.size() == 0){
			return null;
		}
		Collections.sort(fixPoints);
		// Check that we don't have conflicting fix points
		int pos1 = 0, pos2 = 0;
		// After sorting, each fix point must start at or after the max positions of the last kept
		// one in both inputs, or it is removed. For example, with (10/10, 5/5) kept, a following
		// (20/20, 3/3) is dropped because 3 < 5.
		Iterator<FixPoint> i1 = fixPoints.iterator();
		while(i1.hasNext()){
			FixPoint fixPoint = i1.next();
			if(fixPoint.minPosition1 < pos1 || fixPoint.minPosition2 < pos2){
				LOGGER.warn("fix point order conflicting, ignoring all.");
				i1.remove();
			}else{
				pos1 = fixPoint.maxPosition1;
				pos2 = fixPoint.maxPosition2;
			}
		}
		return fixPoints;
	}
	
	
	
	/**
	 * Anchors from every member sequence are gathered, so an anchor found in several sequences
	 * ends up with the intersection of their converted ranges.
	 */
	public static Map<FixPointId, DoubleInt> getFixPointList(Alignment alignment)
	{
		Map<FixPointId, DoubleInt> fixMap = new HashMap<FixPointId, DoubleInt>();
		for(int i = 0; i < alignment.getSequenceCount(); i++){
			BasicIndexer indexProvider = new AlignmentSequenceIndexer(alignment, i);
			Map<FixPointId, DoubleInt> fm = getFixPointList(alignment.getSequence(i));
			Iterator<FixPointId> j = fm.keySet().iterator();
			while(j.hasNext()){
				FixPointId fpi = j.next();
				DoubleInt di2 = fm.get(fpi);
				DoubleInt di1 = fixMap.get(fpi);
				// Both bounds come from n1, which equals n2 in the per-sequence map, converted to
				// alignment coordinates through the indexer of sequence i.
				int min = RegionTools.convertLastPosition(di2.n1, indexProvider);
				int max = RegionTools.convertFirstPosition(di2.n1, indexProvider);
				if(di1 == null){
					fixMap.put(fpi, new DoubleInt(min, max));
				}else{
					// The stored DoubleInt is narrowed in place: its min is raised and its max
					// lowered, so ranges 4..9 and 6..12 leave 6..9.
					if(di1.n1 < min){
						di1.n1 = min;
					}
					if(di1.n2 > max){
						di1.n2 = max;
					}
				}
			}
		}
		// Anchors whose narrowed range became empty, with max below min, are removed here.
		validateMap(fixMap);
		return fixMap;
	}

	/**
	 * Anchor numbers count up per feature name, in feature-iterator order. Two features named
	 * Fixpoint at 10..20 and 50..60 give numbers 0→10, 1→20, 2→50 and 3→60, each stored as a
	 * one-position range.
	 */
	public static Map<FixPointId, DoubleInt> getFixPointList(Sequence sequence)
	{
		Map<FixPointId, DoubleInt> fixMap = new HashMap<FixPointId, DoubleInt>();
		Map<String, Integer> currentNumbers = new HashMap<String, Integer>();
		Iterator<Feature> j = sequence.getFeatureIterator();
		while(j.hasNext()){
			Feature feature = j.next();
			if(isFixPoint(feature)){
				String name = feature.getName();
				int number = 0;
				Integer n = currentNumbers.get(name);
				if(n != null){
					number = n.intValue();
				}
				Region region = feature.getRegion();
				// The start is the lowest value of the region's first position, and the end is the
				// highest value of its last position.
				int start = region.getFirstPos().getMin();
				fixMap.put(new FixPointId(name, number), new DoubleInt(start, start));
				number++;
				int end = region.getLastPos().getMax();
				fixMap.put(new FixPointId(name, number), new DoubleInt(end, end));
				number++;
				currentNumbers.put(name, number);
			}
		}		
		return fixMap;
	}
	
	/**
	 * Checks so start <= end. Remove if not
	 * @param fixMap
	 */
	private static void validateMap(Map<FixPointId, DoubleInt> fixMap)
	{
		Iterator<FixPointId> i = fixMap.keySet().iterator();
		while(i.hasNext()){
			FixPointId fpi = i.next();
			DoubleInt di = fixMap.get(fpi);
			if(di.n2 < di.n1){
				i.remove();
			}
		}
	}
	
	
	/**
	 * Two ids are equal when both name and number match, and hashCode adds the name's hash to the
	 * number; both rely on a non-null name.
	 */
	public static final class FixPointId {
		public String name;
		public int number;
		
		public FixPointId(String name, int number) {
			this.name = name;
			this.number = number;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof FixPointId == false){
				return false;
			}
			FixPointId fpi = (FixPointId)obj;
			return fpi.name.equals(name) && fpi.number == number;
		}
		
		@Override
		public int hashCode() {
			return name.hashCode() + number;
		}
	}

	
	
	/**
	 * The feature-type check is a quick exit. Otherwise, sequences are counted until two carry a
	 * fix point, which is the number of inputs that getFixPoints pairs.
	 */
	public static boolean hasFixPoints(List<? extends ClcObject> objects) {
		if(!(SequenceTools.getFeatureTypes( SequenceType.REGULAR, objects).contains(FeatureTypes.ALIGNMENT_FIXPOINT)))
			return false;
		int fixPointCount = 0;
		for(BasicSequence sequence : SequenceTools.getBasicSequenceIterable(SequenceType.REGULAR, objects)){
			if(FixPointTools.hasFixPoint(sequence)){
				fixPointCount++;
				if(fixPointCount == 2){
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean hasFixPoints(ClcObject[] input) {
		return hasFixPoints(Arrays.asList(input));
	}

}

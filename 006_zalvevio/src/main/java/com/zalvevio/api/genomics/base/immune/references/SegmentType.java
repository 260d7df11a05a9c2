/*
 * Lists the receptor gene segment kinds in the fixed order V, D, J, C, each with a symbol and a
 * flag for whether it should carry a motif position. The chain enums call getMaybeAll to build
 * their segment sets. The static helpers parse symbols, build per-type maps and sort subsets, and
 * all of them follow declaration order.
 */
package com.zalvevio.api.genomics.base.immune.references;

import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public enum SegmentType {
	
	V("V", true), 
	D("D", false), 
	J("J", true), 
	C("C", false);

	private final String symbol;
	/**
	 * True for V and J only.
	 */
	private final boolean shouldHaveMotifPos;
	
	private SegmentType(String symbol, boolean shouldHaveMotifPos) {
		this.symbol = symbol;
		this.shouldHaveMotifPos = shouldHaveMotifPos;
	}
	
	public String getSymbol() {
		return symbol;
	}


	/**
	 * Segments with this type should have an integer motif position
	 * 
	 * V: CYS
	 * 
	 * J: Phe - Gly - Xaa - Gly
	 */
	public boolean shouldHaveMotifPos() {
		return shouldHaveMotifPos;
	}
	

	//All segment types, leaving out D unless the chain has a D segment
	
	static Set<SegmentType> getMaybeAll(boolean hasDSegment) {
		// For example, false yields {V, J, C} and true yields all four. A HashSet keeps no order,
		// so callers that need V, D, J, C use getSegmentTypesInOrder.
		Set<SegmentType> segmentTypes = new HashSet<>();

		for (SegmentType segmentType : values()) {
			if (segmentType != D || hasDSegment) {
				segmentTypes.add(segmentType);
			}
		}
		return segmentTypes;
	}
	
	//Static utility
	
	public static boolean isRecognizedSegmentType(String text) {
		if (text == null) return false;
		for (SegmentType segmentType : values()) {
			if (text.equals(segmentType.symbol)) return true;
		}
		return false;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "v" throws. Null throws this same checked
	 * exception, rather than the IllegalArgumentException the chain parsers use.
	 */
	public static SegmentType fromString(String text) throws ImmuneRepertoireException {
		if (text == null) {
			throw new ImmuneRepertoireException("The provided string is null");
		}
		for (SegmentType segmentType : values()) {
			if (text.equals(segmentType.symbol)) return segmentType;
		}
		
		throw new ImmuneRepertoireException("The provided string (" + text + ") could not parsed as a segment type");
	}
	
	/**
	 * The function is called once per type, so the map holds all four keys, and toOrderedMap keeps
	 * the V, D, J, C iteration order.
	 */
	public static <T> Map<SegmentType, T> toMap(Function<SegmentType, T> valuesFunction) {
		Map<SegmentType, T> map = new HashMap<>();
		return addToMap(valuesFunction, map);
	}
	
	public static <T> Map<SegmentType, T> toOrderedMap(Function<SegmentType, T> valuesFunction) {
		Map<SegmentType, T> map = new LinkedHashMap<>();
		return addToMap(valuesFunction, map);
	}

	private static <T> Map<SegmentType, T> addToMap(Function<SegmentType, T> valuesFunction, Map<SegmentType, T> map) {
		for (SegmentType segmentType : values()) {
			map.put(segmentType, valuesFunction.apply(segmentType));
		}
		return map;
	}
	
	public static List<? extends SegmentType> getSegmentTypesInOrder(Set<? extends SegmentType> segmentTypeSet) {
		List<SegmentType> ordered = new ArrayList<>(segmentTypeSet.size());
		for (var segmentType : values()) {
			if (segmentTypeSet.contains(segmentType)) {
				ordered.add(segmentType);
			}
		}

		return ordered;
	}
	
	public static List<? extends SegmentType> getAll() {
		// List.of returns an immutable list.
		return List.of(values());
	}
	
	public static Comparator<SegmentType> getComparator() {
		// Natural enum order, that is V before D before J before C.
		return Comparator.naturalOrder();
	}

}

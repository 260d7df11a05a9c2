package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.MapOfCounts;

/**
 * A map from contig alignment positions to reference alignment positions.
 */
public class RefMap {
    /**
     * The array is stored as given, not copied, so later writes by the caller show through.
     */
    public final int map[];  // for i=0, ..., map.length -1 the corresponding position in the reference is map[i]
    public final MapOfCounts<Integer> preservedGaps;
    public int extraNewResiduesAtStart;
    public int extraNewResiduesAtEnd = 0;
    
    public RefMap(int map[]) {
    	this(map, unmodifableEmptyMapOfCounts());
    }
    
    public RefMap(int map[], MapOfCounts<Integer> preservedGaps) {
        this.map = map;
        // Stored wrapped as unmodifiable, so the gaps cannot be changed through this field.
        this.preservedGaps = MapOfCounts.createUnmodifiableWrapping(preservedGaps);
    }

	private static MapOfCounts<Integer> unmodifableEmptyMapOfCounts() {
		return MapOfCounts.createUnmodifiableWrapping(MapOfCounts.<Integer>createEmpty());
	}
}

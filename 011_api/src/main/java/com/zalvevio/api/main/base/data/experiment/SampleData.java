/*
 * Ties each choice of expression values (original, transformed or normalized) to the Double sample
 * column that holds it, with a short and a long display label. The lookups from a label scan the
 * constants ignoring case and return null when nothing matches. getMap gives the reverse lookup
 * from column to constant and is built once, on its first call. The predicate factory passes this
 * constant's column to SampleDataTools, so that an input array can be tested for that column in
 * every sample.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.LinkedHashMap;
import java.util.Map;

public enum SampleData implements Named,Described {
    
    ORIGINAL(SampleColumnEnum.EXPR_VAL,"Original", "Original expression values"),
    TRANSFORMED(SampleColumnEnum.EXPR_VAL_TRANSF,"Transformed", "Transformed expression values"),
    NORMALIZED(SampleColumnEnum.EXPR_VAL_NORM,"Normalized", "Normalized expression values");
    
    // Fields
    public final SampleColumnEnum<Double> columnEnum;
    public final String shortDisplayName;
    public final String longDisplayName;
    
    /**
     * Filled by getMap on first use and null until then.
     */
    private static Map<SampleColumnEnum<Double>, SampleData> sampleColumnEnumMap;
    
    // Constructor
    SampleData(SampleColumnEnum<Double> columnEnum, String shortDescription,
            String longDescription) {
        this.columnEnum = columnEnum;
        this.shortDisplayName =  shortDescription;
        this.longDisplayName = longDescription;
    }
    
    // Methods
    @Override
    public String toString() { return longDisplayName; }
    
    /**
     * Matches shortDisplayName exactly as fromShortDisplayName does, ignoring case, so "original"
     * gives ORIGINAL; a null or unknown argument gives null, because equalsIgnoreCase(null) is
     * false.
     */
    public static SampleData fromShortDescription(String shortDescription) {
        for (SampleData data : values()) {
            if (data.shortDisplayName.equalsIgnoreCase(shortDescription)) {
                return data;
            }
        }
        return null;
    }
    
    public static SampleData fromShortDisplayName(String displayName) {
        for (SampleData data : values()) {
            if (data.shortDisplayName.equalsIgnoreCase(displayName)) {
                return data;
            }
        }
        return null;
    }
    
    /**
     * Only the long label matches here: "normalized expression values" gives NORMALIZED, while the
     * short "Normalized" gives null.
     */
    public static SampleData fromLongDisplayName(String displayName) {
        for (SampleData data : values()) {
            if (data.longDisplayName.equalsIgnoreCase(displayName)) {
                return data;
            }
        }
        return null;
    }
    
    // Map created as needed
    public static Map<SampleColumnEnum<Double>, SampleData> getMap() {
        // The map is built in a local variable and stored in the field only once it is full. Its
        // insertion order follows values(), so keys iterate as the ORIGINAL, TRANSFORMED and
        // NORMALIZED columns.
        if (sampleColumnEnumMap == null) {
            Map<SampleColumnEnum<Double>, SampleData> localSampleColumnEnumMap = new LinkedHashMap<SampleColumnEnum<Double>, SampleData>();
            for (SampleData sd : SampleData.values()) {
                localSampleColumnEnumMap.put(sd.columnEnum, sd);
            }
            sampleColumnEnumMap = localSampleColumnEnumMap;
        }
        return sampleColumnEnumMap;
    }
    
    // Checks for this value's single column enum only.
    public Predicate<ClcObject[]> createAllSamplesContainSampleColumnPredicate() {
        // The predicate reads this constant's columnEnum each time it is asked. An input array
        // that yields no samples never satisfies it, because allSamplesContainSampleColumn returns
        // false for an empty list.
        return new Predicate<ClcObject[]>() {

            @Override
            public boolean isSatisfiedBy(ClcObject[] inputs) {
                return SampleDataTools.allSamplesContainSampleColumn(inputs, columnEnum);
            }
        };
    }

    /**
     * Described and Named are both answered with the long label, which toString also returns.
     */
    public String getDescription() {
        return longDisplayName;
    }

    @Override
    public String getName() {
        return longDisplayName;
    }
    
    
}

/*
 * Feature track that also reports which kind of expression it compares, as one of three types,
 * each carrying a numeric code and a display name.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

public interface ExpressionComparisonTrack extends FeatureTrack {
    
    public enum ExpressionType implements Named {
        
        GENE(0, "Gene"),
        TRANSCRIPT(1, "Transcript"),
        OTHER(2, "Other");
        
        private final String name;
        private final int value;
        
        private ExpressionType(int value, String name) {
            this.value = value;
            this.name = name;
        }
        @Override
        public String getName() {
            return name;
        }

        /**
         * Scans values() for the constant whose numeric code equals i, so 1 gives TRANSCRIPT; any
         * code without a match, e.g. 7 or -1, falls back to OTHER rather than failing.
         */
        public static ExpressionType convert(int i) {
            for (ExpressionType type : values()) {
                if (type.getValue() == i) {
                    return type;
                }
            }
            return OTHER;
        }
        public int getValue() {
            return value;
        }
        
        
        
    }
    
    ExpressionType getExpressionType();

}

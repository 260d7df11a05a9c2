/*
 * Lists three read types, unpaired and the mates R1 and R2, each with its own label and successor,
 * plus a helper that puts any subset of them into declaration order.
 */
package com.zalvevio.api.genomics.base.algo.qc;

import java.util.EnumSet;
import java.util.Set;

public enum ReadType
{
    UNPAIRED
    {
        public ReadType nextType()
        {
            return UNPAIRED;
        };
        public String toString()
        {
            return "unpaired";
        };
    },
    R1
    {
        public ReadType nextType()
        {
            return R2;
        };
        public String toString()
        {
            return "R1";
        };
    },
    R2
    {
        public ReadType nextType()
        {
            return R1;
        };
        public String toString()
        {
            return "R2";
        };
    };

    /**
     * Alternates R1 and R2, while UNPAIRED returns itself.
     */
    public abstract ReadType nextType();

    public static final String TOTAL = "total";
    public static final String UNKOWN = "unknown";
    
    /**
     * Returns a new EnumSet, which iterates as UNPAIRED, R1, R2 whatever the input's order. An
     * empty subset gives an empty set.
     */
    public static Set<ReadType> getOrdered( Set<ReadType> subset )
    {
        Set<ReadType> orderedSubset = EnumSet.noneOf( ReadType.class );
        for( ReadType type : values() )
        {
            if( subset.contains( type ) )
                orderedSubset.add( type );
        }
        return orderedSubset;
    }

}

/*
 * Resolvable pairing SequenceCutterListValue with SequenceCutterList, registered last of the six
 * sequencecutter resolvers.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.SequenceCutterListValue;
import com.zalvevio.data.persistence.Resolvable;

final class SequenceCutterListResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return SequenceCutterListValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Every call hands back a newly constructed SequenceCutterList, so callers never share
        // one.
        return new SequenceCutterList();
    }
    
    
}

package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * An object that can be viewed as a {@link SequenceMapping}.
 *
 */
public interface SequenceMappingObject extends ClcObject {
    
    /**
     * SequenceMappingTools builds one-entry mappings for a lone sequence or cluster.
     */
    SequenceMapping asSequenceMapping();

    
    
}

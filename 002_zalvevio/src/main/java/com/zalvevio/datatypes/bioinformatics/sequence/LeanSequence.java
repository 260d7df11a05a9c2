/*
 * Declares a lean sequence that is both a basic sequence and an object placeholder, whose copies,
 * subsequences and reverse complements are all returned as LeanSequence values, so derived forms
 * stay lean.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectPlaceHolder;

/**
 * Interface representing a placeholder for a to-be-lazy-loaded reference.
 */
public interface LeanSequence extends BasicSequence, ClcObjectPlaceHolder {

    LeanSequence createSubsequence(int from, int to);

    LeanSequence createSubsequence(Region region);

    LeanSequence createReverseComplement();

    LeanSequence createObject();
    
    String getLocalId();
}

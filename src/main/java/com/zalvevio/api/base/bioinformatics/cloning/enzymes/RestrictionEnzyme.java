package com.zalvevio.api.base.bioinformatics.cloning.enzymes;

import com.zalvevio.api.base.bioinformatics.cloning.Cutter;
import com.zalvevio.api.base.bioinformatics.cloning.SequenceEnd;

import java.util.Map;

/**
 * A restriction enzyme: a named cutter.
 *
 * @see SimpleRestrictionEnzyme
 */
public interface RestrictionEnzyme extends Comparable<RestrictionEnzyme> {

    String name();

    Cutter asCutter();

    /**
     * @return the methylation of the enzyme for each end of its site.
     */
    Map<SequenceEnd, String> methylation();

    boolean hasStarActivity();

}

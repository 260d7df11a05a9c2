/*
 * Accepts every match and drops it: nothing is stored, there are no read groups, and there is
 * nothing to dispose of.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;

public class DisposingMatchConsumer extends AbstractMatchConsumer
{
    /**
     * Returns false without keeping the match.
     */
    boolean addMatchInner(MutableScatteredLocalAlignment match)
    {
        return false;
    }

    public ReadGroupIndexer getReadGroupIndexer()
    {
        return ReadGroupIndexer.NO_READ_GROUPS;
    }

    void disposeInner()
    {
    }
}

package com.zalvevio.api.base.algorithm.blast;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastStatistics;

/**
 * One iteration of a blast search, with the hits it found.
 */
public interface BlastIterationIF {

    BlastHitIF getHit(int index);

    BlastHitIF[] getHits();

    BlastStatistics getStat();

}

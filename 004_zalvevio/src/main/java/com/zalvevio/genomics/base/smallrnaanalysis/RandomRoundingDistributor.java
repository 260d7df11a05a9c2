package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.genomics.base.algo.rnaseq.smallrna.ReadCountDistributor;

import java.util.Random;

/**
 * Splits readCountResolution across readCount reads as evenly as possible: each read gets the
 * floor, and a seeded choice of remainder reads gets one more. 10 over 3 reads gives 3, 3 and 4.
 */
class RandomRoundingDistributor implements ReadCountDistributor {

    private final Random random;
    private final long seed;

    /**
     * Create a RandomRoundingDistributor using the provided <code>Random</code> object.
     *
     * @param random
     */
    public RandomRoundingDistributor( Random random )
    {
        this.random = random;
        // Drawn once, so all ids share one base seed per distributor.
        this.seed = random.nextLong();
    }

    @Override
    public int getWeight( String id, int readCountResolution, int readCount, int readNumber )
    {
        if ( readCount == 1 ) {
// a single read gets the whole count.
            return readCountResolution;
        }

        // A readCount of zero throws ArithmeticException here.
        if ( readCountResolution % readCount == 0  ) {
// nothing to even out, do nothing...
            return readCountResolution / readCount;
        } else {
            int extraReads = readCountResolution % readCount;
            boolean incExtra = hasExtraUnit( id, extraReads,  readCount, readNumber );
            return  readCountResolution / readCount + ( incExtra? 1: 0 );
        }
    }

    /**
     * Deterministically generate which read will get an extra read count.
     *
     * @param id
     * @param extraReads
     * @param readCount
     * @param readNumber
     */
    private boolean hasExtraUnit( String id, int extraReads, int readCount, int readNumber )
    {
// Seed from the id so that the choice for a read does not depend on the calling order.
        random.setSeed( seed ^ id.hashCode() );
        // Draws without replacement: maxIdx counts already-picked reads before readNumber, so
        // readNumber - maxIdx is its index in the remaining pool. For one id, exactly extraReads
        // of readNumber 0..readCount-1 return true, which keeps the weights summing to
        // readCountResolution.
        int maxIdx = 0;
        int chosenIdx;
        for ( int acc = 0; acc < extraReads; acc++ ) {
            chosenIdx = random.nextInt( readCount - acc );
            if ( chosenIdx == readNumber - maxIdx ) {
                return true;
            } else if ( chosenIdx < readNumber - maxIdx ) {
                maxIdx++;
            }
        }
        return false;
    }


}

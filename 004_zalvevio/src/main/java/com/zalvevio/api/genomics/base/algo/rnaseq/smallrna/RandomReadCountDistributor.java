package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import java.util.Random;

/**
 * Gives every reference the floor share, then hands the remainder to a pseudo-random subset chosen
 * reproducibly per read.
 */
class RandomReadCountDistributor implements ReadCountDistributor
{
    private final Random R;
    private final long seed;

    public RandomReadCountDistributor(Random r)
    {
        this.R = r;
        // Drawn once per instance, so the same read id replays the same choice across calls.
        seed = R.nextLong();
    }

    @Override
    public int getWeight(String readId, int readCount, int nReferences, int referenceIdx)
    {
        if(nReferences == 1)
            return readCount;
        if(readCount % nReferences == 0)
            return readCount / nReferences;
        // Example: 7 reads over 3 references gives 2 each, plus 1 for the single chosen reference,
        // 7 in total.
        boolean iChosen = isIChosenAsOneOfKOfN(readId, readCount % nReferences, nReferences, referenceIdx);
        return readCount / nReferences + (iChosen ? 1 : 0);
    }

    /**
     * Decides whether item i is among k items chosen without replacement from 0, 1, ..., n - 1. The draw is
     * replayed with a seed derived from the read id, so all recipients of the same read see the same draw and the
     * total sum is correct without knowing the other items.
     *
     * @param readId the read whose counts are distributed
     * @param k the number of items to choose
     * @param n the number of items
     * @param i the item asked about
     * @return true if item i is chosen
     */
    private boolean isIChosenAsOneOfKOfN(String readId, int k, int n, int i)
    {
        // Reseeded on every call so each recipient of the read replays an identical sequence of
        // draws.
        R.setSeed(seed ^ readId.hashCode());
        // the number of chosen items below i so far, shifting i's index among the remaining items
        int sumIf = 0;

        for(int j = 0;j < k;j++)
        {
            // z indexes the n - j items not yet chosen. i's index among them is i - sumIf.
            int z = R.nextInt(n - j);
            if(z == i - sumIf)
                return true;
            else if(z < i - sumIf)
                sumIf++;
        }
        return false;
    }

}

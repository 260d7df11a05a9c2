package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

/**
 * Strategy for splitting one read's count over the references it matches, indexed 0 to nReferences
 * - 1.
 */
public interface ReadCountDistributor
{
    /** Assigns the remaining reads to the lowest reference indices */
    ReadCountDistributor LOWEST_MULTI_MATCH_INDEX = new ReadCountDistributor()
    {
        @Override
        public int getWeight(String readId, int readCount, int nReferences, int referenceIdx)
        {
            // Example: 7 over 3 gives index 0 three counts and indices 1 and 2 two each, summing
            // to 7.
            return readCount / nReferences + (referenceIdx < (readCount % nReferences) ? 1 : 0);
        }
    };

    /**
     *
     * @param readId identifies the read sharing in the joint weight distribution process, should never be null, could be the numeric readId
     * @param readCount the total weight to be distributed
     * @param nReferences the total number of recipients
     * @param referenceIdx the identifier of the recipient, else known as I
     * @return the number of counts to assign recipient i
     */
    int getWeight(String readId, int readCount, int nReferences, int referenceIdx);
}

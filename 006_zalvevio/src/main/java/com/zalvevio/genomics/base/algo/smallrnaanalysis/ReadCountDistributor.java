package com.zalvevio.genomics.base.algo.smallrnaanalysis;

public interface ReadCountDistributor
{

	/**
	 * Gives the remainder to the lowest indices. For example, 7 reads over 3 matches gives index 0
	 * a weight of 3 and indices 1 and 2 a weight of 2. A multiMatchCount of 0 throws
	 * ArithmeticException.
	 */
	ReadCountDistributor LOWEST_MULTI_MATCH_INDEX = new ReadCountDistributor()
	{
		@Override
		public int getWeight(String featureId, int readCount, int multiMatchCount, int multiMatchIndex) {
			return readCount / multiMatchCount + (multiMatchIndex < readCount % multiMatchCount ? 1 : 0);
		}
	};

	/**
	 * Get the read count weight that should be given to the <code>multiMatchIndex</code>-th of the potentially
	 * multiple matches.
	 *
	 * @param featureId the feature (e.g. microRNA ID) for whom the weight is given
	 * @param multiMatchIndex in the range [0, <code>multiMatchCount</code>-1]
	 * @param multiMatchCount the total number of multi-matches
	 * @return the read count weight
	 */
	int getWeight(String featureId, int readCount, int multiMatchCount, int multiMatchIndex);
}

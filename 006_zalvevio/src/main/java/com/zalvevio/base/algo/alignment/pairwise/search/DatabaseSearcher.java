/*
 * Contract for scoring query sequences against a database. The caller sets the database and the
 * queries, runs a search with a score threshold and an alignment threshold, then reads the results
 * as query indexes, database indexes, scores and alignments.
 */
package com.zalvevio.base.algo.alignment.pairwise.search;

import com.zalvevio.api.base.persistence.PersistenceException;

public interface DatabaseSearcher {

	public void setDatabase( Database database)
        throws PersistenceException;

	public void setQuerySequences( Object[] sequences );

	public void searchForQuerySequence( int minimumScore, int minimumScoreForAlignments, int querySequence )
        throws PersistenceException;

	public void searchForAllQueries( int minimumScore, int minimumScoreForAlignments )
        throws PersistenceException;

	public int[] getQuerySequenceResults();

	public int[] getDatabaseSequenceResults();

	public int[] getScoreResults();

	public Object[] getAlignemntResults();
}

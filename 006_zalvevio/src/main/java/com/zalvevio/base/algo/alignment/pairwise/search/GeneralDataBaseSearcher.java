/*
 * Aligns each query against every database sequence with one shared Aligner. A pair whose score
 * reaches minimumScore is recorded at the same position in three parallel lists: query index,
 * database index and score. Its alignment is kept only if the score also reaches the second
 * threshold. The database and the queries must be set before searching. Each public search first
 * discards earlier results.
 */
package com.zalvevio.base.algo.alignment.pairwise.search;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.base.algo.alignment.pairwise.Aligner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeneralDataBaseSearcher implements DatabaseSearcher {

	private Aligner aligner;
	private SimpleArrayDatabase database = null;
	private Object[] querySequences = null;

	private List<Integer> querySequenceResults;
	private List<Integer> databaseSequenceResults;
	private List<Integer> scoreResults;
	/**
	 * Holds only hits that reach the alignment threshold, so its positions need not match those of
	 * the other three lists.
	 */
	private List<Object> alignmentResults;

	public GeneralDataBaseSearcher( Aligner aligner ){
		this.aligner = aligner;
	}



	public void setDatabase( Database database) {
		// The database must be a SimpleArrayDatabase, or the cast throws ClassCastException.
		this.database = (SimpleArrayDatabase) database;
	}

	public void setQuerySequences( Object[] sequences ) {
		querySequences = sequences;
	}

	public void clearLists() {
		querySequenceResults = new ArrayList<Integer>();
		databaseSequenceResults = new ArrayList<Integer>();
		scoreResults = new ArrayList<Integer>();
		alignmentResults = new ArrayList<Object>();
	}

	public void searchForQuerySequence( int minimumScore, int minimumScoreForAligments, int querySequece )
		throws PersistenceException {
		// Results from an earlier search are replaced here. searchForAllQueries clears once and
		// then calls the private loop for each query.
		clearLists();
		searchForQuerySequenceLocal( minimumScore, minimumScoreForAligments, querySequece);
	}

	private void searchForQuerySequenceLocal( int minimumScore, int minimumScoreForAligments, int querySequece )
		throws PersistenceException {
			int seqCount = database.getSequenceCount();
			for ( int i = 0; i < seqCount; i++ )
				getScore( minimumScore, minimumScoreForAligments, i, querySequece );
		}

	public void searchForAllQueries( int minimumScore, int minimumScoreForAligments )
		throws PersistenceException {
		clearLists();
		int seqCount = querySequences.length;
		for ( int i = 0; i < seqCount; i++ )
			searchForQuerySequenceLocal( minimumScore, minimumScoreForAligments, i );
	}

	private void getScore( int minimumScore, int minimumScoreForAligments, int databaseSequence, int querySequece )
		throws PersistenceException {
		Object seq1 = database.getSequence( databaseSequence );
		Object seq2 = querySequences[querySequece];
		// The aligner is shared and reset for each pair: the database sequence is sequence one and
		// the query is sequence two.
		aligner.setSequenceOne( seq1 );
		aligner.setSequenceTwo( seq2 );
		int score = aligner.getScore();
		// For example, with minimumScore 10 and an alignment threshold of 20, a score of 15 is
		// recorded without an alignment, while a score of 25 is recorded with one.
		if ( score >= minimumScore ) {
			querySequenceResults.add( querySequece );
			databaseSequenceResults.add( databaseSequence );
			scoreResults.add( score );
			if ( score >= minimumScoreForAligments )
				alignmentResults.add( aligner.getAlignment() );
		}
	}

	public int[] getQuerySequenceResults() {
		// Copies the list in order into an int array. The list is null until a search or
		// clearLists has run.
		int[] results = new int[ querySequenceResults.size() ];
		int p = 0;
		for ( Iterator<Integer> i = querySequenceResults.iterator(); i.hasNext(); ) {
			results[p] = i.next().intValue();
			p++;
		}
		return results;
	}

	public int[] getDatabaseSequenceResults() {
		int[] results = new int[ databaseSequenceResults.size() ];
		int p = 0;
		for ( Iterator<Integer> i = databaseSequenceResults.iterator(); i.hasNext(); ) {
			results[p] = i.next().intValue();
			p++;
		}
		return results;
	}

	public int[] getScoreResults() {
		int[] results = new int[ scoreResults.size() ];
		int p = 0;
		for ( Iterator<Integer> i = scoreResults.iterator(); i.hasNext(); ) {
			results[p] = i.next().intValue();
			p++;
		}
		return results;
	}

	public Object[] getAlignemntResults() {
		// Alignments are returned in the order the hits were found.
		return alignmentResults.toArray();
	}
}

/*
 * Finds database sequences that share words with a query sequence, aligns each such pair, and
 * prints which part of the query the alignment covers. setDatabase builds the database word lists
 * once, and every search reuses them. setQuerySequences stores the queries in a protein or
 * nucleotide list. Both setters must run before either search method. Each search passes one query
 * at a time to addToResults, which gets word-match pairs, builds fix points for each pair, runs
 * the aligner and prints the query coverage.
 */
package com.zalvevio.base.algo.alignment.wordmatch;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.base.algo.alignment.pairwise.AbstractAligner;
import com.zalvevio.base.algo.alignment.pairwise.Aligner;
import com.zalvevio.base.algo.alignment.pairwise.local.FastFixPointLocalAffineGapAligner;
import com.zalvevio.base.algo.alignment.pairwise.search.Database;
import com.zalvevio.base.algo.alignment.pairwise.search.DatabaseSearcher;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WordMatchDatabaseSearcher implements DatabaseSearcher {

	private final WordMatcher wordMatcher;
	private final Aligner aligner;
	private List<Sequence> databaseSequences;
	private SequenceList querySequences;
	/**
	 * Word lists for the database sequences, built in setDatabase and reused for every query, so
	 * they must be rebuilt whenever the database changes.
	 */
	private List<DoubleInt>[] wordLists;

	public WordMatchDatabaseSearcher(WordMatcher wordMatcher, Aligner aligner) {
		this.wordMatcher = wordMatcher;
		this.aligner = aligner;
	}

	public void setDatabase(Database database) {
		// The Database passed in must also be a List of Sequence objects, or this cast throws
		// ClassCastException.
		databaseSequences = (List) database;
		wordLists = wordMatcher.getWordLists(databaseSequences, false);
	}

	public void setQuerySequences(Object[] querySequences) {
		// The alphabet of the first query alone picks the list type, so the array needs at least
		// one element, or indexing it throws ArrayIndexOutOfBoundsException.
		if (((Sequence) querySequences[0]).getAlphabetType().equals(AlphabetTools.PROTEINTYPE)) {
			this.querySequences = FactoryManager.getInstance().getSequenceListFactory().createEmptyProteinSequenceList();
		} else {
			this.querySequences = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
		}
		this.querySequences.addClcObjects(Arrays.asList((Sequence[]) querySequences));
	}

	public void searchForQuerySequence(int minimumScore, int minimumScoreForAlignments, int querySequence) throws PersistenceException {
		clearResults();
		addToResults(minimumScore, minimumScoreForAlignments, querySequence);
	}

	public void searchForAllQueries(int minimumScore, int minimumScoreForAlignments) throws PersistenceException {
		clearResults();
		for (int querySequence = 0; querySequence < this.querySequences.size(); querySequence++) {
			addToResults(minimumScore, minimumScoreForAlignments, querySequence);
		}
	}

	private void clearResults() {
	}

	private void addToResults(int minimumScore, int minumumScoreForAlignments, int querySequence) throws PersistenceException {
		Sequence sequence = this.querySequences.getSequence(querySequence);
		List<Sequence> sequences = new ArrayList<Sequence>();
		sequences.add(sequence);
		// The query is wrapped in a one-element list to match the matcher's list-based API. In
		// each returned triple, n3 is read as a database index and n2 as a query index.
		Set<TripleInt> matches = wordMatcher.getMatchPairs(wordLists, this.databaseSequences.size(), sequences, 1);
		for (Iterator<TripleInt> i = matches.iterator(); i.hasNext();) {
			TripleInt ti = i.next();
			Sequence seq1 = this.databaseSequences.get(ti.n3);
			Sequence seq2 = this.querySequences.getSequence(ti.n2);
			List<FixPoint> fp = wordMatcher.getFixPoints(seq1, seq2);
			this.aligner.setSequenceOne(seq1);
			this.aligner.setSequenceTwo(seq2);
			((FastFixPointLocalAffineGapAligner) ((AbstractAligner) this.aligner).getLowLevelAligner()).setFixPoints(fp);
			Alignment al = (Alignment) this.aligner.getAlignment();
			// Each row is one aligned position, and column 1 holds the query index, so the first
			// and last rows bound the covered query range.
			int[][] ai = this.aligner.getAlignmentIndices();
			System.out.println(al.getSequence(0).getName());
			// Print the part of the query sequence covered by the alignment
			for (int k = 0; k < seq2.getLength(); k++) {
				// For example, a query of length 10 whose alignment runs from query index 2 to 6
				// prints "--#####---".
				if ((ai[0][1] <= k) && (k <= ai[(ai.length - 1)][1])) {
					System.out.print("#");
				} else {
					System.out.print("-");
				}
			}
			System.out.println();
			System.out.println();
		}
	}

	public int[] getQuerySequenceResults() {
		return null;
	}

	public int[] getDatabaseSequenceResults() {
		return null;
	}

	public int[] getScoreResults() {
		return null;
	}

	public Object[] getAlignemntResults() {
		return null;
	}
}

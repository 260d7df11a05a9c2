package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPointPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Finds words of wordLength residues shared between sequences and chains them. A word is coded in
 * base alphabetSize with the newest residue as the lowest digit. An index is an array of tableSize
 * lists of (sequence number, word start) pairs, with null where no hit is kept.
 */
public final class SeedChainer extends AbstractProgressMeasurable {
	
	// Length of the words used for indexing
	private final int wordLength;
	
	// This is the alphabet size
	private final byte alphabetSize;

	
	// this is the hash table size
	private final int tableSize;
	
	// this is the window size that we look at.
	private final int windowSize = 20;
	
	// this is the offset of the startpoint
	private final int startOffset = 0;
	
	private final boolean enabled = true;
	
	private final int[] codeTable;
	private final double gapPenalty;
	
	/**
	 * Create a new seed chainer, with the specified word length and alphabet.
	 * 
	 * @param alphabet
	 * @param wordLength
	 */
	public SeedChainer(Alphabet alphabet, int wordLength) {
		this(alphabet, wordLength, 0);
	}
	
	/**
	 * Create a new seed chainer, with the specified word length, alphabet and gap penalty.
	 * 
	 * @param alphabet
	 * @param wordLength
	 * @param gapPenalty
	 */
	public SeedChainer(Alphabet alphabet, int wordLength, double gapPenalty) {
		
		// Set up ordinary properties
		this.alphabetSize = alphabet.size();
		this.wordLength = wordLength;
		
		// Find hash table size
		int size = 1;
		// tableSize is alphabetSize to the power wordLength, e.g. 4^11 = 4,194,304. It must fit in
		// an int, since it is the length of codeTable and of every index.
		for (int i = 0; i < wordLength; i++) {
			size *= this.alphabetSize;
		}
		this.tableSize = size;
		// codeTable[code] holds findRepeatBreak(code), so a -1 here marks a word that
		// removeUnusableSeeds discards.
		this.codeTable = new int[tableSize];
		for (int i = 0; i < tableSize; i++)
			this.codeTable[i] = findRepeatBreak(i);
		
		this.gapPenalty = gapPenalty;
	}
	
	// ------------------------------------------------------------
	//   Indexing
	// ------------------------------------------------------------
	
	/**
	 * Index the specified sequence and return the index. All hits get sequence number 0.
	 * 
	 * @param s
	 * @return
	 */
	public List<DoubleInt>[] indexSequence(Sequence s) {
		List<DoubleInt>[] index = new List[tableSize];
		addSequenceHits(index, s, 0, false);
		pruneOverfull(index);
		return index;
	}
	
	/**
	 * Index a collection of sequences and return the index. Index will be an array of lists.
	 * 
	 * @param s
	 * @return
	 */
	public List<DoubleInt>[] indexSequences(List<Sequence> s, boolean useReverseComplement) {
		List<DoubleInt>[] index = new List[tableSize];
		
		// Add hits to the index
		int seqNum = 0;
		for (Iterator<Sequence> it = s.iterator(); it.hasNext();) {
			if (shouldStop())
				return null;
			Sequence seq = (Sequence) it.next();
			addSequenceHits(index, seq, seqNum, useReverseComplement);
			// Adding hits reports progress up to 0.8, and pruning completes the rest.
			setProgress(0.8 * seqNum / s.size());
			seqNum++;
		}
		
		// Purge overfull positions
		pruneOverfull(index);
		setProgress(1.0);
		return index;
	}
	
	// ------------------------------------------------------------
	//   DoubleInt indexing methods
	// ------------------------------------------------------------
	
	/**
	 * Index the consensus of the alignment.
	 * 
	 * @param a
	 * @return
	 */
	public List<DoubleInt>[] indexAlignment(Alignment a) {
		return indexAlignment(a, true);
	}

	/**
	 * Index the consensus of the alignment.
	 * 
	 * @param a
	 * @param index2 true to require all residues in a column to agree, false for a majority consensus
	 * @return
	 */
	public List<DoubleInt>[] indexAlignment(Alignment a, boolean index2) {
		List<DoubleInt>[] index = new List[tableSize];
		addAlignmentHits(index, a, index2);
		pruneOverfull(index);
		return index;
	}
	
	/**
	 * Remove entries in index to words occurring too often.
	 * 
	 * @param index
	 */
	private void pruneOverfull(List<DoubleInt>[] index) {
		
		// Find total number of hits in index
		int nHits = 0;
		for (int j = 0; j < index.length; j++)
			if (index[j] != null)
				nHits += index[j].size();
		
		// Calculate maximum number of hits
		int maxHits = 10 * nHits / index.length + 10;
		
		// Purge entries with more hits
		for (int j = 0; j < index.length; j++)
			if (index[j] != null)
				if (index[j].size() > maxHits)
					index[j] = null; // Purge at index
	}
	
	/**
	 * Add hits from the specified sequence to the index.
	 * 
	 * @param index
	 * @param seq
	 */
	public void addSequenceHits(List<DoubleInt>[] index, Sequence seq, int seqNum, boolean useReverseComplement) {
		int word = 0, consecutiveWords = 0, pos = 0;
		
		// Step through sequence
		MovableByteIterator it;
		if (!useReverseComplement) {
			it = seq.getResidueIterator();
		} else {
			it = seq.getReverseSymbolIterator();
		}
		Alphabet alphabet = seq.getAlphabet();
		
		while (it.hasNext()) {
			byte residue = it.next();
			// Together with the reverse symbol iterator this yields the reverse complement, and
			// pos counts along that reversed strand.
			if (useReverseComplement) // Reverse complement residues before checking them
				residue = alphabet.getComplement(alphabet.getSynonym(residue));
			
			// Update word, check if hit
			word = (word * alphabetSize) % tableSize;
			// A residue outside the alphabet adds digit 0 and resets the run, so a hit is only
			// recorded after wordLength valid residues in a row.
			if (residue < alphabetSize) {
				word += residue;
				consecutiveWords++;
			}
			else {
				consecutiveWords = 0;
			}
			if (consecutiveWords >= wordLength) {
				if (index[word] == null)
					index[word] = new ArrayList<DoubleInt>();
				// The stored position is the start of the word, not its last residue.
				index[word].add(new DoubleInt(seqNum, pos - wordLength+1));
			}
			
			// Count positions
			pos++;
		}
	}
	
	/**
	 * Returns a residue held by more than half of the non-negative entries in the column.
	 * Out-of-alphabet residues count toward the total but never win. Advances every iterator by
	 * one.
	 */
	private byte majorityResidue(MovableByteIterator[] it) {
		
		// Count residues in this column
		int[] counts = new int[alphabetSize]; // Count of residues
		int total = 0;
		for (int j = 0; j < it.length; j++) {
			byte r = it[j].next();
			if (r >= 0) {
				if (r < alphabetSize)
					counts[r]++;
				total++;
			}
		}
		for (byte j = 0; j < counts.length; j++)
			if ((counts[j] * 2) > total)
				return j;
		return -1; // No consensus, no luck...
	}

	/**
	 * Returns the residue shared by all non-negative entries, or -1 if they differ or all are
	 * negative. Advances every iterator by one.
	 */
	private byte consensusResidue(MovableByteIterator[] it) {
		byte consensusResidue = -1;
		for (int j = 0; j < it.length; j++) {
			byte r = it[j].next();
			if (r >= 0) {
				if (consensusResidue == -1)
					consensusResidue = r;
				else if (consensusResidue != r)
					return -1; // No consensus, no luck...
			}
		}
		return consensusResidue;
	}
	
	/**
	 * Add hits from the consensus of an alignment, with sequence number 0.
	 * 
	 * @param index
	 * @param a
	 * @param index2
	 */
	public void addAlignmentHits(List<DoubleInt>[] index, Alignment a, boolean index2) {
		
		// Get length
		int len = a.getLength();
		int word = 0, consecutiveWords = 0;
		int cons;
		
		// Create iterators
		MovableByteIterator[] it = new MovableByteIterator[a.getSequenceCount()];
		for (int j = 0; j < it.length; j++) {
			it[j] = a.getResidueIterator(j);
		}
		
		// Step through consensus
		for (int pos = 0; pos < len; pos++) {
			// Exactly one of these is called per column, which keeps all iterators in step with
			// pos.
			if (index2)
				cons = consensusResidue(it);
			else 
				cons = majorityResidue(it);
			
			// Update word, check if hit
			word = (word * alphabetSize) % tableSize;
			if (0 <= cons && cons < alphabetSize) {
				word += cons;
				consecutiveWords++;
			}
			else {
				consecutiveWords = 0;
			}
			if (consecutiveWords >= wordLength) {
				if (index[word] == null)
					index[word] = new ArrayList<DoubleInt>();
				index[word].add(new DoubleInt(0, pos - wordLength+1));
			}
		}
	}

	
	// ------------------------------------------------------------
	//   Chaining
	// ------------------------------------------------------------

	/**
	 * Find a chain against the specified index. Chain will be for the sequence with the 
	 * specified index.
	 * 
	 * @param index
	 * @param seqIndex
	 * @param seqs
	 * @param thresholdHits
	 * @return
	 */
	public SortedSet<TripleInt> chainAgainst(List<DoubleInt>[] index, int seqIndex, List<Sequence> seqs, int thresholdHits) {
		return chainAgainst(index, seqIndex, seqs, thresholdHits, false);
	}
	
	public SortedSet<TripleInt> chainAgainst(List<DoubleInt>[] index, int seqIndex, List<Sequence> seqs, int thresholdHits, boolean forward) {
		SortedSet<TripleInt> chain = new TreeSet<TripleInt>();
		
		// Loop through all sequences
		int testIndex = -1;
		int step = 0;
		for (Iterator<Sequence> it = seqs.iterator(); it.hasNext();) {
			if (shouldStop())
				return new TreeSet<TripleInt>();
			Sequence s = (Sequence)it.next();
			// With forward set, testIndex stays -1 for every sequence, so no hit is skipped as
			// symmetric and all results carry -1.
			if (!forward) 
				testIndex ++;
			chainSequence(chain, index, seqIndex, s, testIndex, thresholdHits);
			step++;
			setProgress(((double) step) / seqs.size());
		}
		
		// Return chain
		return chain;
	}
	
	/**
	 * Chain part of a range
	 * @param index
	 * @param seqIndex
	 * @param seqs
	 * @param min
	 * @param max
	 * @param thresholdHits
	 * @return
	 * @throws InterruptedException
	 */
	public SortedSet<TripleInt> chainRange(List<DoubleInt>[] index, int seqIndex, List<Sequence> seqs, int min, int max, int thresholdHits) throws InterruptedException {
		// testIndex is the absolute position i in seqs, so separate ranges give the same indices
		// as chainAgainst.
		SortedSet<TripleInt> chain = new TreeSet<TripleInt>();
		
		// Loop through all sequences
		for (int i = min; i < max; i++) {
			if (Thread.currentThread().isInterrupted())
				throw new InterruptedException();
			Sequence s = seqs.get(i);
			chainSequence(chain, index, seqIndex, s, i, thresholdHits);
		}
		
		// Return chain
		return chain;
	}
	
	/**
	 * Add the specified chain fragment to the chain.
	 * 
	 * @param chain
	 * @param index
	 * @param s
	 * @param thresholdHits
	 */
	private void chainSequence(SortedSet<TripleInt> chain, List<DoubleInt>[] index, int seqIndex, Sequence s, int testIndex, int thresholdHits) {
		int seqLength = s.getLength();
		
		// ------------------------------------------------------------
		//   Solve subproblems where the word is the last
		// ------------------------------------------------------------

		final int nLookAhead = windowSize;
		int word = 0, consecutiveWords = 0; // The word used for indexing
		
		// Allocate and initialize tree sets holding the current words
		Set<DoubleInt>[] nextSets = new Set[nLookAhead]; // Holds the most recent starting positions
		// There is one set per indexed sequence number, so every hit in index must have a sequence
		// number below seqIndex.
		Set<DoubleInt>[] currentSets = new Set[seqIndex]; // Holds matched positions, one set per indexed sequence
		for (int j = 0; j < currentSets.length; j++)
			currentSets[j] = new TreeSet<DoubleInt>();

		// Step through sequence
		MovableByteIterator it = s.getResidueIterator();
		for (int pos = 0; pos < seqLength; pos++) {
			
			// Allocate new set and set up position
			Set<DoubleInt> newSet = new TreeSet<DoubleInt>();
			
			// This is a ring buffer of the last windowSize positions. A fresh set is stored for
			// every position, even one without a word, so the older slots read below are never
			// null.
			nextSets[pos % nLookAhead] = newSet; // use the rest of the range
			
			// Update word, check if hit
			byte r = (byte) it.next();
			word = (word * alphabetSize) % tableSize;
			if (r < alphabetSize) {
				word += r;
				consecutiveWords++;
			}
			else {
				consecutiveWords = 0;
			}
			
			// If this word done, add hits
			if (consecutiveWords >= wordLength) {
				
				// Add hits to this position
				if (index[word] != null) {
					for (int k = 0, indexSize = index[word].size(); k < indexSize; k++) {
						DoubleInt hit = index[word].get(k);
						
						// While the tested sequence is among the indexed ones, only hits to later
						// sequences are kept, so each pair is scored once and self hits are
						// skipped.
						if ((hit.n1 <= testIndex) && (testIndex < seqIndex)) continue; // avoid symmetric matches
						
						// Add indexed sequence and diagonal
						newSet.add(new DoubleInt(hit.n1, pos - hit.n2));
					}
				}
				
				// Step through possible fragment ends
				int le = pos - nLookAhead + 1;
				if (le < 0) le = 0;
				for (; le < pos - wordLength; le++) { // Don't match within one word length
					Set<DoubleInt> currentSetLe = nextSets[le % nLookAhead];
					
					// Iterate over these two sorted sets, collecting positions with matching sequence and diagonal
					Iterator<DoubleInt> itLe = currentSetLe.iterator(), itCurrent = newSet.iterator();
					// Merge walk over two sets with the same ordering. The earlier side advances
					// while it is smaller, otherwise the current side advances, and the walk ends
					// when the current set runs out.
					if (itLe.hasNext() && itCurrent.hasNext()) {
						DoubleInt indicesLe = (DoubleInt) itLe.next(); // Sequence index and diagonal
						DoubleInt indicesCurrent = (DoubleInt) itCurrent.next(); // Sequence index and diagonal
						for (;;) {
							// Sequence index and diagonal shall match
							if (indicesLe.n1 == indicesCurrent.n1) {
								int diagonalDiff = indicesLe.n2 - indicesCurrent.n2;
								if (diagonalDiff < 0) diagonalDiff = -diagonalDiff;
								// After taking the absolute value, this accepts only identical
								// diagonals.
								if (diagonalDiff <= 0) {
									// Both end positions go into a set, so a position on a
									// diagonal counts once however many pairs it joins.
									currentSets[indicesLe.n1].add(new DoubleInt(indicesLe.n2, le));
									currentSets[indicesLe.n1].add(new DoubleInt(indicesLe.n2, pos));
								}
							}
							if (indicesLe.compareTo(indicesCurrent) < 0 && itLe.hasNext()) {
								indicesLe = itLe.next();
								continue;
							}
							if (!itCurrent.hasNext())
								break;
							indicesCurrent = itCurrent.next();
						}
					}
				}
			}
		}
	
		// Find, for each indexed sequence, the diagonal with the most hits
		for (int j = 0; j < currentSets.length; j++) {

			// Get score
			int currentScore = 0;
			int maxScore = 0, max2Score = 0;
			// MAX_VALUE forces the first entry to open a new diagonal; the flush before it only
			// adds a score of 0.
			int currentDiagonal = Integer.MAX_VALUE;
			for (Iterator<DoubleInt> it2 = currentSets[j].iterator(); it2.hasNext();) {
				DoubleInt p = (DoubleInt) it2.next();
				if (currentDiagonal != p.n1) {
					if (currentScore >= maxScore) {
						max2Score = maxScore;
						maxScore = currentScore;
					}
					else if (currentScore >= max2Score) {
						max2Score = currentScore;
					}
					currentScore = 0;
					currentDiagonal = p.n1;
				}
				currentScore++;
			}
			if (currentScore >= maxScore) {
				max2Score = maxScore;
				maxScore = currentScore;
			}
			else if (currentScore >= max2Score) {
				max2Score = currentScore;
			}
		
			// Add point to result if number of hits is large enough
			if (maxScore >= thresholdHits) {
				// The score is stored negated as the first component, next to the tested and
				// indexed sequence numbers.
				chain.add(new TripleInt(-maxScore, testIndex, j));
			}
		}
	}
	
	
	// ------------------------------------------------------------
	//   Pairwise searches
	// ------------------------------------------------------------
	
	/**
	 * Return a collection of the hits between s1 and s2.
	 * 
	 * @param s1
	 * @param s2
	 * @return
	 */
	public Set<TripleInt> matchSequences(Sequence s1, Sequence s2) {
		
		// Do seeding
		List<DoubleInt>[] index1 = indexSequence(s1);
		List<DoubleInt>[] index2 = indexSequence(s2);
		return pairHits(index1, index2);
	}

	/**
	 * Find hits between two indexed strings.
	 * 
	 * @param index1
	 * @param index2
	 * @return
	 */
	public Set<TripleInt> pairHits(List<DoubleInt>[] index1, List<DoubleInt>[] index2) {
		Set<TripleInt> hits = new TreeSet<TripleInt>();
		
		// Add all hits to result
		for (int j = 0; j < index1.length; j++) {
			if (index1[j] != null && index2[j] != null) {
				for (int k = 0, indexSize1 = index1[j].size(); k < indexSize1; k++) {
					DoubleInt p1 = index1[j].get(k);
					for (int l = 0, indexSize2 = index2[j].size(); l < indexSize2; l++) {
						DoubleInt p2 = index2[j].get(l);
						// Each hit is (position in first, position in second, word code). Pairs
						// per word multiply, and pruneOverfull bounds the list sizes.
						hits.add(new TripleInt(p1.n2, p2.n2, j));
					}
				}
			}
		}
		
		return hits;
	}
	
	/**
	 * Find a chain between the hits of two sequences. The chain can fuse several regions.
	 * 
	 * @param s1
	 * @param s2
	 * @return
	 */
	public List<FixPointPair> align(Sequence s1, Sequence s2) {
		Set<TripleInt> hits = matchSequences(s1, s2);
		return chainSeeds(hits, null, s1.getLength(), s2.getLength());
	}
	
	/**
	 * Chain a set of seeds.
	 * @param seeds
	 * @param centralBlocks
	 * @return
	 */
	public List<FixPointPair> chainSeeds(Set<TripleInt> seeds, List<FixPointPair> centralBlocks, int length1, int length2) {
		
		// Remove unusable seeds
		removeUnusableSeeds(seeds);
		
		// Filter seeds
		TripleInt centralBlock = filterByBlocks(seeds, centralBlocks);
		
		// Reduce the number of points to about max(2000, longest length / 200)
		final int maxHits = Math.max(2000, Math.max(length1, length2) / 200);

		thinOut(seeds, maxHits);
		
		// Select chain
		List<TripleInt> chain = selectChain(seeds, centralBlock);

		// Remove diagonal outliers
		removeDiagonalOutliers(chain);
		
		// Store in list, also save central blocks
		List<FixPointPair> list = new ArrayList<FixPointPair>();
		toAlignmentBlocks(length1, length2, chain, list);
		if (centralBlocks != null)
			list.addAll(centralBlocks);
		Collections.sort(list);
		
		return list;
	}
	
	/**
	 * Select the best scoring chain of seeds.
	 * Each seed is linked to the best preceding seed it can continue from, and the chain
	 * is tracked back from the best scoring seed.
	 * 
	 * for each s1 in seeds-
	 *   for each s2 in seeds before s1-
	 *     calculate max(score(s2) + meritOfContinuingFromPoint(s2)),
	 *     where s2 ranges over possible seeds for continuing
	 *   score(s1) = max(score of continuing from point s2, score(s1))
	 * for the seed s* scoring maximum-
	 *   as long as there is a link to s2-
	 *     chain(s2) = s*
	 *     s* = s2
	 *     
	 * @param seeds
	 * @param start
	 * @return
	 */
	private List<TripleInt> selectChain(Set<TripleInt> seeds, TripleInt start) {
		
		// Make a sorted link array, pointing to the next best seed point
		int[] link = new int[seeds.size()];
		// A link of -1 ends the backtrack.
		for (int i = 0; i < link.length; i++)
			link[i] = -1;
		
		// Make array of scores and objects
		double[] scores = new double[seeds.size()]; // trivial local alignment if <= 0.0
		TripleInt[] seedArray = new TripleInt[seeds.size()];
		
		double maxScore = Double.NEGATIVE_INFINITY;
		int maxLink = -1;
		
		TripleInt startSeed = null;
		
		// Score each point
		List<TripleInt> seedArrayList = new ArrayList<TripleInt>(seeds);
		int nSeeds = seedArrayList.size();
		for (int i = 0; i < nSeeds; i++) {
			
			// Get i-th seed
			TripleInt s1 = (TripleInt) seedArrayList.get(i);
			seedArray[i] = s1;
			
			// startSeed is the most recent central seed (n3 == -1) met in set order.
			if (s1.n3 == -1)
				startSeed = s1; // Set start seed
			
			// Once a start seed has been seen, a seed only scores by continuing a chain
			if (startSeed != null) {
				// From the start seed on, including the start seed itself, a seed only gets a
				// finite score by linking to an earlier one.
				scores[i] = Double.NEGATIVE_INFINITY;
			}
			
			// Try all previous seeds
			inner:
			for (int j = 0; j < nSeeds; j++) {
				TripleInt s2 = (TripleInt) seedArrayList.get(j);
				
				// Stop at i, i.e. check only smaller j's
				if (s1 == s2) break inner;
				
				// Ignore all below start seed, if specified
				if (startSeed != null && (s2.n1 < startSeed.n1 || s2.n2 < startSeed.n2))
					continue;
				
				// Find end position
				int maxPos = s2.n1;
				int maxPos2 = s2.n2;
				// Real seeds span wordLength residues; central seeds are single points.
				if (s2.n3 != -1) { // Hit is a seed
					maxPos += wordLength;
					maxPos2 += wordLength;
				}
				
				// Check if overlap
				if (maxPos > s1.n1 || maxPos2 > s1.n2)
					continue;
				
				// Skew between the two seeds
				int dif1 = s1.n1 - s2.n1;
				int dif2 = s1.n2 - s2.n2;
				int dif = dif2 - dif1; // Skew
				if (dif < 0) dif = -dif;

				double score = 0;

				boolean useDiagonalStrategy = (gapPenalty == 0.0);
				
				if (useDiagonalStrategy) { // Simpler diagonal strategy
					// Skew is set against the square root of the distance. Example: dif1 100 and
					// dif2 125 give skew 25 and 1 - 25 / 15 = -0.67. With gapPenalty 0.01 and
					// wordLength 11, a further 0.01 * 203 / 2 = 1.015 is subtracted.
					score = 1 - dif / Math.sqrt(dif1 + dif2);
				} else {
					// Also penalize the distance between the seeds
					score = 1 - dif / Math.sqrt(dif1 + dif2) - gapPenalty * (dif1 + dif2 - 2 * wordLength) / 2.0;
				}
				
				// Score point
				if (scores[j] + score > scores[i]) {
					scores[i] = scores[j] + score;
					link[i] = j;
				}
			}
			
			// Update local best point
			if ((start == null || start == startSeed) && scores[i] > maxScore) {
				maxScore = scores[i];
				maxLink = i;
			}
		}
		
		// Build list of chain points
		List<TripleInt> chain = new ArrayList<TripleInt>();

		// Backtrack chain
		for (int linkID = maxLink; linkID != -1; linkID = link[linkID]) {
			TripleInt seed = seedArray[linkID];
			if (seed.n3 == -1)
				chain.add(seed);
			else {
				// Real seeds are moved to their repeat break and tagged with n3 = 0. Example: a
				// break of 5 turns (100, 200, code) into (105, 205, 0).
				int to = findRepeatBreak(seed.n3);
				chain.add(new TripleInt(seed.n1 + to, seed.n2 + to, 0));
			}
		}
		return chain;
	}
	
	/**
	 * Save a chain in a list.
	 * 
	 * @param length1
	 * @param length2
	 * @param seeds
	 * @param chain
	 */
	private void toAlignmentBlocks(int length1, int length2, List<TripleInt> seeds, List<FixPointPair> chain) {
		// Central seeds are skipped. Example: wordLength 11 and point (100, 200) give 95..105 by
		// 195..205, clipped to the sequence lengths.
		final int wordOffset = wordLength / 2; // Half word length
	
		// Save points in map
		for (Iterator<TripleInt> it = seeds.iterator(); it.hasNext();) {
			TripleInt p = (TripleInt) it.next();
			if (p.n3 == -1) continue;
			int c1 = p.n1 - wordOffset, c1End = p.n1 + wordOffset;
			if (c1 < 0) c1 = 0;
			if (c1End > length1) c1End = length1;
			int c2 = p.n2 - wordOffset, c2End = p.n2 + wordOffset;
			if (c2 < 0) c2 = 0;
			if (c2End > length2) c2End = length2;
			chain.add(new FixPointPair(c1, c1End, c2, c2End));
		}
	}
	
	/**
	 * If anchor points are present, remove all points before and after.
	 * 
	 * @param seeds
	 * @param blocks
	 * @return
	 */
	private TripleInt filterByBlocks(Set<TripleInt> seeds, List<FixPointPair> blocks) {
		// Returns the central seed of the last block, or null when there are no blocks.
		TripleInt centralBlock = null;
		
		// Filter by blocks
		if (blocks != null) {
			// Remove seeds outside blocks
			if (blocks.size() > 0) {
				FixPointPair block = null, lastBlock = null;
				Iterator<FixPointPair> blockIt = blocks.iterator();
				block = blockIt.next();
				// Assumes seeds come in increasing first position and blocks in increasing start1;
				// each seed moves at most one block forward.
				for (Iterator<TripleInt> it = seeds.iterator(); it.hasNext();) {
					TripleInt p = (TripleInt) it.next();
					if (block != null && p.n1 > block.start1) {
						lastBlock = block;
						if (blockIt.hasNext())
							block = (FixPointPair)blockIt.next();
						else
							block = null;
					}
					// Removes a seed that starts behind the previous block in the second sequence,
					// or whose word reaches into the next block.
					if (lastBlock != null && p.n2 < lastBlock.end2)
						it.remove(); // Remove point behind previous block
					else if (block != null && p.n2 + wordLength > block.start2)
						it.remove(); // Remove point ahead of next block
				}
			}
			
			// Add central point for each block 
			for (FixPointPair block : blocks) {
				// n3 = -1 marks a central seed throughout chaining.
				centralBlock = new TripleInt((block.start1 + block.end1) / 2, (block.start2 + block.end2) / 2, -1);
				seeds.add(centralBlock);
			}

		}
		return centralBlock;
	}
	
	/**
	 * Seeds containing repeats are less usable. Optimize seeds by removing such repeats.
	 * 
	 * @param seeds
	 */
	private void removeUnusableSeeds(Set<TripleInt> seeds) {
		Iterator<TripleInt> it = seeds.iterator();
		while (it.hasNext()) {
			TripleInt p = it.next();
			if (codeTable[p.n3] == -1) {
				it.remove();
			}
		}
	}
	
	// Remove seeds whose diagonal is a local minimum or maximum compared to both neighbours
	private void removeDiagonalOutliers(List<TripleInt> chain) {
		// Diagonals are captured before any removal, so later checks compare against the original
		// neighbours.
		int[] diagonals = new int[chain.size()];
		for (int j = 0; j < diagonals.length; j++) {
			TripleInt p = (TripleInt) chain.get(j);
			diagonals[j] = p.n2 - p.n1;
		}
		
		// Walking backwards keeps lower indices valid after a removal. The two ends and central
		// seeds are never removed.
		for (int j = diagonals.length - 2; j >= 1; j--) {
			if (((TripleInt)chain.get(j)).n3 != -1) {
			if (diagonals[j - 1] > diagonals[j] && diagonals[j + 1] > diagonals[j]) {
				chain.remove(j);
			}
			else if (diagonals[j - 1] < diagonals[j] && diagonals[j + 1] < diagonals[j]) {
				chain.remove(j);
			}
			}
		}
	}
	
	/**
	 * Reduce size of collection 
	 * @param c
	 * @param size
	 */
	private void thinOut(Collection<?> c, int size) {
		// Keeps an element when i * size / origSize changes, leaving at most size elements spread
		// evenly. Example: 10 elements and size 4 keep indices 0, 3, 5 and 8. Nothing is removed
		// when origSize is at most size.
		int origSize = c.size();
		int i = 0;
		int old = -1;
		for (Iterator<?> it = c.iterator(); it.hasNext();) {
			it.next();
			if (i*size/origSize == old) it.remove();
			old = i*size/origSize;
			i++;
		}
	}

	/**
	 * Check if code contains long repeats and correct for this.
	 * 
	 * @param code
	 * @return number of bp to trim off from start, otherwise -1 (which means not to use the seed)
	 */
	private int findRepeatBreak(int code) {
		// Digits come out lowest first, so repeatWord[0] is the last residue of the word.
		byte[] repeatWord = new byte[wordLength];
		for (int j = 0; j < wordLength; j++) {
			repeatWord[j] = (byte) (code % alphabetSize);
			code /= alphabetSize;
		}
		
		// Find a period 
		int largestPeriod = wordLength >> 1;
		if (largestPeriod > 3) largestPeriod = 3; // small repeats
		for (int period = 2; period <= largestPeriod; period++) {
			
			// Check if period
			boolean isPeriod = true;
			for (int trial = 0; trial < period; trial++) {
				byte check = -1;
				for (int offset = trial; offset < wordLength; offset += period) {
					if (check == -1)
						check = repeatWord[offset];
					else {
						if (repeatWord[offset] != check) {
							isPeriod = false;
							break;
						}
					}
				}
				if (!isPeriod) break;
			}

			// Return -1 if repeat found
			if (isPeriod) return -1;
		}
		
		// Count symbols of same kind
		byte lastSymbol = repeatWord[0];
		int lastCount = 1;
		for (int j = 1; j < repeatWord.length; j++) {
			if (repeatWord[j] == lastSymbol) {
				lastCount++;
				
				// Four times the same is an illegal repeat
				if (lastCount >= 4)
					return -1;
			}
			else {
				lastSymbol = repeatWord[j];
				lastCount = 1;
			}
		}
		
		// Round down repeats - this prefers code in center
		final int centerPoint = wordLength / 2;
		// Returns the boundary between two differing residues that lies nearest the centre.
		// Example: wordLength 11 tests boundaries 5, 6, 4, 7, 3 and so on.
		for (int j = 0; j < (wordLength / 2 + 1); j++) {
			if (centerPoint + j < wordLength && repeatWord[centerPoint + j - 1] != repeatWord[centerPoint + j])
				return centerPoint + j;
			else if (centerPoint - j - 1 >= 0 && repeatWord[centerPoint - j - 1] != repeatWord[centerPoint - j])
				return centerPoint - j;
		}
		
		// Return
		return -1;
	}

}

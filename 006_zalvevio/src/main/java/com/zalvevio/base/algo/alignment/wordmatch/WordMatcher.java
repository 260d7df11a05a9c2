package com.zalvevio.base.algo.alignment.wordmatch;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 Word matching tools. Get matching words between two Sequences, and get
 fix-points for dynamic alignment.
 */
public final class WordMatcher extends AbstractProgressMeasurable {

    private final int wordLength;
    private final byte alphaSize;
    private final int maxCode;
    private final int maxPairDistance = 20;
    private final int maxPairShift = 0;
    private final boolean removeCommonWords = true;
    private final int[] offsets;
    private final double slope2;

    public WordMatcher(final Alphabet alphabet, final int wordLength) {
        this(alphabet, wordLength, 0);
    }

    public WordMatcher(final Alphabet alphabet,
                       final int wordLength,
                       final double slope2) {
        this.alphaSize = alphabet.size();
        this.wordLength = wordLength;
        int maxCodeTmp = 1;
        for (int j = 0; j < wordLength; j++) {
            maxCodeTmp *= alphaSize;
        }
        this.maxCode = maxCodeTmp;
        // offsets[code] is -1 for words rejected as low complexity. removeBadWords relies on this
        // table covering every code.
        offsets = new int[maxCode];
        for (int i = 0; i < maxCode; i++) {
            offsets[i] = getOffset(i);
        }
        this.slope2 = slope2;
    }

    /**
     Search a sequence for words. Returns the result as a list of words, and the
     position in the sequence (0 ... Sequence.getLength() - 1).
     */
    public List<DoubleInt>[] getWordLists(final Sequence sequence) {
        // The array is indexed by word code; an entry stays null when its word never occurs.
        List<DoubleInt>[] hits = new List[maxCode];
        addWords(hits, sequence, 0, false);
        reduceHitList(hits);
        return hits;
    }

    /**
     Search sequence for words and return the words and their positions, for the
     given sequence list
     */
    public List<DoubleInt>[] getWordLists(final List<Sequence> sequenceList,
                                          final boolean reverse) {
        List<DoubleInt>[] hits = new List[maxCode];
        int seqNo = 0;
        for (Sequence sequence : sequenceList) {
            if (shouldStop()) {
                return null; //Failed, time over/interrupted by user/error
            }
            addWords(hits, sequence, seqNo, reverse);
            setProgress(0.8 * seqNo / sequenceList.size());
            seqNo++;
        }
        reduceHitList(hits);
        setProgress(1.0);
        return hits;
    }

    public List<DoubleInt>[] getWordLists(final Alignment alignment) {
        return getWordLists(alignment, true);
    }

    public List<DoubleInt>[] getWordLists(final Alignment alignment,
                                          final boolean preciseWords) {
        List<DoubleInt>[] hits = new List[maxCode];
        addWords(hits, alignment, preciseWords);
        reduceHitList(hits);
        return hits;
    }


    /**
     If there are lots of hits on the same word, remove the hit list, since it
     may be due to low-complexity.
     */
    private void reduceHitList(final List<DoubleInt>[] hits) {
        int num = 0;
        //Step 1: Get average size of hits list
        for (int i = 0; i < hits.length; i++) {
            if (hits[i] != null) {
                num += hits[i].size();
            }
        }
        // The threshold is ten times the average list length over all codes, plus 10, in integer
        // arithmetic. Example: 1000 hits over 64 codes gives 10 * 1000 / 64 + 10 = 166.
        int limit = 10 * num / hits.length + 10;
        //Step 2: Remove "big" hits lists
        for (int i = 0; i < hits.length; i++) {
            if ((hits[i] != null) && (hits[i].size() > limit)) {
                hits[i] = null;
            }
        }
    }

    /**
     Add all potential words of a specific sequence to hits. Set "reverse" to
     true, if you wish to create a hit-list of the reverse sequence.
     */
    public void addWords(final List<DoubleInt>[] hits,
                         final Sequence sequence,
                         final int seqNo,
                         final boolean reverse) {
        int code = 0;
        int lastBadDist = 0;
        int pos = 0;
        MovableByteIterator it;
        if (!reverse) {
            it = sequence.getResidueIterator();
        } else {
            it = sequence.getReverseSymbolIterator();
        }
        Alphabet alphabet = sequence.getAlphabet();
        while (it.hasNext()) {
            byte sym = it.next();
            // For the reverse strand each symbol is mapped to its synonym and then complemented,
            // so the words are those of the reverse complement and positions count from the
            // sequence end.
            if (reverse) {
                sym = alphabet.getSynonym(sym);
                sym = alphabet.getComplement(sym);
            }
            // Rolling word code: multiplying by alphaSize and reducing modulo maxCode drops the
            // oldest symbol. It keeps the last wordLength symbols as base-alphaSize digits, newest
            // lowest. Example, alphaSize 4, wordLength 3: code 27 (1,2,3) followed by symbol 0
            // gives 108 % 64 = 44 (2,3,0).
            code *= alphaSize;
            code %= maxCode;
            // A symbol outside the alphabet adds a zero digit and resets lastBadDist, so no word
            // is emitted until wordLength valid symbols have pushed out every stale digit.
            if (sym < alphaSize) {
                code += sym;
                lastBadDist++;
            } else {
                lastBadDist = 0;
            }
            if (lastBadDist >= wordLength) {
                if (hits[code] == null) {
                    hits[code] = new ArrayList<DoubleInt>();
                }
                // This stores the word's start: with wordLength 3, the word ending at pos 2 starts
                // at 0.
                hits[code].add(new DoubleInt(seqNo, pos - wordLength + 1));
            }
            pos++;
        }
    }

    /**
     Return the symbol held by more than half of the non-gap sequences in the
     current alignment column, or -1 if there is none.
     */
    private byte getAlignmentSymbol(final MovableByteIterator[] residueIterators) {
        int[] counts = new int[alphaSize];
        int total = 0;
        for (int i = 0; i < residueIterators.length; i++) {
            // Each call advances every iterator by one column, so it must be called exactly once
            // per column. Negative values are gaps and are ignored. Symbols outside the alphabet
            // add to the total but cannot win. Example: A, A, gap gives total 2 with A counted
            // twice, and 4 > 2 wins.
            byte s = residueIterators[i].next();
            if (s >= 0) {
                if (s < alphaSize) {
                    counts[s]++;
                }
                total++;
            }
        }
        for (byte i = 0; i < counts.length; i++) {
            if (counts[i] * 2 > total) {
                return i;
            }
        }
        return -1;
    }

    /**
     If at least one sequence differs from the first sequence, return -1, else
     return the symbol of the first sequence.
     */
    private byte getAlignmentSymbolPrecise(final MovableByteIterator[] residueIterators) {
        byte sym = -1; //The symbol of the first sequence
        for (int i = 0; i < residueIterators.length; i++) {
            // Gaps (negative values) are skipped, and an all-gap column returns -1. The shared
            // symbol may lie outside the alphabet, which the caller then treats as a bad symbol.
            byte s = residueIterators[i].next();
            if (s >= 0) {
                if (sym == -1) {
                    sym = s;
                } else if (sym != s) {
                    return -1;
                }
            }
        }
        return sym;
    }

    /**
     Add all potential words from the consensus of an alignment to hits, with
     sequence number "0".
     */
    public void addWords(final List<DoubleInt>[] hits,
                         final Alignment alignment,
                         final boolean preciseWords) {
        final int length = alignment.getLength();
        int code = 0;
        int lastBadDist = 0;
        MovableByteIterator[] residueIterators = new MovableByteIterator[alignment.getSequenceCount()];
        for (int i = 0; i < residueIterators.length; i++) {
            residueIterators[i] = alignment.getResidueIterator(i);
        }
        for (int pos = 0; pos < length; pos++) {
            byte sym = -1;
            if (preciseWords) {
                sym = getAlignmentSymbolPrecise(residueIterators);
            } else {
                sym = getAlignmentSymbol(residueIterators);
            }
            code *= alphaSize;
            code %= maxCode;
            if ((0 <= sym) && (sym < alphaSize)) {
                code += sym;
                lastBadDist++;
            } else {
                lastBadDist = 0;
            }
            if (lastBadDist >= wordLength) {
                if (hits[code] == null) {
                    hits[code] = new ArrayList<DoubleInt>();
                }
                hits[code].add(new DoubleInt(0, pos - wordLength + 1));
            }
        }

    }

    /**
     Returns the match in descending order of length
     */
    public SortedSet<TripleInt> getMatchPairs(final List<DoubleInt>[] hits,
                                              final int sequenceCount,
                                              final List<Sequence> sequenceList,
                                              final int minMatch) {
        return getMatchPairs(hits, sequenceCount, sequenceList, minMatch, false);
    }


    public SortedSet<TripleInt> getMatchPairs(final List<DoubleInt>[] hits,
                                              final int sequenceCount,
                                              final List<Sequence> sequenceList,
                                              final int minMatch,
                                              final boolean differentSet) {
        //getMatchPairsForSubList must produce exactly the same result - think, don't change!
        SortedSet<TripleInt> matchSet = new TreeSet<TripleInt>();

        int seqNo = -1;
        int cnt = 0;
        for (Sequence sequence : sequenceList) {
            if (shouldStop()) {
                //Task has failed, exit gracefully
                return new TreeSet<TripleInt>();
            }
            if (!differentSet) {
                seqNo++;
            }
            addMatchPairs(matchSet, hits, sequenceCount, sequence, seqNo,
                    minMatch);
            cnt++;
            setProgress((double) (cnt) / (double) (sequenceList.size()));
        }
        return matchSet;
    }

    /**
     Same as getMatchPairs, for a sub-range of sequenceList, and interruptible.

     @param hits
              The hits from getWordLists(sequenceList)
     @param sequenceList
              The query sequence
     @param sequenceListStart
              The first element in sequenceList you wish to import
     @param sequenceListEnd
              The last+1 element in sequenceList you wish to import
     @return A SortedSet of TripleInt instances. The first number is -length of
     hit, the second number is the sequence, the third number is the
     matching sequence in the word lists.
     */
    public SortedSet<TripleInt> getMatchPairsForSubList(final List<DoubleInt>[] hits,
                                                        final int sequenceCount,
                                                        final List<Sequence> sequenceList,
                                                        final int sequenceListStart,
                                                        final int sequenceListEnd,
                                                        final int minMatch)
            throws InterruptedException {
        //getMatchPairsForSubList must produce exactly the same result - think, don't change!

        SortedSet<TripleInt> matchSet = new TreeSet<TripleInt>();

        // seqNo is the list index, the same count getMatchPairs uses when differentSet is false,
        // so merged sub-ranges give the same set.
        for (int i = sequenceListStart; i < sequenceListEnd; i++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            Sequence sequence = sequenceList.get(i);
            addMatchPairs(matchSet, hits, sequenceCount, sequence, i, minMatch);
        }
        return matchSet;
    }

    /**
     Function used by getMatchPairs and getMatchPairsForSubList each implemented
     in a different way.
     */
    private void addMatchPairs(final SortedSet<TripleInt> matchSet,
                               final List<DoubleInt>[] hits,
                               final int sequenceCount,
                               final Sequence sequence,
                               final int seqNo,
                               final int minMatch) {
        //Keep track of the position in the sequence
        final int length = sequence.getLength();
        int code = 0;
        int lastBad = 0;

        //For each word in the example sequence, we store in previousSets the <sequence,position>
        //pairs of similar words in the database. If there are many similar words on the same
        //diagonal, the hits for this sequence will be added to hitSets[sequenceNo]. At
        //the end of match generation, all the similar words are considered and it is counted
        //how many similar word pairs there are for each diagonal. If at least "minMatch" is met,
        //the corresponding match is added to matchSet.
        @SuppressWarnings("unchecked")
        Set<DoubleInt>[] previousSets = new Set[maxPairDistance];
        @SuppressWarnings("unchecked")
        Set<DoubleInt>[] hitSets = new Set[sequenceCount];
        for (int j = 0; j < hitSets.length; j++) {
            hitSets[j] = new TreeSet<DoubleInt>();
        }

        MovableByteIterator residueIterator = sequence.getResidueIterator();
        for (int pos = 0; pos < length; pos++) {
            Set<DoubleInt> set = new TreeSet<DoubleInt>();
            previousSets[pos % maxPairDistance] = set;
            byte sym = residueIterator.next();
            code *= alphaSize;
            code %= maxCode;
            if (sym < alphaSize) {
                code += sym;
                lastBad++;
            } else {
                lastBad = 0;
            }
            if (lastBad >= wordLength) {
                if (hits[code] != null) {
                    int n = hits[code].size();
                    for (int i = 0; i < n; i++) {
                        //The hit list contains sequence & position. Store them in a set together
                        //with the diagonal (position difference).
                        DoubleInt sequenceAndPosition = hits[code].get(i);
                        // When seqNo is -1 (getMatchPairs with differentSet) or at least
                        // sequenceCount, every word-list sequence is paired. Otherwise only
                        // sequences numbered above the query are paired, so each pair within one
                        // set is scored once and a sequence is never matched with itself.
                        if ((sequenceAndPosition.n1 > seqNo) || (seqNo >=
                                sequenceCount)) {
                            // The stored n2 is the diagonal, query position minus word-list
                            // position. Two words on one diagonal have the same shift between both
                            // sequences.
                            set.add(new DoubleInt(sequenceAndPosition.n1, pos - sequenceAndPosition.n2));
                        }
                    }
                }

                //Check if previous similar words in set were on the same diagonal
                int k = pos - maxPairDistance + 1;
                if (k < 0) {
                    k = 0;
                }
                // Only earlier words within maxPairDistance (20) positions and starting more than
                // wordLength positions back are paired, so the two words never overlap. With
                // wordLength 19 or more this loop never runs. Every slot visited was filled at an
                // earlier pos, so none is null.
                for (; k < pos - wordLength; k++) {
                    //If the distance is still less than the word length - we have a problem... since words overlap
                    Iterator<DoubleInt> l = previousSets[k % maxPairDistance].iterator();
                    Iterator<DoubleInt> m = set.iterator();
                    if (l.hasNext() && m.hasNext()) {
                        DoubleInt hit = l.next();
                        DoubleInt hit2 = m.next();
                        // This walks two sorted sets in one pass, relying on both TreeSets
                        // iterating in DoubleInt natural order. It steps whichever side holds the
                        // smaller element, so each shared (sequence, diagonal) is met without a
                        // nested loop.
                        while (true) {
                            if (hit.n1 == hit2.n1) {
                                int dist = hit.n2 - hit2.n2;
                                if (dist < 0) {
                                    dist = -dist;
                                }
                                // maxPairShift is 0, so only words on exactly the same diagonal
                                // count.
                                if (dist <= maxPairShift) {
                                    // Both query positions are stored under the diagonal. The
                                    // TreeSet drops duplicates, so a position shared by several
                                    // pairs counts once. hit.n1 must be below sequenceCount.
                                    hitSets[hit.n1].add(new DoubleInt(hit.n2, k));
                                    hitSets[hit.n1].add(new DoubleInt(hit.n2, pos));
                                }
                            }
                            if ((hit.compareTo(hit2) < 0) && l.hasNext()) {
                                hit = l.next();
                            } else if (m.hasNext()) {
                                hit2 = m.next();
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }

        //Count across diagonals, by going through each sorted DoubleInt with a hit-position
        //for each sequence.
        for (int j = 0; j < hitSets.length; j++) {
            int max1 = 0;
            int max2 = 0;
            int current = 0;
            // Integer.MAX_VALUE makes the first entry start a new run; the empty run it flushes
            // changes nothing.
            int lastDiag = Integer.MAX_VALUE;
            Iterator<DoubleInt> k = (hitSets[j].iterator());
            while (k.hasNext()) {
                DoubleInt diagonalAndPosition = k.next();
                if (lastDiag != diagonalAndPosition.n1) {
                    if (current >= max1) {
                        max2 = max1;
                        max1 = current;
                    } else if (current >= max2) {
                        max2 = current;
                    }
                    current = 0;
                    lastDiag = diagonalAndPosition.n1;
                }
                current++;
            }
            if (current >= max1) {
                max2 = max1;
                max1 = current;
            } else if (current >= max2) {
                max2 = current;
            }
            //Now max1 and max2 is the length of the two most similar hits on the same diagonal
            if (max1 >= minMatch) {
                // The length is stored negated so that an ascending set lists the longest match
                // first.
                matchSet.add(new TripleInt(-max1, seqNo, j));
            }
        }
    }

    /**
     Get matches between a pair of sequences. Each match is a TripleInt of the
     position in the first sequence, the position in the second sequence and
     the word code.
     */
    public Set<TripleInt> getMatches(final Sequence sequence1,
                                     final Sequence sequence2) {
        List<DoubleInt>[] hits1 = getWordLists(sequence1);
        List<DoubleInt>[] hits2 = getWordLists(sequence2);
        return getMatches(hits1, hits2);
    }

    /**
     Get matches between two word lists. Each match is a TripleInt of the
     position in the first list, the position in the second list and the word
     code.
     */
    public Set<TripleInt> getMatches(final List<DoubleInt>[] hits1, final List<DoubleInt>[] hits2) {
        Set<TripleInt> matchSet = new TreeSet<TripleInt>();
        for (int i = 0; i < hits1.length; i++) {
            if ((hits1[i] != null) && (hits2[i] != null)) {
                int m = hits1[i].size();
                for (int j = 0; j < m; j++) {
                    DoubleInt di1 = hits1[i].get(j);
                    int n = hits2[i].size();
                    for (int k = 0; k < n; k++) {
                        DoubleInt di2 = hits2[i].get(k);
                        // Every pair of positions sharing a word code is recorded, so a code with
                        // m and n hits yields up to m * n matches.
                        matchSet.add(new TripleInt(di1.n2, di2.n2, i));
                    }
                }
            }
        }
        return matchSet;
    }

    /**
     Get fix-points for a pair of sequences. The words are automatically searched
     for.
     */
    public List<FixPoint> getFixPoints(final Sequence sequence1,
                                       final Sequence sequence2) {
        return getFixPoints(getMatches(sequence1, sequence2), null, sequence1.getLength(), sequence2.getLength());
    }

    public List<FixPoint> getFixPoints(final Set<TripleInt> matchSet,
                                       final List<FixPoint> givenFixPoints,
                                       final int seqLength1,
                                       final int seqLength2) {
        List<FixPoint> fixPoints;

        //Remove common words, and make match not contain given fix-points
        removeBadWords(matchSet);
        TripleInt lastGivenFixPoint = handleGivenFixPoints(matchSet, givenFixPoints);

        //Limit size
        int maxSeqlength = Math.max(seqLength1, seqLength2);
        // Example: two sequences of 1,000,000 keep at most 5000 matches. Below 400,000 the cap
        // stays 2000.
        limitCollectionSize(matchSet, Math.max(2000, maxSeqlength / 200));
        List<TripleInt> tripleIntList = fixPointDynamicProgramming(matchSet, lastGivenFixPoint);

        //Make a list of fix-point, and return
        filterFixPoints(tripleIntList);
        fixPoints = new ArrayList<FixPoint>();
        makeFixpointsSloppy(seqLength1, seqLength2, tripleIntList, fixPoints);
        if (givenFixPoints != null) {
            fixPoints.addAll(givenFixPoints);
        }
        Collections.sort(fixPoints);
        return fixPoints;
    }

    private List<TripleInt> fixPointDynamicProgramming(final Set<TripleInt> matchSet,
                                                       final TripleInt lastGivenFixPoint) {
        //Do dynamic programming to find a good fix-point set.
        int[] lastMatch = new int[matchSet.size()];
        Arrays.fill(lastMatch, -1);
        double[] bestScore = new double[matchSet.size()];
        TripleInt[] tiArray = new TripleInt[matchSet.size()];
        //Now, use dynamic programming to find optimum match
        double max = Double.NEGATIVE_INFINITY;
        int end = -1;
        TripleInt currentFixPoint = null;

        List<TripleInt> matchList = new ArrayList<TripleInt>(matchSet);
        final int n = matchList.size();
        for (int p1 = 0; p1 < n; p1++) {
            TripleInt ti1 = matchList.get(p1);
            tiArray[p1] = ti1;
            // Given fix-points carry n3 = -1. Once one has been seen, every later entry starts at
            // negative infinity and can only score by linking to an entry at or after that
            // fix-point in both sequences.
            if (ti1.n3 == -1) {
                currentFixPoint = ti1;
            }
            if (currentFixPoint != null) {
                bestScore[p1] = Double.NEGATIVE_INFINITY;
            }
            for (int p2 = 0; p2 < n; p2++) {
                TripleInt ti2 = matchList.get(p2);
                if (ti1 == ti2) {
                    // Only entries before ti1 in set order are tried as predecessors.
                    break; //The smallest elements are in the beginning of the list
                }
                if (currentFixPoint == null || (ti2.n1 >= currentFixPoint.n1 && ti2.n2 >= currentFixPoint.n2)) { //Don't link before the first fix-point
                    int n1 = ti2.n1;
                    int n2 = ti2.n2;
                    // A word match covers wordLength positions, so its successor must start at or
                    // after its end in both sequences. Given fix-points have no extent.
                    if (ti2.n3 != -1) {
                        n1 += wordLength;
                        n2 += wordLength;
                    }
                    if ((n1 <= ti1.n1) && (n2 <= ti1.n2)) { //Do not link with unallowed overlap
                        int dist1 = ti1.n1 - ti2.n1;
                        int dist2 = ti1.n2 - ti2.n2;
                        int distDiff = dist2 - dist1;
                        if (distDiff < 0) {
                            distDiff = -distDiff;
                        }
                        final double add;
                        if (slope2 == 0) {
                            // This rewards chains that stay near one diagonal. Example: dist1 10
                            // and dist2 14 add 1 - 4 / sqrt(24), about 0.18, while a step along
                            // the same diagonal adds 1.
                            add = 1 - distDiff / Math.sqrt(dist1 + dist2); //Punish for dist diagonal shift
                        } else {
                            // slope2 also charges for the gap between words. With wordLength 8 and
                            // the same distances, (24 - 16) / 2 = 4, so 4 * slope2 is subtracted.
                            add = 1 - distDiff / Math.sqrt(dist1 + dist2) -
                                    slope2 * ((dist1 + dist2 - wordLength * 2) / 2.0); //Punish for dist diagonal shift and gap size
                        }
                        if ((bestScore[p2] + add) > (bestScore[p1])) {
                            bestScore[p1] = (bestScore[p2] + add);
                            lastMatch[p1] = p2;
                        }
                    }
                }
            }
            // With given fix-points, the chain may only end at an entry seen after the last given
            // one, so the result reaches past all of them.
            if (((lastGivenFixPoint == null) || (lastGivenFixPoint == currentFixPoint)) && (bestScore[p1] > max)) {
                max = bestScore[p1];
                end = p1;
            }
        }

        //Now find the fix-points. Trace backwards from the best
        List<TripleInt> tripleIntList = new ArrayList<TripleInt>();
        // Traceback runs from the best end back to the start, so the list comes out in reverse set
        // order. Word matches are moved by their chosen offset and marked n3 = 0; given fix-points
        // keep n3 = -1.
        for (int current = end; current != -1; current = lastMatch[current]) {
            TripleInt di = tiArray[current];
            if (di.n3 == -1) {
                tripleIntList.add(di);
            } else {
                int offset = getOffset(di.n3);
                tripleIntList.add(new TripleInt(di.n1 + offset, di.n2 + offset, 0));
            }
        }
        return tripleIntList;
    }

    private void makeFixpointsSloppy(final int seqLength1,
                                     final int seqLength2,
                                     final List<TripleInt> tripleIntList,
                                     final List<FixPoint> fixPoints) {
        //Get the fix-points from the list.
        final int range = wordLength / 2;
        for (TripleInt ti : tripleIntList) {
            // Given fix-points are skipped here; getFixPoints adds them back unchanged.
            if (ti.n3 != -1) {
                // Each fix-point becomes a window of plus or minus wordLength / 2, clamped to 0
                // and the sequence length. Example: wordLength 8 at position 2 gives 0 to 6.
                int min1 = ti.n1 - range;
                if (min1 < 0) {
                    min1 = 0;
                }
                int max1 = ti.n1 + range;
                if (max1 > seqLength1) {
                    max1 = seqLength1;
                }
                int min2 = ti.n2 - range;
                if (min2 < 0) {
                    min2 = 0;
                }
                int max2 = ti.n2 + range;
                if (max2 > seqLength2) {
                    max2 = seqLength2;
                }
                fixPoints.add(new FixPoint(min1, max1, min2, max2));
            }
        }
    }

    private TripleInt handleGivenFixPoints(Set<TripleInt> matchSet, List<FixPoint> givenFixPoints) {
        TripleInt lastGivenFixPoint = null;
        if (givenFixPoints != null) {
            if (givenFixPoints.size() > 0) {
                FixPoint lastFixPoint = null;
                Iterator<FixPoint> givenFpIterator = givenFixPoints.iterator();
                FixPoint nextFixPoint = givenFpIterator.next();
                //Remove all matches in between the fix-points, since they may link, since dynamic programming
                //runs in only one direction
                for (Iterator<TripleInt> i = matchSet.iterator(); i.hasNext(); ) {
                    TripleInt ti = i.next();
                    if (nextFixPoint != null && (ti.n1 > nextFixPoint.minPosition1)) {
                        lastFixPoint = nextFixPoint;
                        if (givenFpIterator.hasNext()) {
                            nextFixPoint = givenFpIterator.next();
                        } else {
                            nextFixPoint = null;
                        }
                    }
                    if (lastFixPoint != null && (ti.n2 < lastFixPoint.maxPosition2)) {
                        i.remove();
                    } else if (nextFixPoint != null && ((ti.n2 + wordLength) > nextFixPoint.minPosition2)) {
                        i.remove();
                    }
                }
            }
            //Add all the given fix-points as "hits" with sequence number -1
            for (Iterator<FixPoint> i = givenFixPoints.iterator(); i.hasNext(); ) {
                FixPoint fp = i.next();
                // The fix-point's centre stands in as a match; minPosition1 10 and maxPosition1 20
                // give 15. The last one added is returned to restrict where the chain may end.
                lastGivenFixPoint = new TripleInt((fp.minPosition1 + fp.maxPosition1) / 2,
                        (fp.minPosition2 + fp.maxPosition2) / 2, -1);
                matchSet.add(lastGivenFixPoint);
            }
        }
        return lastGivenFixPoint;
    }

    private void removeBadWords(Set<TripleInt> matchSet) {
        //Remove common words from the match
        if (removeCommonWords) {
            for (Iterator<TripleInt> i = matchSet.iterator(); i.hasNext(); ) {
                TripleInt ti = i.next();
                if (offsets[ti.n3] == -1) {
                    i.remove();
                }
            }
        }
    }

    private void filterFixPoints(List<TripleInt> fp) {
        int[] diag = new int[fp.size()];
        for (int i = 0; i < diag.length; i++) {
            TripleInt ti = fp.get(i);
            diag[i] = ti.n2 - ti.n1;
        }
        // Interior word fix-points whose diagonal is a strict local minimum or maximum are
        // dropped. diag is computed once before any removal, and walking downward keeps lower
        // indices in place.
        for (int i = diag.length - 2; i >= 1; i--) {
            TripleInt ti = fp.get(i);
            if (ti.n3 != -1) {
                if ((diag[i - 1] > diag[i]) && (diag[i + 1] > diag[i])) {
                    fp.remove(i);
                } else if ((diag[i - 1] < diag[i]) && (diag[i + 1] < diag[i])) {
                    fp.remove(i);
                }
            }
        }
    }

    /**
     Make a collection no longer than max elements, keeping elements evenly
     spread over the iteration order.
     */
    private void limitCollectionSize(final Collection<?> collection, final int max) {
        int size = collection.size();
        int lastNum = -1;
        int p = 0;
        Iterator<?> i = collection.iterator();
        while (i.hasNext()) {
            i.next();
            // An element is kept only when p * max / size reaches a new value. Example: size 5000
            // and max 2000 keep p = 0, 3, 5 and so on. With size at most max nothing is removed,
            // and an empty collection never reaches the division.
            if (p * max / size == lastNum) {
                i.remove();
            }
            lastNum = p * max / size;
            p++;
        }
    }

    /**
     Return the position in the word that the DoubleInt.n2 value will be taken
     from. The code is one of the values produced internally in the word
     match code.
     <p/>
     Match quality is improved by selecting a high-information position in the
     word.
     */
    private int getOffset(int code) {
        byte[] sym = new byte[wordLength];
        // Digit 0 is the last symbol of the word, so sym holds the word newest first, and the
        // returned offset indexes this array.
        for (int i = 0; i < wordLength; i++) {
            sym[i] = (byte) (code % alphaSize);
            code /= alphaSize;
        }

        //Filter out words which have repetitions, or distances between repetitions with length 2+ or 3+
        //because we fear that there are too many repetitions of the same letter in the sequence
        int maxRepeat = wordLength >> 1;
        if (maxRepeat > 3) {
            maxRepeat = 3;
        }
        for (int len = 2; len <= maxRepeat; len++) {
            boolean repeat = true;
            outerLoop:
            for (int pos = 0; pos < len; pos++) {
                byte s = -1;
                for (int i = pos; i < wordLength; i += len) {
                    if (s == -1) {
                        s = sym[i];
                    } else {
                        if (sym[i] != s) {
                            repeat = false;
                            break outerLoop;
                        }
                    }
                }
            }
            if (repeat) {
                return -1;
            }
        }

        //Filter out words with letters repeated 4 times or more
        {
            // A run of four or more identical symbols also rejects the word, which covers
            // single-symbol words from wordLength 4 on.
            int last = sym[0];
            int cnt = 1;
            for (int i = 1; i < sym.length; i++) {
                if (sym[i] == last) {
                    cnt++;
                    if (cnt >= 4) {
                        return -1;
                    }
                } else {
                    last = sym[i];
                    cnt = 1;
                }
            }
        }

        //Select offset

        //The perfect match position is chosen the be the position which differs from the
        //immediately adjacent positions. A letter position with many possible letters is
        //therefore chosen, since it increases the likelihood of making a match.

        //We start searching at the middle of the word. Immediately, we search for a position
        //that differs from both adjacent positions. If not found, we try positions at the
        //distance of 2 from the first position tried. If not found, we try position with
        //3 distance and so on, until the whole word has been searched (Position
        //WordLength/2 +- WordLength/2)
        int mid = wordLength / 2;
        // The search moves outward from the middle for a symbol that differs from its lower
        // neighbour. With wordLength 8 the pairs (3,4), (4,5) and (2,3) are tried in that order,
        // returning 4, 5 or 3. A word of one repeated symbol returns -1.
        for (int i = 0; i < wordLength / 2 + 1; i++) {
            if (((mid + i) < wordLength) && (sym[mid + i - 1] != sym[mid + i])) {
                return (mid + i);
            }
            if (((mid - i - 1) >= 0) && (sym[mid - i - 1] != sym[mid - i])) {
                return (mid - i);
            }
        }
        return -1;
    }


}

package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleByte;
import com.zalvevio.api.base.util.primitive.bytes.ByteCollections;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The abstract base class for conflict resolution modes. Each conflict
 * resolution mode is implemented as a subclass of this base class. <br>
 * <tt>ConflictResolutionMode.MANUAL</tt> does not support automatic conflict
 * resolution. The various conflict resolution modes follow:<br>
 * <b>Follow main sequence</b>: the consensus follows the 'main sequence' (the
 * first symbol in the alignment column) for an alignment position. <br>
 * <b>Vote unambiguous</b>: The most common unambiguous symbol in an alignment
 * position is used in the consensus. <br>
 * If a tie occurs, the first letter in the list of letters with the same
 * number of votes will be used. If no unambiguous symbol has any votes, the
 * most ambiguous symbol of the alphabet is used.
 * <br>
 * <b>Unknown nucleotide</b>: if only a single unambiguous letter has votes,
 * that letter is used; otherwise the most ambiguous symbol of the alphabet is
 * used.<br>
 * <b>IUPAC consensus</b>: insert the specific ambiguity nucleotide symbol.<br>
 * <b>Quality sum vote</b>: the unambiguous symbol with the highest sum of
 * quality scores is used in the consensus.
 */
public abstract class ConflictResolutionMode {
    // counter used to assign each mode its index
    private static int instanceCount = 0;

    // true when all or more than half of the matches are gaps
    private static boolean mostAreGaps(int gapCount, int matchCount) {
        // A column holding only the main residue gives gapCount == matchCount == 0, so it counts
        // as mostly gaps. Otherwise gaps must be strictly more than half: 3 of 5 gives 6 > 5 and
        // is true, but 2 of 4 gives 4 > 4 and is false.
        return gapCount == matchCount || (gapCount << 1) > matchCount;
    }

    // chosen byte value for the zero byte
    final byte zeroByte = (byte) 0;

    // constants for the gap byte value
    final byte gapByte = (byte) -1;

    /**
     * Constructor
     */
    private ConflictResolutionMode(String shortName, String longName,
            String description) {
        this.shortName = shortName;
        this.longName = longName;
        this.description = description;

        // The index follows declaration order: FOLLOW_MAIN gets 0 and TEST_ALWAYS_GAP gets 6. This
        // only works because instanceCount is declared above the constants. Static initializers
        // run in textual order, so if it were declared below them, its "= 0" would run after the
        // constants and reset the counter.
        this.index = instanceCount++;
    }

    /**
     * Perform a conflict resolution; a consensus of a collection of alignment
     * column result from the conflict resolution performed by this conflict
     * resolution mode.
     * <p>
     * 
     * @param alphabet
     *            the alphabet used for conflict resolution
     * @param mainResidue
     *            the residue symbol value of the main sequence at this
     *            column.
     * @param matchResidueCounts
     *            residue counts for the column excluding the main residue.
     *            Index 0 holds the number of gaps, index i + 1 holds the
     *            number of occurrences of symbol i.
     * @param matchCount
     *            the total number of possible matches in the column. This is in
     *            effect the number of aligned actual residues to the the
     *            'main' residue.
     * @return a byte holding the alphabet value of the absorbed residue
     */
    public abstract byte getConflictResolution(Alphabet alphabet,
            byte mainResidue, int[] matchResidueCounts, int matchCount);

    /**
     * Perform a consensus on an alignment column
     * 
     * @param alphabet
     *            the alphabet the symbols in the column belong to
     * @param alignmentColumn
     *            the alignment column; element 0 is the main residue
     * @return a <code>byte</code> with the consensus residue code
     */
    public final byte getConflictResolution(Alphabet alphabet,
            byte[] alignmentColumn) {
        final ByteList list = ByteCollections.immutableListWrapping(
                alignmentColumn);
        return getConflictResolution(alphabet, list);
    }

    /**
     * Perform a consensus on an alignment column
     * 
     * @param alphabet
     *            the alphabet the symbols in the column belong to
     * @param alignmentColumn
     *            the alignment column; element 0 is the main residue
     * @return a <code>byte</code> with the consensus residue code
     */
    public final byte getConflictResolution(Alphabet alphabet,
            ByteList alignmentColumn) {

        // initialize (zeroed) array with a slot for the gap value (slot 0) and
        // slots for each residue code from 0 to alphabet.sizeWithAmbiguous()
        final int length = alphabet.sizeWithAmbiguous();
        // There is one extra slot because gaps occupy slot 0 and shift every symbol up by one.
        final int[] matchResidueCounts = new int[length + 1];

        // Element 0 is always read as the main residue, so the column must be non-empty. A column
        // of length 1 gives matchCount 0.
        final int len = alignmentColumn.size();

        // fill out count array; NOTE, we start with i == 1 and so exclude the
        // main residue, which is passed separately as the mainResidue argument
        // so that it is not counted in the votes.
        for (int i = 1; i < len; i++) {
            // A gap byte of -1 lands in slot 0, and symbol s lands in slot s + 1. Any value below
            // -1 or at least sizeWithAmbiguous() is out of range for the array.
            matchResidueCounts[alignmentColumn.get(i) + 1]++;
        }

        // perform the actual conflict resolution
        return getConflictResolution(alphabet, alignmentColumn.get(0),
                matchResidueCounts, alignmentColumn.size() - 1);
    }

    /**
     * Perform a quality consensus; a consensus of a collection of alignment
     * column and their scalar quality scores result from the conflict
     * resolution performed by this conflict resolution mode. <b>NB: Not all conflict
     * resolution modes will support this method by overriding it.</b> Modes not
     * using or working with quality scores will simply return a default value
     * constructed from the value returned by
     * <code>getConflictResolution(Alphabet, byte, int[], int)</code> and a
     * quality of zero.
     * <p>
     * 
     * @param alphabet
     *            the alphabet used for conflict resolution
     * @param mainResidue
     *            the residue symbol value of the main sequence at this
     *            column.
     * @param matchResidueCounts
     *            residue counts for the column excluding the main residue.
     *            Index 0 holds the number of gaps, index i + 1 holds the
     *            number of occurrences of symbol i.
     * @param matchCount
     *            the total number of possible matches in the column. This is in
     *            effect the number of aligned actual residues to the the
     *            'main' residue.
     * @param matchQualityScoreSums
     *            the sum of quality scores for each of the symbols (in a column
     *            of possible matching symbols) represented by
     *            <code>matchResidueCounts</code>.
     * @return a <code>DoubleByte</code> holding the result of the conflict
     *         resolution: the consensus symbol and the consensus quality
     *         score.
     */
    public DoubleByte getConflictResolution(Alphabet alphabet,
            byte mainResidue, int[] matchResidueCounts, int matchCount,
            int[] matchQualityScoreSums) {

        // The quality sums are ignored here, and the consensus quality is always 0.
        return new DoubleByte(getConflictResolution(alphabet, mainResidue,
                matchResidueCounts, matchCount), (byte) 0);

    }

    /**
     * Perform a conflict consensus on a column in a <code>Contig</code>.
     * This version of
     * <code>getConflictResolution(Alphabet, byte[], byte[])</code>
     * wraps the input into <code>ByteList</code> instances and uses
     * these to perform the conflict resolution.
     * <p>
     * 
     * @param alphabet
     * @param alignmentColumn
     * @param alignmentColumnQualityScores
     * @return
     */
    public final DoubleByte getConflictResolution(Alphabet alphabet,
            byte[] alignmentColumn, byte[] alignmentColumnQualityScores) {
        // The quality array must not include a score for the main residue at element 0.
        return getConflictResolution(alphabet,
                ByteCollections.immutableListWrapping(alignmentColumn),

                ByteCollections.immutableListWrapping(
                        alignmentColumnQualityScores));

    }

    /**
     * Perform a conflict consensus on a column in a <code>Contig</code>
     * using
     * <code>ByteList</code> instances as input. This routine implements a
     * conflict resolution mode using
     * <code>getConflictResolution(Alphabet, byte, int[], int, int[])</code>.
     * <p>
     * 
     * @param alphabet
     *            the alphabet symbols in the input represents
     * @param alignmentColumn
     *            the <code>ByteList</code> instance representing the
     *            column to perform conflict resolution on. The element 0 in
     *            this column must be the main reference.
     * @param alignmentColumnQualityScores
     *            the <code>ByteList</code> instance holding the conflict
     *            resolution quality scores for the alignment column to perform
     *            conflict resolution on. <b>NB: This array must not include
     *            the main reference !!!</b>
     * @return the result of the conflict resolution performed, packaged in a
     *         <code>DoubleByte</code> object. The first byte of the resulting
     *         <code>DoubleByte</code> holds the result of the consensus, the
     *         second holds an estimated consensus quality score.
     */
    public final DoubleByte getConflictResolution(Alphabet alphabet,
            ByteList alignmentColumn, ByteList alignmentColumnQualityScores) {

        // initialize (zeroed) arrays for holding counts for the ints
        final int length = alphabet.sizeWithAmbiguous();
        final int[] matchResidueCounts = new int[length + 1];

        // initialize (zeroed) array for holding the quality score sums
        // for each possible conflict resolution residue
        final int[] matchQualityScoreSums = new int[length + 1];

        // fill out count arrays; NOTE, we start with i == 1 and so exclude the
        // main residue, which is passed separately as the mainResidue argument
        // so that it is not counted in the votes.
        for (int i = 1, len = alignmentColumn.size(); i < len; i++) {
            matchResidueCounts[alignmentColumn.get(i) + 1]++;
            // Quality scores exclude the main residue, so read i pairs with score i - 1. The score
            // list must hold at least alignmentColumn.size() - 1 entries. Gap scores are summed
            // into slot 0.
            matchQualityScoreSums[alignmentColumn.get(i) + 1] += alignmentColumnQualityScores
                    .get(i - 1);
        }

        // perform the actual conflict resolution
        return getConflictResolution(alphabet, alignmentColumn.get(0),
                matchResidueCounts, alignmentColumn.size() - 1,
                matchQualityScoreSums);
    }

    /**
     * Return the short version of the name of the conflict resolution option
     * 
     * @return the short name of this constant instance
     */
    public final String getShortName() {
        return shortName;
    }

    /**
     * Return the long version of the name of the conflict resolution option
     * 
     * @return the long name of this constant instance
     */
    public final String getLongName() {
        return longName;
    }

    /**
     * Return a description of the conflict resolution mode
     * 
     * @return the description of this constant instance
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Return a textual representation of the conflict resolution mode
     * 
     * @return a <code>String</code> with the textual representaion of the
     *         mode
     */
    public final String toString() {
        return shortName;
    }

    /**
     * Return the integer value of the conflict resolution mode
     * 
     * @return an <code>int</code> with the integer value of the constant enum
     *         value
     */
    public final int intValue() {
        return index;
    }

    /**
     * Only VOTE_QUALITY returns true. Callers can use this to choose between the count-only and
     * quality-aware overloads.
     */
    public boolean usesQualityScores() {
        return false;
    }

    /** Conflict resolution option: follow main sequence */
    public static final ConflictResolutionMode FOLLOW_MAIN = new ConflictResolutionMode(
            "Follow reference or contig sequence",
            "Follow reference or contig sequence",
            "Use reference symbol when conflicts occur in reference assembly.") {
        public byte getConflictResolution(final Alphabet alphabet,
                final byte mainResidue, final int[] matchResidueCounts,
                final int matchCount) {
            // The main residue is returned as is, even when it is a gap or an ambiguous symbol.
            return mainResidue;
        }
    };

    /** Conflict resolution option: vote unambiguous */
    public static final ConflictResolutionMode VOTE_UNAMBIGUOUS = new ConflictResolutionMode(
            "Vote", "Vote (A, C, G, T)",
            "Insert the most common nucleotide when a conflict occurs") {
        public byte getConflictResolution(final Alphabet alphabet,
                final byte mainResidue, final int[] matchResidueCounts,
                final int matchCount) {
            final int alphaSize = alphabet.size();
            // check if more than half are gaps
            if (mostAreGaps(matchResidueCounts[0], matchCount)) {
                return gapByte;
            } else {
                // not mostly gaps --> find the most common residue
                int votes = 0;
                // This is the result when no unambiguous symbol has a vote. The strict < keeps the
                // lower index on ties, and counts for ambiguous symbols are ignored.
                byte conflictResolution = alphabet.getMostAmbiguousSymbolIndex();
                for (byte i = 0; i < alphaSize; i++) {
                    if (votes < matchResidueCounts[i + 1]) {
                        votes = matchResidueCounts[i + 1];
                        conflictResolution = i;
                    }
                }
                // return the most common residue
                return conflictResolution;
            }
        }
    };

    /** Conflict resolution option: unknown symbol when letters disagree */
    public static final ConflictResolutionMode MOST_AMBIGUOUS_IF_AMBIGUOUS = new ConflictResolutionMode(
            "Unknown nucleotide", "Unknown nucleotide (N)",
            "Always insert an unknown nucleotide symbol (N) when a conflict occurs") {
        public byte getConflictResolution(final Alphabet alphabet,
                final byte mainResidue, final int[] matchResidueCounts,
                final int matchCount) {
            final int alphaSize = alphabet.size();
            final int alphaSizeWithAmbig = alphabet.sizeWithAmbiguous();

            // check if more than half are gaps
            if (mostAreGaps(matchResidueCounts[0], matchCount)) {
                return gapByte;
            } else {
                // Here gapByte (-1) means "nothing found yet". The loop stops after the first
                // symbol with votes, but i has already advanced one step past it. If no symbol has
                // votes, -1 is returned.
                byte conflictResolution = gapByte;
                byte i;
                // find the first letter with
                // votes in the array (index 1 in
                // matchResidueCounts reflect the first symbol,
                // index 0 is reserved for the gap)
                for (i = zeroByte; ((conflictResolution < 0) && (i < alphaSizeWithAmbig)); i++) {
                    if ((matchResidueCounts[i + 1] > 0)) {
                        conflictResolution = i;
                    }
                }
                // The first symbol with votes is ambiguous, so the result is the alphabet's most
                // ambiguous symbol whatever else was voted.
                if (conflictResolution >= alphaSize) {
                    // found letter is not unambiguous  -->
                    // set letter to be most ambiguous symbol in the current alphabet
                    conflictResolution = alphabet
                            .getMostAmbiguousSymbolIndex();
                } else {
                    // The search resumes just after the found symbol. Any further letter with
                    // votes, ambiguous or not, means the letters disagree. If there is none, the
                    // single unambiguous letter stands.
                    for (; i < alphaSizeWithAmbig; i++) {
                        // run through the other letters and see if any of
                        // the letters have votes
                        if ((matchResidueCounts[i + 1] > 0)) {
                            // set letter to be most ambiguous symbol in the current alphabet
                            conflictResolution = alphabet
                                    .getMostAmbiguousSymbolIndex();
                            break;
                        }
                    }
                }

                return conflictResolution;
            }
        }
    };

    /** Conflict resolution option: IUPAC consensus */
    public static final ConflictResolutionMode IUPAC_CONSENSUS = new ConflictResolutionMode(
            "Ambiguity nucleotides", "Ambiguity nucleotides (R, Y, etc.)",
            "Insert a specific ambiguity nucleotide symbol when a conflict occurs") {
        public byte getConflictResolution(final Alphabet alphabet,
                final byte mainResidue, final int[] matchResidueCounts,
                final int matchCount) {
            final int alphaSizeWithAmbig = alphabet.sizeWithAmbiguous();
            final ByteList nonGapSymbols = ByteCollections
                    .mutableListOf();
            // run through the alphabet and collect the symbols that have
            // votes (gaps at index 0 are skipped)
            for (byte i = 0; i < alphaSizeWithAmbig; i++) {
                // Ambiguous symbols with votes are collected too. Gap counts are never consulted
                // in this mode. When only the main residue or only gaps are present, an empty list
                // is passed to getConsensus.
                if (matchResidueCounts[i + 1] > 0) {
                    nonGapSymbols.add(i);
                }
            }

            // let the alphabet select the consensus symbol for the
            // collected symbols
            return alphabet.getConsensus(nonGapSymbols);
        }
    };

    /** Conflict resolution option: manual override */
    public static final ConflictResolutionMode MANUAL = new ConflictResolutionMode(
            "Manual override", "Manual override",
            "Conflict resolution determined manually") {
        public byte getConflictResolution(Alphabet alphabet, byte mainResidue,
                int[] matchResidueCounts, int matchCount) {
            // Every overload reaches this method, including the quality ones through the base
            // implementation, so all of them throw for MANUAL.
            throw new UnsupportedOperationException();
        }
    };

    /** Conflict resolution option: vote quality */
    public static final ConflictResolutionMode VOTE_QUALITY = new ConflictResolutionMode(
            "Quality sum vote", "Quality sum vote",
            "Insert the nucleotide with the highest propability based on quality scores") {
        // Callers without quality scores get exactly the VOTE_UNAMBIGUOUS result.
        public byte getConflictResolution(final Alphabet alphabet,
                final byte mainResidue, final int[] matchResidueCounts,
                final int matchCount) {
            // default to VOTE_UNAMBIGUOUS (handling of cases without quality
            // score input)
            return VOTE_UNAMBIGUOUS.getConflictResolution(alphabet, mainResidue,
                    matchResidueCounts, matchCount);
        }

        public DoubleByte getConflictResolution(Alphabet alphabet,
                byte mainResidue, int[] matchResidueCounts, int matchCount,
                int[] matchQualityScoreSums) {

            final int alphaSize = alphabet.size();
            int votes;

            // check if more than half are gaps
            if (mostAreGaps(matchResidueCounts[0], matchCount)) {
                // A mostly-gap column yields a gap with quality 0.
                return new DoubleByte(gapByte, zeroByte);
            } else {
                // not mostly gaps --> find the most common residue
                byte conflictResolution = alphabet.getMostAmbiguousSymbolIndex();
                // The votes of the current leader are needed to break ties in quality sum and to
                // gate the gap test below.
                votes = 0;
                int qualitySum = 0;
                for (byte i = 0; i < alphaSize; i++) {
                    // use the sum of quality scores for finding the best
                    // alternate
                    if (qualitySum < matchQualityScoreSums[i + 1]) {
                        qualitySum = matchQualityScoreSums[i + 1];
                        votes = matchResidueCounts[i + 1];
                        conflictResolution = i;
                    } else {
                        // equal quality sums for residue --> use votes 
                        // as tie breaker
                        if (qualitySum == matchQualityScoreSums[i + 1]) {
                            if (votes < matchResidueCounts[i + 1]) {
                                votes = matchResidueCounts[i + 1];
                                conflictResolution = i;
                            }
                        }
                    }
                }
                // compare gaps * 32 with the most likely conflict resolution
                // (ie. the residue obtaining the highest
                // qualitySum score)
                if ((matchResidueCounts[0] > zeroByte)
                        && //numbers of gaps > 0
                        (votes > 0)
                        && // at least one vote for one of the residues
                        ((matchResidueCounts[0] << 5) > qualitySum)) {
                    // the gap count multiplied by 32 is higher than the
                    // quality score sum --> mark the position with a gap
                    return new DoubleByte(gapByte, zeroByte);
                }

                // The cap keeps the (byte) cast below exact. Without it, a sum of 200 would become
                // -56.
                if (qualitySum > 64) {
                    qualitySum = 64; // cap the consensus quality
                }

                // The result is the chosen symbol and its quality sum across all reads. If no
                // symbol had a positive sum or any votes, it stays the most ambiguous symbol with
                // quality 0.
                return new DoubleByte(conflictResolution, (byte) qualitySum);
            }

        }

        public boolean usesQualityScores() {
            return true;
        }
    };

    /** Conflict resolution option: always use gap in column*/
    public static final ConflictResolutionMode TEST_ALWAYS_GAP = new ConflictResolutionMode(
            "Test mode: always gap", "Test mode: always gap",
            "Always return -1 as conflict resolution") {
        public byte getConflictResolution(Alphabet alphabet, byte mainResidue,
                int[] matchResidueCounts, int matchCount) {
            // This is the same value as gapByte. The mode is left out of VALUES.
            return -1;
        }
    };

    /** The selectable conflict resolution modes */
    final public static List<ConflictResolutionMode> VALUES;

    /** Default conflict resolution mode */
    final public static ConflictResolutionMode DEFAULT;

    // fields
    private final String shortName;

    private final String longName;

    // short description of the mode
    private final String description;

    private final int index;

    // initialize values
    static {
        // initial capacity of the values list
        final int instanceNum = instanceCount;
        // The capacity is the number of modes constructed so far, which includes TEST_ALWAYS_GAP.
        // That mode is not added to VALUES, so VALUES holds six entries. For those six, the list
        // position equals intValue().
        List<ConflictResolutionMode> list = new ArrayList<ConflictResolutionMode>(
                instanceNum);

        // fill the values list
        list.add(ConflictResolutionMode.FOLLOW_MAIN);
        list.add(ConflictResolutionMode.VOTE_UNAMBIGUOUS);
        list.add(ConflictResolutionMode.MOST_AMBIGUOUS_IF_AMBIGUOUS);
        list.add(ConflictResolutionMode.IUPAC_CONSENSUS);
        list.add(ConflictResolutionMode.MANUAL);
        list.add(ConflictResolutionMode.VOTE_QUALITY);

        // ensure immutability
        VALUES = Collections.unmodifiableList(list);

        // set default
        DEFAULT = ConflictResolutionMode.VOTE_UNAMBIGUOUS;
    }
}

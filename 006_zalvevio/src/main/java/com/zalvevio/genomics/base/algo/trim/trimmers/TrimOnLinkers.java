/*
 * Finds adapter sequences in a read by overlap alignment and shrinks the read's kept range around
 * them, or marks the read for removal. Each adapter becomes a LinkerTrimmerTool, and doTrim runs
 * the tools in list order over one shared DoubleInt, so each tool can only narrow what the earlier
 * ones left. For each read, a tool loads the symbols and sizes its reused score matrix, fills the
 * matrix and takes the best score, collects matches by backtracking from the matrix's last cells,
 * and then turns those matches into a cut chosen by the adapter's strand and action.
 */
package com.zalvevio.genomics.base.algo.trim.trimmers;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter.ReadsOfPair;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter.TrimAction;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter.TrimAlignScores;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter.TrimStrand;
import com.zalvevio.genomics.base.algo.trim.ReadInPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrimOnLinkers implements TrimOnX {
    private static final String BULLET = "\u2022";
    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();
    final List<LinkerTrimmerTool> linkers;
    final List<String> descriptions;
    public static final String DESCRIPTION = "Adapter trimming";

    /**
     * An empty list gives a trimmer whose doTrim always returns NOTHING_TRIMMED.
     */
    public TrimOnLinkers(List<TrimAdapter> linkers) {
        this.linkers = new ArrayList<>(linkers.size());
        this.descriptions = new ArrayList<>(linkers.size());
        for (TrimAdapter linker : linkers) {
            this.linkers.add(new LinkerTrimmerTool(linker));
            descriptions.add(linker.toString());
        }
    }

    public TrimOnLinkers(TrimAdapter linker) {
        this(Collections.singletonList(linker));
    }


    /**
     * A COMPLETELY_TRIMMED or NOT_FOUND_COMPLETELY_TRIMMED result ends the loop with bounds
     * already zeroed by that tool, so later adapters are skipped; otherwise TRIMMED means at least
     * one adapter reported a cut.
     */
    @Override
    public TrimOnX.Trimmed doTrim(BasicSequence sequence, ReadInPair pairAffiliation, DoubleInt bounds) {

        boolean trimmed = false;
        for (LinkerTrimmerTool linker : linkers) {
            Trimmed result = linker.doTrim(sequence, pairAffiliation, bounds);
            if (result == Trimmed.COMPLETELY_TRIMMED || result == Trimmed.NOT_FOUND_COMPLETELY_TRIMMED) {
                return result;
            }
            if (result == Trimmed.TRIMMED) {
                trimmed = true;
            }
        }

        return trimmed ? Trimmed.TRIMMED : Trimmed.NOTHING_TRIMMED;

    }

    /**
     * Uses a fresh tool on each call; the result is never below zero because calcScore's maximum
     * starts from a zero border cell.
     */
    static int getAlignmnetScore(TrimAdapter linker, BasicSequence seq) {
        final TrimOnLinkers.LinkerTrimmerTool tool = new TrimOnLinkers.LinkerTrimmerTool(linker);
        return tool.getAlignmentScore(seq);
    }


    /**
     * Any two TrimOnLinkers are equal whatever their adapters, and the hash depends only on the
     * class, which matches equals.
     */
    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrimOnLinkers;
    }

    /**
     * readSymbols, columns and results hold the current read's state, so setReadsSequence must run
     * before calcScore, setResults or backTrack on each read.
     */
    private static class LinkerTrimmerTool {

        private byte[] readSymbols;
        /**
         * Indexed [read position][adapter position], each offset by one for the zero border; the
         * matrix is reused across reads and reallocated only for a longer read, so rows past the
         * current read may be stale but are never read.
         */
        private int columns[][];
        private final List<AlignMatch> results;
        private final byte[] linkerSymbols;
        private final int linkerLength;
        private final ReadsOfPair readsToTrim;
        private final TrimStrand strand;
        private final int gapcost;
        private final int cutoff;
        private final int cutoffEnd;
        /**
         * Negated so fillColumns can add it just like the +1 of a match: a cost of 2 becomes -2.
         */
        private final int mismatchScore;
        private final TrimAction action;

        public LinkerTrimmerTool(TrimAdapter linker) {
            this.readsToTrim = linker.getReadsToTrim();
            this.strand = linker.getTrimStrand();
            byte[] symbols = linker.getSymbols();
            // Synonyms are resolved in place, and a minus-strand adapter is reverse-complemented
            // so that alignment works in the read's own orientation.
            DNA.resolveSynonyms(symbols);
            if (strand == TrimAdapter.TrimStrand.MINUS_STRAND) {
                AlphabetTools.reverseComplement(symbols, DNA);
            }
            this.linkerSymbols = symbols;
            linkerLength = this.linkerSymbols.length;
            this.columns = null;
            this.action = linker.getTrimAction();

            TrimAlignScores score = linker.getScore();
            this.gapcost = score.getGapCost();
            this.cutoff = score.getCutoff();
            this.cutoffEnd = score.getCutoffEnd();
            this.mismatchScore = -score.getMismatchCost();


            results = new ArrayList<>();
        }

        private int getAlignmentScore(BasicSequence seq) {
            setReadsSequence(seq);
            return calcScore();
        }

        public Trimmed doTrim(BasicSequence read, ReadInPair pairAffiliation, DoubleInt bounds) {
            if (readsToTrim == ReadsOfPair.FIRST && pairAffiliation == ReadInPair.SECOND_IN_PAIR
                    || readsToTrim == ReadsOfPair.SECOND && pairAffiliation == ReadInPair.FIRST_IN_PAIR) {
                // this adapter does not apply to this read of the pair
                return Trimmed.NOTHING_TRIMMED;
            }
            setReadsSequence(read);
            int score = calcScore(); //Check if the adapter is present in the read
            // The adapter counts as absent only when the best score fails both thresholds; passing
            // only cutoffEnd still allows an end match.
            if (score < cutoff && score < cutoffEnd) {
                if (action == TrimAction.DISCARD_WHEN_NOT_FOUND) {
                    bounds.n1 = 0;
                    bounds.n2 = 0;
                    return Trimmed.NOT_FOUND_COMPLETELY_TRIMMED;
                }
                return Trimmed.NOTHING_TRIMMED;
            }
            // A score at the full cutoff looks for matches anywhere; a weaker score only accepts
            // matches at the read start for plus-strand adapters, or at the read end otherwise.
            if (score >= cutoff) {
                setResults(cutoff, Location.INTERNAL);
            } else if (strand == TrimAdapter.TrimStrand.PLUS_STRAND) {
                setResults(cutoffEnd, Location.END5PRIME);
            } else {
                setResults(cutoffEnd, Location.END3PRIME);
            }
            // A score can pass a threshold while no match survives the location rule in
            // setResults, e.g. a cutoffEnd-level hit in the middle of the read, so this case is
            // treated like an absent adapter.
            if (results.isEmpty()) {
                if (action == TrimAction.DISCARD_WHEN_NOT_FOUND) {
                    bounds.n1 = 0;
                    bounds.n2 = 0;
                    return Trimmed.NOT_FOUND_COMPLETELY_TRIMMED;
                }
                return Trimmed.NOTHING_TRIMMED;
            }
            if (action == TrimAction.DISCARD_WHEN_FOUND) {
                bounds.n1 = 0;
                bounds.n2 = 0;
                return Trimmed.COMPLETELY_TRIMMED;
            }

            // On equal best scores the span widens, e.g. matches [10,30) and [25,45) with the same
            // score give [10,45).
            if (action == TrimAction.PAIRED_END) {
                int maxscore = 0;
                int start = -1;
                int end = -1;
                // Keep the region spanned by the best scoring internal matches
                for (AlignMatch match : results) {
                    // Only matches strictly inside the read are considered
                    if (match.start > 0 && match.end < readSymbols.length) {
                        if (maxscore < match.score) {
                            maxscore = match.score;
                            start = match.start;
                            end = match.end;
                        } else if (maxscore == match.score) {
                            start = Math.min(start, match.start);
                            end = Math.max(end, match.end);
                        }
                    }
                }
                // The bounds are overwritten with the span instead of intersected through merge;
                // with no inner match, control falls through to the end-based cut below.
                if (start != -1 && end != -1) {
                    bounds.n1 = start;
                    bounds.n2 = end;
                    return Trimmed.TRIMMED;

                }
            }

            int a = 0, b = readSymbols.length, c = readSymbols.length, d = 0;
            int aMaxScore = Integer.MIN_VALUE;
            int bMaxScore = Integer.MIN_VALUE;
            for (AlignMatch match : results) {
                // a and b are 'singular' trims from respectively start and end of the sequence.
                // but gets the highest score.
                if (match.start <= 0 && aMaxScore < match.score) {
                    // a takes the end of the best match touching or overhanging the read start,
                    // and b takes the start of the best match ending at the read end; on equal
                    // scores the first such match wins.
                    a = match.end;
                    aMaxScore = match.score;
                }
                if (match.end == readSymbols.length && bMaxScore < match.score) {
                    b = match.start;
                    bMaxScore = match.score;
                }
                // c and d find 'internal trims' from start(c) to end (d)
                // of all match above cutoff. (0 meaning from start, read.length meaning to end of sequence)
                if (match.score >= cutoff) {
                    // Only scores at the field cutoff count, so end matches accepted on cutoffEnd
                    // alone leave c and d at their defaults.
                    if (c > match.start) {
                        c = match.start;
                    }
                    if (d < match.end) {
                        d = match.end;
                    }
                }
            }
            //At this point[a, b, c, d], describes 4 trims over the sequence
            int len = readSymbols.length;

            // To align match against the start, the result from singular trims.
            if (strand == TrimAdapter.TrimStrand.PLUS_STRAND) {
                // Plus strand keeps what follows the furthest adapter end: in a read of length
                // 100, a match [-3,12) gives a=12, so bounds.n1 rises to at least 12.
                int maxad = Math.max(a, d);
                if (maxad == 0) {
                    return Trimmed.NOTHING_TRIMMED;
                }
                return merge(bounds, maxad, len);
            }

            // To align match against the end, the result from singular trims

            int minbc = Math.min(b, c);
            // Minus strand keeps what precedes the earliest adapter start: a match [85,100) in a
            // read of length 100 caps bounds.n2 at 85.
            if (minbc == len) {
                return Trimmed.NOTHING_TRIMMED;
            }
            return merge(bounds, 0, minbc);
        }

        /**
         * Synonyms are resolved in place on the array getSymbols returned; clearing results keeps
         * the previous read's matches from being used.
         */
        private void setReadsSequence(BasicSequence read) {
            readSymbols = read.getSymbols();
            DNA.resolveSynonyms(readSymbols);
            if (columns == null || readSymbols.length + 1 > columns.length) {
                columns = new int[readSymbols.length + 1][];
                for (int i = 0; i <= readSymbols.length; i++) {
                    columns[i] = new int[linkerSymbols.length + 1];
                }
            }
            results.clear();
        }


        /**
         * Each cell takes the better of the diagonal step (+1 when DNA.gte accepts the adapter
         * symbol for the read symbol, else mismatchScore) and the larger of the cells above and to
         * the left minus gapcost; cells are not floored at zero, so they can go negative.
         */
        private void fillColumns(int i) {
            for (int j = 1; j <= linkerSymbols.length; j++) {
                int matchScore = mismatchScore;
                if (DNA.gte(linkerSymbols[j - 1], readSymbols[i - 1])) {
                    matchScore = 1;
                }
                int score = columns[i - 1][j - 1] + matchScore;
                int tmp = columns[i - 1][j];
                if (columns[i][j - 1] > tmp) {
                    tmp = columns[i][j - 1];
                }
                if (tmp - gapcost > score) {
                    score = tmp - gapcost;
                }
                columns[i][j] = score;
            }
        }

        /**
         * The zeroed first row and column let the adapter start at any read position and skip any
         * adapter prefix at no cost, so the adapter may hang off the read start. The maximum is
         * taken over the last adapter column, where a whole adapter ends inside the read, and over
         * the last read row, where an adapter prefix runs into the read end. The borders are reset
         * on each call because the matrix is reused.
         */
        private int calcScore() {
            int readLength = readSymbols.length;
            for (int j = linkerLength; j >= 0; j--) {
                columns[0][j] = 0;
            }
            for (int i = 1; i <= readLength; i++) {
                columns[i][0] = 0;
            }
            for (int i = 1; i <= readLength; i++) {
                fillColumns(i);
            }
            // Pick max
            int max = columns[readLength][0];
            for (int i = 1; i <= readLength; i++) {
                int score = columns[i][linkerLength];
                if (score > max) {
                    max = score;
                }
            }
            for (int j = 0; j <= linkerLength; j++) {
                int score = columns[readLength][j];
                if (score > max) {
                    max = score;
                }
            }
            return max;
        }

        /**
         * Walks back from cell (i, j) to the adapter's first symbol and returns the read position
         * where the match begins, or -j when the read runs out with j adapter symbols left,
         * meaning the adapter overhangs the read start. Steps are tried in a fixed order: read
         * gap, then diagonal, then adapter gap.
         */
        private int backTrack(int i, int j) {
            int score = columns[i][j];
            while (j > 0) {
                if (i <= 0) {
                    return -j;
                }
                if (score == columns[i - 1][j] - gapcost) {
                    i--;
                    score += gapcost;
                } else {
                    int matchScore = mismatchScore;
                    if (DNA.gte(linkerSymbols[j - 1], readSymbols[i - 1])) {
                        matchScore = 1;
                    }
                    if (score == columns[i - 1][j - 1] + matchScore) {
                        i--;
                        j--;
                        score -= matchScore;
                    } else if (score == columns[i][j - 1] - gapcost) {
                        j--;
                        score += gapcost;
                    } else {
                        throw new IllegalStateException("Backtrack error");
                    }
                }
            }
            return i;
        }

        /**
         * Past the read length the adapter is cut short at the read end: with a read of 100, an
         * adapter of 20 and pos 105, the cell read is (100, 15).
         */
        private int getScore(int pos) {
            int j = linkerLength;
            int i = pos;
            if (pos > readSymbols.length) {
                j -= pos - readSymbols.length;
                i = readSymbols.length;
            }
            return columns[i][j];
        }

        /**
         * Scans end positions, backtracks wherever the score reaches the cutoff, and merges
         * adjacent positions that trace back to the same start into one AlignMatch. The cutoff
         * parameter shadows the field, which lets doTrim pick the threshold.
         */
        private void setResults(int cutoff, Location location) {
            int currentStart = Integer.MIN_VALUE;
            int currentEnd = Integer.MIN_VALUE;
            int currentScore = 0;
            results.clear();
            int startpos = cutoff;
            // The last position leaves one adapter symbol in the read, and getScore(pos + 1) at
            // that position reads column 0, which is still inside the matrix.
            int endpos = readSymbols.length + linkerSymbols.length - 1;
            Integer prevPosScore = null;
            for (int pos = startpos; pos <= endpos; pos++) {
                int score = getScore(pos);
                Integer curPrevPosScore = prevPosScore;
                prevPosScore = score;
                if (score >= cutoff) {
                    // Inside a run of equal scores, only the run's first and last positions are
                    // backtracked; a position whose score differs from either neighbour is always
                    // backtracked.
                    if (curPrevPosScore == null || score != curPrevPosScore || score != getScore(pos + 1)) {
                        int j = linkerLength;
                        int i = pos;
                        if (pos > readSymbols.length) {
                            j -= pos - readSymbols.length;
                            i = readSymbols.length;
                        }
                        int start = backTrack(i, j);
                        // Same start: the end moves on when the score is at least as high, so ties
                        // keep the later end.
                        if (currentStart == start) {
                            if (score >= currentScore) {
                                currentEnd = i;
                                currentScore = score;
                            }
                        } else {
                            // A new start closes the open match, which is stored only where
                            // location allows: anywhere for INTERNAL, touching or overhanging the
                            // read start for END5PRIME, and reaching the read end for END3PRIME.
                            // The check after the loop flushes the last open match.
                            if (currentStart != Integer.MIN_VALUE
                                && (location == Location.INTERNAL
                                || location == Location.END5PRIME && currentStart <= 0
                                || location == Location.END3PRIME && currentEnd >= readSymbols.length)) {
                                results.add(new AlignMatch(currentStart, currentEnd, currentScore));
                            }
                            currentStart = start;
                            currentEnd = i;
                            currentScore = score;
                        }
                    }
                }
            }

            if (currentStart != Integer.MIN_VALUE
                && (location == Location.INTERNAL
                    || location == Location.END5PRIME && currentStart <= 0
                    || location == Location.END3PRIME && currentEnd >= readSymbols.length)) {
                results.add(new AlignMatch(currentStart, currentEnd, currentScore));
            }
        }

        /**
         * Intersects the kept range with [n1, n2); unlike TrimUtils.merge, it answers TRIMMED
         * whenever the range stays non-empty, even if nothing shrank.
         */
        private static Trimmed merge(DoubleInt border, int n1, int n2) {
            if (n1 > border.n1) {
                border.n1 = n1;
            }
            if (n2 < border.n2) {
                border.n2 = n2;
            }
            if (border.n1 >= border.n2) {
                border.n1 = 0;
                border.n2 = 0;
                return Trimmed.COMPLETELY_TRIMMED;
            }
            return Trimmed.TRIMMED;
        }

        /**
         * start may be negative for an overhanging adapter; end is an exclusive read position;
         * score is the cell score.
         */
        private static class AlignMatch {
            int start, end, score;

            private AlignMatch(int start, int end, int score) {
                this.start = start;
                this.end = end;
                this.score = score;
            }

            @Override
            public String toString() {
                return "AlignMatch [start=" + start + ", end=" + end + ", score=" + score + "]";
            }

        }
    }

    private static enum Location {
        END3PRIME, END5PRIME, INTERNAL
    }

    /**
     * A header line, then one indented bulleted line per adapter, in constructor order.
     */
    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("Removal of adapter sequences, using the following adapters: ");
        sb.append(Platform.getLineSeparator());
        for (String desc : descriptions) {
            sb.append("    ");
            sb.append(BULLET);
            sb.append(' ');
            sb.append(desc);
            sb.append(Platform.getLineSeparator());
        }
        return sb.toString();
    }

    @Override
    public String getShortDescription() {
        return DESCRIPTION;
    }

}

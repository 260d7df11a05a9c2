/*
 * Builds a phylogenetic tree from input sequences by comparing their k-mer content. calculate
 * first scans every input to pick the alphabet and the symbol frequencies (fields alpha and
 * equiFreq), which the inner classes read afterwards. It then runs one CountKMersJob per sequence
 * on a thread pool; each builds a KMerCount2 that lists the start positions of valid k-mers,
 * radix-sorted into lexicographic order. Next, one DistanceJob2 per pair merges two such lists
 * through a DistanceComputer chosen by parameter and writes both symmetric cells of a shared
 * matrix. That matrix is scaled and handed to neighbour joining or UPGMA, and the resulting tree
 * is posted to the handler and the output channel.
 */
package com.zalvevio.progene.base.algo.kmer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.base.algo.tree.PhylTreeToolsFacade;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

@Exclusive
public class KMerAlgo extends Algo {
    private static final Logger LOGGER = ClcLogger.getLogger(
            ClcLogger.Core,
            KMerAlgo.class.getSimpleName()
    );

    /**
     * Returned by getClassKey; VERSION is returned by getVersion.
     */
    private static final String ID = "kmer_tree_construction";
    private static final double VERSION = 1.2;
    public static long algoVersionUID = 794876491769L;

    /**
     * Accepts sequence sources; calculate reads them through getInputObjectsIteratorProvider three
     * times, once per stage.
     */
    public static final ChannelDescription<SequenceSource> INPUT
            = new ChannelDescription<SequenceSource>(
            "Input sequences",
            "Input sequences",
            SequenceSource.class,
            "input-kmer");
    /**
     * Receives the single tree that calculate builds, after it has also been passed to the output
     * handler.
     */
    public static final ChannelDescription<PhyloTree> OUTPUT
            = new ChannelDescription<PhyloTree>(
            "Phylogeny tree",
            "Phylogeny tree",
            PhyloTree.class,
            "output-kmer");

    /**
     * Equilibrium frequencies.
     */
    private double[] equiFreq;
    /**
     * Set at the start of calculate: the DNA alphabet if any input is DNA, otherwise the protein
     * alphabet. KMerCount2 uses it to reject characters, and stddev uses it to map characters to
     * positions in equiFreq, so it must be set before either one runs.
     */
    private Alphabet alpha;

    /**
     * Registers exactly one input channel and one output channel, matching INPUT and OUTPUT.
     */
    public KMerAlgo(final ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public boolean isSuspendable() {
        return true;
    }

    /**
     * Compares the k characters of s that start at each of the two given positions. It returns the
     * difference of the first unequal characters, or 0 when all k match, so it gives a plain
     * lexicographic order by character code.
     */
    private static class SubstringSorter implements Comparator<Integer> {
        private final String s;
        private final int k;

        private SubstringSorter(String s, int k) {
            this.s = s;
            this.k = k;
        }

        @Override
        public int compare(Integer o1, Integer o2) {
            for (int j = 0; j < k; j++) {
                char c1 = s.charAt(o1 + j);
                char c2 = s.charAt(o2 + j);
                if (c1 != c2) {
                    return c1 - c2;
                }
            }
            return 0;
        }
    }

    /**
     * Its arguments are indices into k1.sortedKmers and k2.sortedKmers. It compares the k-mers
     * they point to in the same character-code order that the radix sort produces, so a negative
     * result means k1's current k-mer sorts first. k is taken from k1 alone, so both counts must
     * use the same k, as they do in calculate.
     */
    private static class KMerComparator implements Comparator<Integer> {
        private KMerCount2 k1;
        private KMerCount2 k2;
        private int k;

        private KMerComparator(KMerCount2 k1, KMerCount2 k2) {
            this.k1 = k1;
            this.k2 = k2;
            this.k = k1.k;
        }

        @Override
        public int compare(Integer o1, Integer o2) {
            for (int j = 0; j < k; j++) {
                char c1 = k1.seq.charAt(k1.sortedKmers[o1] + j);
                char c2 = k2.seq.charAt(k2.sortedKmers[o2] + j);
                if (c1 != c2) {
                    return c1 - c2;
                }
            }
            return 0;
        }
    }

    /**
     * Least-significant-digit radix sort of the start positions in kmers, done in place. Each pass
     * is a stable counting sort on one character offset, over 256 buckets indexed by the character
     * itself, so every character must be below 256.
     */
    private static class KMerRadixSorter {
        private Activity activity;
        private String seq;
        private int[] kmers;
        private int k;

        public KMerRadixSorter(
                Activity activity,
                String seq,
                int k,
                int[] kmers
        ) {
            this.activity = activity;
            this.seq = seq;
            this.kmers = kmers;
            this.k = k;
        }

        public void sort() {
            int[] counts = new int[256];
            int[] accums = new int[256];
            int[] tmpSpace = new int[kmers.length];
            // Passes run from the last offset to the first, and because each pass is stable,
            // earlier passes break ties. Example with k=2 and windows CA, AC, AA: the i=1 pass
            // gives CA, AA, AC, and the i=0 pass gives AA, AC, CA.
            for (int i = k - 1; i >= 0; i--) {
                for (int j = 0; j < 256; j++) {
                    counts[j] = 0;
                    accums[j] = 0;
                }

                // Count occurrences
                for (int j = 0; j < kmers.length; j++) {
                    char c = seq.charAt(kmers[j] + i);
                    counts[c]++;
                }

                // Compute where to put each bucket
                for (int j = 1; j < 256; j++) {
                    // Exclusive prefix sum, so accums[j] is the first output slot for bucket j.
                    // For example, if two k-mers have 'A' at this offset, accums['B'] =
                    // accums['A'] + 2.
                    accums[j] = accums[j - 1] + counts[j - 1];
                }

                // Put each kmer in right place
                for (int j = 0; j < kmers.length; j++) {
                    char c = seq.charAt(kmers[j] + i);
                    // The post-increment fills each bucket in input order, which is what makes the
                    // pass stable.
                    tmpSpace[accums[c]++] = kmers[j];
                }
                // Put back into place
                for (int j = 0; j < kmers.length; j++) {
                    kmers[j] = tmpSpace[j];
                }

                // Reports the fraction of the k passes that are done.
                activity.setProgress((double) (k - i) / k);
            }
        }
    }

    /**
     * Holds one sequence's text plus the start positions of every k-mer whose symbols all have an
     * alphabet index in [0, equiFreq.length), sorted so that equal k-mers sit next to each other.
     * Counting a k-mer then comes down to measuring the length of its run. It is not static
     * because it reads alpha and equiFreq.
     */
    private class KMerCount2 {
        private String seq;
        private int[] sortedKmers;
        private SubstringSorter sort;
        int k;

        public KMerCount2(BasicSequence s, int k, Activity activity) {
            // Progress is split, with 1/k for the scan and the remainder for the sort.
            Activity initActivity = activity.getChildActivity(1.0 / k);

            seq = s.getString();
            this.k = k;
            int at = 0;

            // A sequence shorter than k has no windows and gets an empty array.
            if (k <= seq.length()) {
                sortedKmers = new int[seq.length() - k + 1];
                int i = 0;
                boolean justJumped = true;
                while (i < seq.length() - k + 1) {
                    // If the k-mer contains anything but sensible bases, jump ahead
                    boolean illegal = false;
                    // Right after a jump, or at the very first window, all k characters are
                    // checked. Otherwise the previous window was valid, and only the newly added
                    // last character at offset k-1 needs checking.
                    int beginAt = justJumped ? 0 : k - 1;
                    justJumped = false;
                    for (int j = beginAt; j < k; j++) {
                        char c = seq.charAt(i + j);
                        if (alpha.getSymbolIndex(c) < 0 || alpha.getSymbolIndex(c) >= equiFreq.length) {
                            // Together with the i++ below, this moves the start just past the bad
                            // character. Example with k=3 and a bad character at i+1: the next
                            // start is i+2, which is the first window that excludes it.
                            i += j;
                            illegal = true;
                            break;
                        }
                    }
                    if (illegal) {
                        justJumped = true;
                    } else {
                        sortedKmers[at++] = i;
                    }
                    i++;
                }
                // Rejected windows leave unused slots, so the array is cut down to the at
                // positions actually filled.
                if (at != sortedKmers.length) {
                    int[] tmp = sortedKmers;
                    sortedKmers = new int[at];
                    for (int i2 = 0; i2 < at; i2++) {
                        sortedKmers[i2] = tmp[i2];
                    }
                }
            } else {
                sortedKmers = new int[0];
            }
            // Used by lastEqualIndex to find where a run of equal entries ends.
            sort = new SubstringSorter(seq, k);
            initActivity.setProgress(1.0);
            Activity sortActivity = activity.getChildActivity(1.0 - 1.0 / k);
            KMerRadixSorter sorter = new KMerRadixSorter(
                    sortActivity,
                    seq,
                    k,
                    sortedKmers
            );
            sorter.sort();
            activity.setProgress(1.0);
        }
    }

    /**
     * Template for a distance between two KMerCount2 objects. It walks both sorted lists like a
     * merge, and for each distinct k-mer adds normBothThere if the k-mer occurs in both lists or
     * normOtherIsZero if it occurs in one; finalize then maps the sum to the result. The per-call
     * state is kept in fields, so one instance must not compute two distances at once, which is
     * why calculate gives every pair job its own instance.
     */
    private abstract class DistanceComputer {
        protected KMerCount2 k1;
        protected KMerCount2 k2;
        protected KMerComparator cmp;
        protected int k;
        protected int index1;
        protected int index2;
        private Activity activity;

        /**
         * Stores the pair, the comparator and the activity in fields before the merge begins; it
         * is the only entry point that sets k1 and k2.
         */
        public double distance(KMerCount2 k1, KMerCount2 k2, Activity activity) {
            this.k1 = k1;
            this.k2 = k2;
            this.k = k1.k;
            this.activity = activity;
            cmp = new KMerComparator(k1, k2);

            return distance();
        }

        private double distance() {
            index1 = 0;
            index2 = 0;
            return dist();
        }

        /**
         * If either list is empty, the result is just the other list's remaining norm. Each loop
         * iteration consumes a whole run of one distinct k-mer, and the loop ends only through the
         * returns.
         */
        private double dist() {
            double d = 0.0;
            if (index1 >= k1.sortedKmers.length) {
                return finalize(remainingNorm(k2, index2));
            }
            if (index2 >= k2.sortedKmers.length) {
                return finalize(remainingNorm(k1, index1));
            }
            while (true) {
                activity.setProgress((double) (index1 + index2) / (k1.sortedKmers.length + k2.sortedKmers.length));
                // Decide who to increment?
                int cmp = this.cmp.compare(index1, index2);
                if (cmp < 0) {
                    // k1 < k2
                    int c = lastEqualIndex(k1, index1) - index1 + 1;

                    //  Compute |f1 - 0|
                    d += normOtherIsZero(k1, c, index1);

                    index1 += c;
                    if (index1 >= k1.sortedKmers.length) {
                        return finalize(d + remainingNorm(k2, index2));
                    }
                } else if (cmp == 0) {
                    // k1 == k2
                    int c1 = lastEqualIndex(k1, index1) - index1 + 1;
                    int c2 = lastEqualIndex(k2, index2) - index2 + 1;

                    //  Compute |f1 - f2|
                    d += normBothThere(k1, k2, c1, c2, index1, index2);

                    index1 += c1;
                    index2 += c2;
                    // If both lists run out at once, remainingNorm is called at the end of the
                    // list and adds 0.
                    if (index2 >= k2.sortedKmers.length) {
                        return finalize(d + remainingNorm(k1, index1));
                    }
                    if (index1 >= k1.sortedKmers.length) {
                        return finalize(d + remainingNorm(k2, index2));
                    }
                } else {
                    // k1 > k2
                    int c = lastEqualIndex(k2, index2) - index2 + 1;

                    // Compute |f2 - 0|
                    d += normOtherIsZero(k2, c, index2);

                    index2 += c;
                    if (index2 >= k2.sortedKmers.length) {
                        return finalize(d + remainingNorm(k1, index1));
                    }
                }
            }
        }

        /**
         * Scans forward from at while c.sort reports equality and returns the last index before
         * the first difference. If no difference is found, it returns the final index of
         * sortedKmers.
         */
        protected int lastEqualIndex(KMerCount2 c, int at) {
            for (int test = at + 1; test < c.sortedKmers.length; test++) {
                if (c.sort.compare(at, test) != 0) {
                    return test - 1;
                }
            }
            return c.sortedKmers.length - 1;
        }

        /**
         * Adds normOtherIsZero for each run from at to the end. It returns 0 when at is already
         * past the end.
         */
        private double remainingNorm(KMerCount2 c, int at) {
            double d = 0.0;
            while (at < c.sortedKmers.length) {
                int lastEq = lastEqualIndex(c, at);
                int count = lastEq - at + 1;
                d += normOtherIsZero(c, count, at);
                at = lastEq + 1;
            }
            return d;
        }

        /**
         * count is the number of occurrences in c of the k-mer at position at
         */
        protected abstract double normOtherIsZero(KMerCount2 c, int count, int at);

        /**
         * count1 is the number of occurrences of the k-mer in k1
         * count2 is the number of occurrences of the k-mer in k2
         */
        protected abstract double normBothThere(
                KMerCount2 k1,
                KMerCount2 k2,
                int count1,
                int count2,
                int at1,
                int at2
        );

        /**
         * Maps the summed terms to the distance that is stored in the matrix.
         */
        protected abstract double finalize(double d);

        /**
         * Divides every entry by the largest absolute entry, so that no magnitude exceeds 1. It
         * uses no per-call state, so calculate can call it on a fresh instance. An all-zero matrix
         * is left as it is.
         */
        protected void normalize(Matrix distance) {
            // Normalize to be between [0;1]
            int n = distance.numRows();
            double max = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    max = Math.max(max, Math.abs(distance.getEntry(i, j)));
                }
            }
            if (max == 0) {
                // If max == 0, all distances are 0!
                return;
            }
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    distance.setEntry(i, j, distance.getEntry(i, j) / max);
                }
            }
        }
    }

    /**
     * Squared Euclidean distance between the two k-mer count vectors. Example: a k-mer counted 3
     * times and 1 time adds (3-1)^2=4, and one counted 3 times in only one sequence adds 9.
     */
    private class EuclidianDistanceComputer extends DistanceComputer {
        @Override
        protected double normOtherIsZero(KMerCount2 c, int count, int at) {
            return count * (double) count;
        }

        @Override
        protected double normBothThere(KMerCount2 k1, KMerCount2 k2, int count1, int count2, int at1, int at2) {
            double diff = count1 - count2;
            return diff * diff;
        }

        @Override
        protected double finalize(double d) {
            return d;
        }
    }

    /**
     * Distance based on the fraction of k-mers shared by both sequences.
     */
    private class FractionalCommonDistanceComputer extends DistanceComputer {
        @Override
        protected double normOtherIsZero(KMerCount2 c, int count, int at) {
            return 0;
        }

        @Override
        protected double normBothThere(KMerCount2 k1, KMerCount2 k2, int count1, int count2, int at1, int at2) {
            // Only shared k-mers add anything: the smaller of the two counts, divided by the
            // shorter valid-k-mer list length minus k plus 1. Note that sortedKmers.length is the
            // number of valid k-mers, not the sequence length.
            return Math.min(count1, count2)
                    / (Math.min(k1.sortedKmers.length, k2.sortedKmers.length) - k + 1.0);
        }

        @Override
        protected double finalize(double d) {
            // More shared k-mers give a larger d and so a smaller distance. With nothing shared,
            // d=0 and the result is -ln(0.02), about 3.91.
            return -Math.log(0.02 + d);
        }
    }

    /**
     * Mahalanobis-style distance: k-mer frequencies scaled by their expected standard deviation.
     */
    private class MahalanobisDistanceComputer extends DistanceComputer {
        /**
         * Compute s, the standard deviation of the count of the k-mer at position at among n k-mers
         */
        private double stddev(KMerCount2 c, int n, int at) {
            // Maps each character of the k-mer at sorted index at to its alphabet index, which
            // selects its entry in equiFreq.
            byte[] indices = new byte[c.k];
            for (int i = 0; i < c.k; i++) {
                char cc = c.seq.charAt(c.sortedKmers[at] + i);
                indices[i] = alpha.getSymbolIndex(cc);
            }
            double[] pKs = new double[indices.length];
            // pKs[i] is the product of the frequencies of the first i symbols. Example for k=3 and
            // symbols x, y, z: pKs = [1, px, px*py].
            pKs[0] = 1.0;
            for (int i = 1; i < indices.length; i++) {
                pKs[i] = pKs[i - 1] * equiFreq[indices[i - 1]];
            }
            double pL;
            // pL is the expected frequency of the whole k-mer, the product over all k symbols.
            pL = pKs[indices.length - 1] * equiFreq[indices[indices.length - 1]];
            // mQ[i-1] is 1 when the first i symbols equal the last i symbols. mQ[k-1] is always 1,
            // since that compares the word with itself. Example ACA: i=1 gives 1, i=2 (AC against
            // CA) gives 0, and i=3 gives 1.
            int[] mQ = new int[indices.length];
            for (int i = 1; i <= mQ.length; i++) {
                boolean match = true;
                for (int j = 0; j < i; j++) {
                    if (indices[j] != indices[indices.length - i + j]) {
                        match = false;
                    }
                }
                mQ[i - 1] = match ? 1 : 0;
            }

            // The base variance term uses n, the number of valid k-mers, and the word length. The
            // loop below adds the overlap terms.
            double var = n * pL * (1.0 - n * pL)
                    + pL * pL
                    * (n - indices.length)
                    * (n - indices.length + 1);
            double sum = 0.0;
            // For each shift i, mQ[k-i-1] says whether the word overlaps itself when shifted by i.
            // Only shifts up to min(n-1, k-1) count.
            for (int i = 1; i <= Math.min(n - 1, indices.length - 1); i++) {
                sum += (n - i) * mQ[indices.length - i - 1] * pKs[i];
            }
            var += 2.0 * pL * sum;
            return Math.sqrt(var);
        }

        private double fOverS(KMerCount2 c, int count, int at) {
            int L = c.sortedKmers.length;
            double s = stddev(c, L, at);
            // f is the relative frequency count/L, where L is the number of valid k-mers. When s
            // is 0, the ratio is taken as 0.
            double f = 1.0 * count / L;
            return s == 0 ? 0.0 : f / s;
        }

        @Override
        protected double normOtherIsZero(KMerCount2 c, int count, int at) {
            // A k-mer found in only one sequence adds its squared scaled frequency.
            double v = fOverS(c, count, at);
            return v * v;
        }

        @Override
        protected double normBothThere(KMerCount2 k1, KMerCount2 k2, int count1, int count2, int at1, int at2) {
            // Each side is scaled by its own standard deviation, because the two sequences have
            // different L.
            double f1OverS1 = fOverS(k1, count1, at1);
            double f2OverS2 = fOverS(k2, count2, at2);
            double diff = f1OverS1 - f2OverS2;
            return diff * diff;
        }

        @Override
        protected double finalize(double d) {
            return d;
        }
    }

    /**
     * Returns a new instance on each call, and null for any measure not listed here.
     */
    private DistanceComputer getDistanceComputer(KMerParameters.DistanceMeasureEnum distMeasure) {
        if (distMeasure == KMerParameters.DistanceMeasureEnum.EUCLIDIAN_SQUARED) {
            return new EuclidianDistanceComputer();
        }
        if (distMeasure == KMerParameters.DistanceMeasureEnum.FRACTIONAL_COMMON) {
            return new FractionalCommonDistanceComputer();
        }
        if (distMeasure == KMerParameters.DistanceMeasureEnum.MAHALANOBIS) {
            return new MahalanobisDistanceComputer();
        }
        return null;
    }

    /**
     * Builds the KMerCount2 for one sequence on a pool thread. If the activity is already stopped,
     * count stays null. The latch is counted down on both paths, so the await in calculate can
     * return.
     */
    private class CountKMersJob implements Runnable {
        KMerCount2 count;
        private BasicSequence bs;
        private Activity activity;
        private CountDownLatch latch;
        private int k;

        private CountKMersJob(BasicSequence bs, Activity activity, CountDownLatch latch, int k) {
            this.bs = bs;
            this.activity = activity;
            this.latch = latch;
            this.k = k;
        }

        @Override
        public void run() {
            if (activity.shouldStop()) {
                latch.countDown();
                return;
            }
            // count is assigned before countDown, so calculate sees it after latch.await returns,
            // by CountDownLatch's memory-consistency guarantee.
            count = new KMerCount2(bs, k, activity);
            latch.countDown();
            activity.setProgress(1.0);
        }
    }

    /**
     * Computes the distance for one pair (i, j) and writes it into both matrix cells. The latch is
     * counted down on stop, on success and on exception. If the activity stops or an exception is
     * thrown, this job leaves the pair's cells unwritten.
     */
    private static class DistanceJob2 implements Runnable {
        private KMerCount2 k1;
        private KMerCount2 k2;
        private DistanceComputer computer;
        private double d;
        private CountDownLatch l;
        private Activity activity;
        private int i;
        private int j;
        private Matrix matrix;

        private DistanceJob2(
                KMerCount2 k1,
                KMerCount2 k2,
                DistanceComputer computer,
                CountDownLatch l,
                Activity activity,
                int i,
                int j,
                Matrix matrix
        ) {
            this.k1 = k1;
            this.k2 = k2;
            this.computer = computer;
            this.l = l;
            this.activity = activity;
            this.i = i;
            this.j = j;
            this.matrix = matrix;
        }

        @Override
        public void run() {
            if (activity.shouldStop()) {
                l.countDown();
                return;
            }
            try {
                d = computer.distance(k1, k2, activity);
                l.countDown();
                matrix.setEntry(i, j, d);
                matrix.setEntry(j, i, d);
                activity.setProgress(1.0);
            } catch (Exception e) {
                LOGGER.error("", e);
                l.countDown();
                activity.setProgress(1.0);
            }
        }
    }

    /**
     * Runs the whole pipeline: first the frequencies, then parallel k-mer counting (20% of
     * progress), then parallel pairwise distances (70%), normalisation, tree building and history
     * entries, and finally posting the output.
     */
    @Override
    public void calculate(
            OutputHandler handler,
            CallableExecutor objectModificationExecutor
    ) throws AlgoException, InterruptedException {
        Activity activity = getActivity();
        KMerParameters p = new KMerParameters(getParameters());
        final int k = p.kmerLength.get();

        activity.setCurrentActivity("Computing equilibrium frequencies");
        // n counts every input sequence and sizes the job arrays, the latch and the matrix.
        int n = 0;
        int[] dnaCounts = new int[4];
        boolean isNucleotide = false;

        // First pass over the input. Only DNA sequences contribute, and only residue indices 0 to
        // 3 are counted, so other symbols are ignored.
        for (BasicSequence bs : SequenceTools.getBasicSequenceIterable(
                SequenceType.REGULAR,
                getInputObjectsIteratorProvider()
        )) {
            n++;
            if (bs.getAlphabetType().equals(AlphabetTools.DNATYPE)) {
                isNucleotide = true;
                for (int i = 0; i < bs.getLength(); i++) {
                    int c = bs.getResidueIndexAt(i);
                    // Consider only 'real' nucleotides
                    if (c >= 0 && c < 4) {
                        dnaCounts[c]++;
                    }
                }
            }
        }
        // isNucleotide is true if any input is DNA; checkParametersAndInput rejects inputs that
        // mix nucleotide and amino acid sequences.
        if (isNucleotide) {
            alpha = AlphabetTools.getAlphabet(AlphabetTools.DNATYPE);
            equiFreq = new double[4];
            int totalCnt = 0;
            for (int i = 0; i < 4; i++) {
                totalCnt +=dnaCounts[i];
            }
            for (int i = 0; i < 4; i++) {
                // Each frequency is its count over the total. Example: counts 30, 20, 20, 30 give
                // 0.3, 0.2, 0.2, 0.3.
                equiFreq[i] = 1.0 * dnaCounts[i] / totalCnt;
            }
        }  else {
            alpha = AlphabetTools.getAlphabet(AlphabetTools.PROTEINTYPE);
            equiFreq = new double[] {
                0.0866279, 0.0439720, 0.0390894, 0.0570451, 0.0193078, 0.0367281, 0.0580589, 0.0832518, 0.0244313, 0.0484660,
                0.0862090, 0.0620286, 0.0195027, 0.0384319, 0.0457631, 0.0695179, 0.0610127, 0.0143859, 0.0352742, 0.0708956
            };
            // Need to remap as short names are in another order
            String[] wagOrdering = {
                "Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile",
                "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val"
            };
            double[] res = new double[20];
            Alphabet a = AlphabetTools.getProteinAlphabet();
            // Moves each fixed value, listed in the order of wagOrdering names, into the slot of
            // the protein-alphabet symbol with that short name, so that equiFreq ends up indexed
            // by symbol index. A slot with no matching name stays 0.
            for (byte i = 0; i < 20; i++) {
                for (byte j = 0; j < 20; j++) {
                    Symbol s = a.getSymbol(j);
                    if (s.getShortName().equals(wagOrdering[i])) {
                        res[j] = equiFreq[i];
                    }
                }
            }
            equiFreq = res;
        }

        activity.setCurrentActivity("Counting k-mers");
        Activity countActivity = activity.getChildActivity(0.20);
        // One count per job, which is why each job counts down on every path.
        CountDownLatch latch = new CountDownLatch(n);
        CountKMersJob[] countJobs = new CountKMersJob[n];
        int i = 0;
        for (BasicSequence bs : SequenceTools.getBasicSequenceIterable(
                SequenceType.REGULAR,
                getInputObjectsIteratorProvider()
        )) {
            Activity childActivity = countActivity.getChildActivity(1.0 / n);
            countJobs[i++] = new CountKMersJob(bs, childActivity, latch, k);
        }
        // Pool sized to the processor count. shutdown lets the queued jobs finish, and await
        // blocks until all n have counted down.
        ExecutorService executor = Executors.newFixedThreadPool(Platform.getMaxProcessorCount());
        for (i = 0; i < countJobs.length; i++) {
            executor.submit(countJobs[i]);
        }
        executor.shutdown();
        latch.await();
        checkStop();
        countActivity.setProgress(1.0);
        KMerCount2[] counts = new KMerCount2[n];
        for (int j = 0; j < counts.length; j++) {
            counts[j] = countJobs[j].count;
        }

        Activity distActivity = activity.getChildActivity(0.70);
        activity.setCurrentActivity("Computing pairwise distances");
        // n(n-1)/2 unordered pairs; for n=4 that is 6 jobs. At the 30000-sequence limit, n*(n-1)
        // is 899,970,000, which still fits in an int.
        int totalPairs = n * (n - 1) / 2;
        latch = new CountDownLatch(totalPairs);
        DistanceJob2[] distJobs = new DistanceJob2[totalPairs];
        Matrix distance = new SimpleMatrix(n, n);
        int at = 0;
        for (i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                Activity childActivity = distActivity.getChildActivity(1.0 / totalPairs);
                // Each job gets its own DistanceComputer, because the computers keep per-call
                // state in fields.
                distJobs[at++] = new DistanceJob2(
                        counts[i],
                        counts[j],
                        getDistanceComputer(p.distMeasure.get()),
                        latch,
                        childActivity,
                        i,
                        j,
                        distance
                );
            }
        }
        // Jobs write only off-diagonal cells, so the diagonal is set here.
        for (i = 0; i < n; i++) {
            distance.setEntry(i, i, 0);
        }
        // A new pool is needed because the first one was shut down.
        executor = Executors.newFixedThreadPool(Platform.getMaxProcessorCount());
        for (i = 0; i < distJobs.length; i++) {
            executor.submit(distJobs[i]);
        }
        executor.shutdown();
        latch.await();
        checkStop();
        distActivity.setProgress(1.0);
        // A separate instance is used only for normalize, which reads no per-call state.
        DistanceComputer distComp = getDistanceComputer(p.distMeasure.get());
        distComp.normalize(distance);

        activity.setCurrentActivity("Computing tree");
        Sequence[] sequences = new Sequence[n];
        at = 0;
        // Third pass collects the Sequence objects in the same iteration order used for counting,
        // so that matrix row i matches sequences[i].
        for (Sequence s : SequenceTools.getSequenceIterable(
                SequenceType.REGULAR,
                getInputObjectsIteratorProvider()
        )) {
            sequences[at++] = s;
        }
        List<PhyloTree> results = new ArrayList<>();

        PhyloTree tree = null;
        KMerParameters.TreeAlgoEnum treeAlgo = p.treeAlgo.get();
        PhylTreeToolsFacade facade = PhylTreeToolsFacade.getInstance();
        if (treeAlgo == KMerParameters.TreeAlgoEnum.NEIGHBOR_JOINING) {
            tree = facade.getNeighbourJoinTree(sequences, distance);
        } else if (treeAlgo == KMerParameters.TreeAlgoEnum.UPGMA) {
            tree = facade.getUPGMATree(sequences, distance);
        } else {
            // Any tree algorithm other than the two above is rejected.
            throw new IllegalStateException(String.format(
                    "Undefined algo '%s'", treeAlgo.toString()
            ));
        }
        activity.setProgress(0.99);
        tree.validateIds();

        // Renaming and adding history happen inside a no-undo block. The name comes from the first
        // input object.
        tree.startNoUndoBlock();

        tree.setName(getInputObjectsIterator().next().getName() + "_tree");
        tree.addHistory(getHistoryEntry(sequences[0], treeAlgo, k, p.distMeasure.get()));

        tree.startNoChildHistoriesBlock();
        // Every node that carries a sequence gets a history entry that refers back to the new
        // tree; nodes with no sequence are skipped.
        for (PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
            if (node.getSeq() != null) {
                HistoryEntry seqHistoryEntry = new HistoryEntry(
                        "Used to create tree",
                        getApplicationContext()
                );
                seqHistoryEntry.addReferredObject(tree);
                node.getSeq().addHistory(seqHistoryEntry);
            }
        }
        tree.endNoChildHistoriesBlock();
        tree.endNoUndoBlock();

        results.add(tree);
        activity.setProgress(1.0);

        // The single tree goes both to the output handler and to the OUTPUT channel.
        handler.postOutputObjects(
                results,
                this
        );
        postToChannel(OUTPUT, results);
    }

    /**
     * Records the tree algorithm, k and the distance measure, and refers to the given sequence,
     * which calculate passes as the first input.
     */
    public HistoryEntry getHistoryEntry(
            Sequence s,
            KMerParameters.TreeAlgoEnum algorithm,
            int k,
            KMerParameters.DistanceMeasureEnum dist
    ) {
        HistoryEntry entry = new HistoryEntry("Created phylogenetic tree", getApplicationContext());
        entry.addParameterEntry("Algorithm", algorithm.toString());
        entry.addParameterEntry("K-mer based approach, where k", "" + k);
        entry.addParameterEntry("Distance measure", dist.toString());
        entry.addReferredObject(s);
        return entry;
    }

    /**
     * Counts the input sequences, with a list contributing its size. It stops at the first
     * problem: a non-sequence object, fewer than 2 or more than 30000 sequences, or a mix of
     * nucleotide and amino acid inputs.
     */
    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        int input = 0;
        Iterator iterator = getInputObjectsIteratorProvider().iterator();
        while (iterator.hasNext()) {
            ClcObject o = (ClcObject) iterator.next();
            if (!(o instanceof Sequence || o instanceof SequenceList)) {
                problems.put("Input object " + o.getName() + " was of an unexpected type");
                return;
            }
            if (o instanceof Sequence) {
                input++;
            } else {
                input += ((SequenceList) o).size();
            }
        }
        if (input < 2) {
            problems.put("You must select at least two input sequences");
            return;
        }
        if (input > 30000) {
            problems.put("Your input is not allowed to contain more than 30000 sequences");
            return;
        }
        boolean first = true;
        boolean isNucleotide = false;
        // The first loop has already returned on any object that is neither a Sequence nor a
        // SequenceList.
        Iterator iterator1 = getInputObjectsIteratorProvider().iterator();
        while (iterator1.hasNext()) {
            ClcObject o = (ClcObject) iterator1.next();
            SequenceSource s = (SequenceSource) o;
            if (first) {
                isNucleotide = SequenceTools.isNucleotide(s);
                first = false;
            } else {
                if (SequenceTools.isNucleotide(s) != isNucleotide) {
                    problems.put("Cannot create tree from a mixture of nucleotide and amino acid sequences");
                    return;
                }
            }
        }
    }

    @Override
    public String getName() {
        return "K-mer Based Tree Construction";
    }

    /**
     * The no-argument overload returns null; calculate uses the four-argument form.
     */
    public HistoryEntry getHistoryEntry() {
        return null;
    }

    /**
     * The interpreter is the same KMerParameters type that calculate reads k, the distance measure
     * and the tree algorithm from.
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new KMerParameters(parameters);
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }
}

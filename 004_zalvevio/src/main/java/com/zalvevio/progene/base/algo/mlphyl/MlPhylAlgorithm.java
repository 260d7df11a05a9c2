/*
 * Infers a maximum-likelihood phylogenetic tree for each input alignment, with optional bootstrap
 * support values. For each alignment, calculate first runs one TreeSearchTask on the calling
 * thread to get the main tree. It then runs the bootstrap replicate tasks on a fixed thread pool
 * and waits for them on a shared CountDownLatch. Each task turns branch lengths into per-node rate
 * propagators built by createPropagators and hands them to a log-likelihood estimator. The
 * estimator then optimizes either the topology and branch lengths, or the branch lengths only. The
 * main tree is rescaled, given bootstrap scores and history, and posted to the output channel.
 * Every task registers its tree with one shared temporary-object manager, which is emptied when
 * calculate ends.
 */
package com.zalvevio.progene.base.algo.mlphyl;

import com.zalvevio.algorithms.tree.DistanceTreeBuilder2;
import com.zalvevio.algorithms.tree.JukesCantorRateMatrix;
import com.zalvevio.algorithms.tree.RateMatrixFactory;
import com.zalvevio.algorithms.tree.AminoAcidModel;
import com.zalvevio.algorithms.tree.NeighbourJoinFacade;
import com.zalvevio.algorithms.tree.PhyMlCalculatorImpl;
import com.zalvevio.algorithms.tree.TreeLogLikelihoodCalculatorImpl;
import com.zalvevio.algorithms.tree.ReversibleRatePropagatorImpl;
import com.zalvevio.algorithms.tree.BishopFridayRatePropagator;
import com.zalvevio.algorithms.tree.FelsensteinPropagator;
import com.zalvevio.algorithms.tree.GTRRatePropagator;
import com.zalvevio.algorithms.tree.HKYRatePropagator;
import com.zalvevio.algorithms.tree.JukesCantorRatePropagator;
import com.zalvevio.algorithms.tree.KimuraRatePropagator;
import com.zalvevio.algorithms.tree.ProteinRatePropagator;
import com.zalvevio.algorithms.tree.GTRRateMatrix;
import com.zalvevio.algorithms.tree.BishopFridayRateMatrix;
import com.zalvevio.base.algo.alignment.emodel.rate.ProbabilityJoiner;
import com.zalvevio.base.algo.alignment.emodel.rate.FrequencyTerminator;
import com.zalvevio.api.clc.base.algo.tree.MlPhylFacade;
import com.zalvevio.api.base.algo.tree.MlPhylParameters;
import com.zalvevio.api.base.algo.tree.MlPhylParameters.ProteinSubstitutionModelEnum;
import com.zalvevio.api.base.algo.tree.MlPhylParameters.StartTreeEnum;
import com.zalvevio.api.base.algo.tree.MlPhylParameters.SubstitutionModelEnum;
import com.zalvevio.api.clc.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.JukesCantorMethods;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

/**
 * Takes any number of alignments on inputChannel and produces one PhyloTree per alignment on
 * outputChannel; per-alignment state lives in resultTree and currentAlignment while calculate
 * runs.
 */
@Exclusive
public class MlPhylAlgorithm extends Algo {

    final private static Logger logger = ClcLogger.getLogger(ClcLogger.Core, "MlPhylAlgo");

    public static long serialVersionUID = 3182540968316122696L;

    /**
     * Despite the label, alignments whose first sequence is not a NucleotideSequence are accepted
     * and handled by the protein models in createPropagators.
     */
    public static final ChannelDescription<Alignment> inputChannel = new ChannelDescription<Alignment>("Nucleotide alignment", "Nucleotide alignment", Alignment.class, "input-ml-phyl");
    public static final ChannelDescription<PhyloTree> outputChannel = new ChannelDescription<PhyloTree>("Phylogeny tree", "Phylogeny tree", PhyloTree.class, "output-ml-phyl");

    /**
     * Shared by all TreeSearchTask threads, each of which registers its final tree here; calculate
     * disposes leftover trees after posting, and disposes everything in its finally block, even
     * when an exception is thrown.
     */
    private final TemporaryObjectManager temporaryObjects = new TemporaryObjectManager();
    /**
     * Reassigned for every alignment; the history callable passed to the CallableExecutor reads
     * this field when it runs rather than a captured local.
     */
    private PhyloTree resultTree = null;
    private Alignment currentAlignment = null;

    public MlPhylAlgorithm(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(inputChannel.createDefaultInputChannel());
        addOutputChannel(outputChannel.createDefaultOutputChannel());
    }

    @Override
    public boolean isSuspendable() {
        return true;
    }

    /**
     * Counts occurrences per element; an element whose count drops to zero is removed from the
     * map, so contains means count above zero and an absent key means zero.
     */
    private static class Multiset<T> {
        Map<T, Integer> counts = new HashMap<T, Integer>();

        public void add(T o) {
            if (!counts.containsKey(o)) {
                counts.put(o, 0);
            }
            counts.put(o, counts.get(o) + 1);
        }

        public boolean contains(T o) {
            return counts.containsKey(o);
        }

        /**
         * Removing an element that is not present does nothing, so it cannot drive a count
         * negative.
         */
        public void remove(T o) {
            if (counts.containsKey(o)) {
                int cnt = counts.get(o) - 1;
                if (cnt == 0) {
                    counts.remove(o);
                } else {
                    counts.put(o, cnt);
                }
            }
        }

        public int total() {
            int cnt = 0;
            for (Integer c : counts.values()) {
                cnt += c;
            }
            return cnt;
        }
    }

    /**
     * Compares two lists as multisets of sequenceHash values, ignoring zero-length sequences;
     * counts must match, so s1 = {A, A, B} and s2 = {A, B} leave A with count 1 and return false.
     * Sequences are matched by their int hash only.
     */
    public static boolean sameSequenceSets(List<Sequence> s1, List<Sequence> s2) {
        Multiset<Integer> ms = new Multiset<Integer>();
        for (Sequence s : s1) {
            if (s.getLength() > 0) {
                ms.add(sequenceHash(s));
            }
        }
        for (Sequence s : s2) {
            if (s.getLength() > 0) {
                int id = sequenceHash(s);
                // Returns early on the first sequence of s2 that has no remaining match in s1.
                if (!ms.contains(id)) {
                    return false;
                }
                ms.remove(id);
            }
        }
        return ms.total() == 0;
    }

    /**
     * Sums three hashes: the name with single and double quotes removed and outer whitespace
     * trimmed, the alphabet type, and the symbol bytes. Int addition wraps on overflow. Names
     * 'seq1' and "seq1" therefore hash the same.
     */
    private static int sequenceHash(Sequence s) {
        int id = 0;
        id += s.getName().replace("'", "").replace("\"", "").trim().hashCode();
        id += s.getAlphabetType().hashCode();
        byte[] sq = new byte[s.getLength()];
        s.fillSymbols(0, sq);
        id += Arrays.hashCode(sq);
        return id;
    }

    /**
     * Collects sequences of every type from both objects, so alignments and trees can be compared
     * with each other.
     */
    public static boolean sameSequences(ClcObject a1, ClcObject a2) {
        return sameSequenceSets(SequenceTools.getSequences(SequenceType.ALL, a1), SequenceTools.getSequences(SequenceType.ALL, a2));
    }

    /**
     * Reports only the first problem found and then returns. The starting-tree checks run only
     * when a starting tree is selected.
     */
    @Override
    public void checkParametersAndInput(Target<String> errorTarget) {
        super.checkParametersAndInput(errorTarget);
        if (getInputObjectsCount() < 1) {
            errorTarget.put("Select at least one input alignment.");
            return;
        }
        for (ClcObject o : getInputObjectsIteratorProvider()) {
            if (!(o instanceof Alignment)) {
                errorTarget.put("Input object " + o.getName() + " was of an unexpected type");
                return;
            }
        }
        // A null result means no starting tree was chosen, which skips every check below.
        ClcObject t = wrapParameters(getParameters()).startTree.getClcObject(getApplicationContext());
        if (t != null) {
            if (!(t instanceof PhyloTree)) {
                errorTarget.put("Starting tree must be a PhyloTree");
                return;
            }
            PhyloTree tree = (PhyloTree)t;
            Alignment a = null;
            // The first alignment becomes the reference, and each later alignment must hold the
            // same sequences as it.
            for (ClcObject a2 : getInputObjectsIteratorProvider()) {
                if (a == null) {
                    a = (Alignment)a2;
                    continue;
                }
                if (!sameSequences((Alignment)a, (Alignment)a2)) {
                    errorTarget.put("Inputs alignments have incompatible sequences. Run on a single alignment or alignments of the same sequences to use a specific starting tree.");
                    return;
                }
            }
            // The starting tree must contain exactly the non-empty sequences of the first
            // alignment, compared as a multiset.
            if (!sameSequences(a, tree)) {
                errorTarget.put("Can only select starting tree containing the same sequences as the input alignments.");
                return;
            }
            // Accepts the tree as soon as any one node has a branch length above zero; a tree
            // whose lengths are all zero or negative is rejected.
            boolean onePositive = false;
            for (int i = 0; i < tree.getNodeCount(); ++i) {
                PhyloNode n = tree.getNode(i);
                if (n.getBranchLength() > 0) {
                    onePositive = true;
                    break;
                }
            }
            if (!onePositive) {
                errorTarget.put("Starting tree must have some 0.0 branch lengths");
            }
        }
    }

    /**
     * Runs alignments one after another. Within one alignment, the main search runs first because
     * its reordered sequences and its tree are needed by the bootstrap replicates and the scoring.
     */
    @Override
    public void calculate(OutputHandler oh, CallableExecutor cl) throws AlgoException, InterruptedException {
        getActivity().setCurrentActivity("Maximum likelihood phylogeny");

        setProgress(0.0);
        // Overwritten for each alignment and handed to the history callable through final copies.
        double resLogLikelihood = 0.0;
        double resEstimatedGamma = 0.0;
        double resEstimatedRatio = 0.0;
        MlPhylParameters p = createParameters();
        List<PhyloTree> outputs = new ArrayList<PhyloTree>();
        
        Iterator<? extends ClcObject> i = getInputObjectsIterator();
        int nAlignments = getInputObjectsCount();

        try {
            while (i.hasNext()) {
                // Each alignment gets an equal share of the progress bar, for example 0.25 each
                // when four alignments are selected.
                Activity alignmentActivity = progressMeasurer.getChildActivity(1.0 / nAlignments);
                currentAlignment = (Alignment) i.next();
                long bytesPerTree = MlPhylFacade.getInstance().estimateMemoryUsageForMlPhyl(currentAlignment);
                Runtime runtime = Runtime.getRuntime();
                long bytesEstimatedAvailable = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
                // With an estimate of 100 MB per tree and 1,000 MB free, maxThreads is 1000 / (2 ×
                // 100) = 5, which later caps the pool size.
                long maxThreads = bytesEstimatedAvailable / (2 * bytesPerTree); // number of trees fitting in free memory, with a factor 2 margin
                int replicates = p.useBootstrap.get() ? p.bootstrapRep.get() : 0;
                // Slot 0 holds the main search on the original alignment; slots 1 to replicates
                // hold one search per bootstrap sample.
                TreeSearchTask[] threads = new TreeSearchTask[replicates + 1];

                resultTree = null;
                PhyloTree startTree = (PhyloTree)p.startTree.getClcObject(getApplicationContext());
                if (startTree != null) {
                    // The user's tree is copied, tagged with alignment indices and shrunk to a
                    // bounded depth before it is used.
                    resultTree = prepareStartTree(startTree, currentAlignment);
                }
                // The main task runs synchronously on this thread with a null latch. Every task
                // gets 0.95/(replicates+1) of the alignment's progress, and setProgress(1.0) fills
                // the rest.
                threads[0] = new TreeSearchTask(currentAlignment, sequencesOf(currentAlignment), resultTree, alignmentActivity.getChildActivity(0.95 / (replicates + 1)), null, false);
                threads[0].run();
                if (!threads[0].errors.isEmpty()) {
                    alignmentActivity.setProgress(1.0);
                    // Only the first recorded error is rethrown.
                    throw new AlgoException(threads[0].errors.get(0));
                }
                // Truncated toward zero to two decimals, so -1234.5678 becomes -1234.56.
                resLogLikelihood = truncateToHundredths(threads[0].estimator.getLogLikelihood());
                resEstimatedGamma = p.includeRateVariation.get() && p.estimateGamma.get() ? truncateToHundredths(threads[0].estimator.getEstimatedGammaDistributionParameter()) : 0.0;
                // Divides entry (0, 2) of the last node's rate matrix by baseFreqs[2], or uses 0.0
                // when that frequency is zero; the history comment shows it only for K80 and HKY.
                resEstimatedRatio = threads[0].baseFreqs[2] != 0.0 ? threads[0].nodeStates[threads[0].nodeStates.length - 1].rateMatrix.getEntry(0, 2) / threads[0].baseFreqs[2] : 0.0;
                resultTree = threads[0].tree;
                // Node 0's propagator supplies the rate matrix and frequencies for scaling the
                // whole tree.
                scaleBranches(resultTree, threads[0].nodeStates[0]);

                // The main task has overwritten this array in tree order; every bootstrap task
                // shares it and does not reorder it.
                Sequence[] seqs = threads[0].sequences;

                // Dropping the main estimator and node states before the replicates start frees
                // memory for them.
                threads[0].estimator = null;
                threads[0].nodeStates = null;

                // Counts one per replicate. Each bootstrap task counts it down when it finishes,
                // fails or is interrupted, and with zero replicates await returns at once.
                CountDownLatch doneLatch = new CountDownLatch(replicates);
                // The seed is logged so the bootstrap resampling of a run can be repeated.
                long rndSeed = System.currentTimeMillis();
                if (replicates > 0) {
                    ClcLogger.Algo.info("Bootstrap sampling using random seed " + rndSeed);
                }
                Random rnd = new Random(rndSeed);
                for (int j = 1; j <= replicates; j++) {
                    // All resamples are drawn from one Random on this thread, in replicate order,
                    // so a given seed yields the same samples regardless of thread scheduling.
                    threads[j] = new TreeSearchTask(AlignmentTools.getBootstrapped(getApplicationContext(), currentAlignment, rnd), seqs, null, alignmentActivity.getChildActivity(0.95 / (replicates + 1)), doneLatch, true);
                }

                // Pool size is max(1, min(processors, 1 + replicates, maxThreads)); with 8
                // processors, 100 replicates and maxThreads 3 it is 3, and with maxThreads 0 it is
                // still 1.
                ExecutorService pool = Executors.newFixedThreadPool(Math.max(1,(int)Math.min(Math.min(Platform.getMaxProcessorCount(), 1 + replicates), maxThreads)));
                for (int j = 1; j < threads.length; j++) {
                    pool.submit(threads[j]);
                }
                // shutdown only stops new submissions; queued replicates still run, and the latch,
                // not the pool, signals completion.
                pool.shutdown();
                doneLatch.await();
                // Errors are checked only after every replicate has ended, and the first failing
                // replicate in index order is reported.
                for (int j = 1; j < threads.length; j++) {
                    if (!threads[j].errors.isEmpty()) {
                        alignmentActivity.setProgress(1.0);
                        throw new AlgoException(threads[j].errors.get(0));
                    }
                }

                resultTree.startNoUndoBlock();
                resultTree.setName(currentAlignment.getName() + "_tree");
                // Bootstrap scores are computed from replicate trees 1 to replicates against the
                // main tree.
                if (replicates > 0) {
                    PhyloTree[] bootstrapTrees = new PhyloTree[replicates];
                    for (int j = 0; j < bootstrapTrees.length; j++) {
                        bootstrapTrees[j] = threads[j + 1].tree;
                    }
                    PhyloTools.setBootstrapScore(resultTree, bootstrapTrees);
                }
                // negative branch lengths are clamped to zero
                for (int j = 0; j < resultTree.getNodeCount(); j++) {
                    PhyloNode pn = resultTree.getNode(j);
                    double bl = pn.getBranchLength();
                    if (bl < 0) {
                        pn.setBranchLength(0);
                    }
                }
                resultTree.endNoUndoBlock();
                resultTree = (PhyloTree)resultTree.createObject();

                // Final copies are needed because the anonymous Callable can only capture
                // effectively final locals.
                final double resLogLikelihood2 = resLogLikelihood;
                final double ratio = resEstimatedRatio;
                final double gamma = resEstimatedGamma;
                final SubstitutionModelEnum substitutionModel = p.substitutionModel.get();
                // The history entry is built through the executor passed in by the caller. It
                // records the log likelihood, and the ratio or gamma lines only when they apply.
                cl.execute(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        resultTree.startNoUndoBlock();
                        HistoryEntry he = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(resultTree, MlPhylAlgorithm.this);
                        AlgoHistoryTools.enrich(he, MlPhylAlgorithm.this);
                        StringBuffer comment = new StringBuffer();
                        comment.append("Maximum log likelihood " + resLogLikelihood2);
                        if (substitutionModel == SubstitutionModelEnum.K80 || substitutionModel == SubstitutionModelEnum.HKY) {
                            comment.append("\nEstimated Transition / transversion ratio " + truncateToHundredths(ratio));
                        }
                        if (p.includeRateVariation.get() && p.estimateGamma.get()) {
                            comment.append("\nEstimated Gamma distribution parameter " + gamma);
                        }
                        he.setComment(comment.toString());
                        resultTree.addHistory(he);
                        resultTree.startNoChildHistoriesBlock();
                        // Every node carrying a sequence also gets a history entry on that
                        // sequence that refers back to the new tree.
                        for (PhyloNode n : IteratorTools.foreach(PhyloTools.depthFirstIterator(resultTree.getRoot()))) {
                            if (n.getSeq() != null) {
                                HistoryEntry he2 = new HistoryEntry("Used to create tree", getApplicationContext());
                                he2.addReferredObject(resultTree);
                                n.getSeq().addHistory(he2);
                            }
                        }
                        resultTree.endNoChildHistoriesBlock();
                        resultTree.endNoUndoBlock();
                        return null;
                    }
                });
                outputs.add(resultTree);
                alignmentActivity.setProgress(1.0);
            }
            // Outputs for all alignments are posted together once the loop ends, so an exception
            // on any alignment posts none.
            oh.postOutputObjects(outputs, this);
            postToChannel(outputChannel, outputs);
            // Disposes leftover temporary trees from this run, such as bootstrap replicate trees.
            temporaryObjects.disposeAll(PhyloTree.class); // leftover objects
        } finally {
            temporaryObjects.disposeAll();
        }
    }

    /**
     * Copies the tree and annotates each non-empty node sequence with "original_index", its
     * position in the alignment, matched by sequenceHash. It throws if a sequence is unmatched,
     * then limits treeDepth to maxDepth.
     */
    private PhyloTree prepareStartTree(PhyloTree t, Alignment a) {
        t = (PhyloTree)t.createObject();
        Map<Integer, Integer> hashes = new HashMap<Integer, Integer>();
        Sequence[] sequences = sequencesOf(a);
        for (int i = 0; i < sequences.length; ++i) {
            hashes.put(sequenceHash(sequences[i]), i);
        }
        for (int j = 0; j < t.getNodeCount(); ++j) {
            PhyloNode n = t.getNode(j);
            if (n.getSeq() != null && n.getSeq().getLength() > 0) {
                Sequence s = n.getSeq();
                Integer hash = hashes.get(sequenceHash(s));
                if (hash == null) {
                    throw new IllegalArgumentException("Starting tree and sequences in alignment do not match");
                }
                s.addAnnotation("original_index", hash);
            }
        }

        // Up to 10 capping rounds with cap = 10 − 0.5·i, that is 10, 9.5, …, 5.5; the depth is
        // checked before each round.
        final int maxIter = 10;
        final double maxDepth = 10.0;
        for (int i = 0; i < maxIter; ++i) {
            if (treeDepth(t.getRoot()) <= maxDepth) {
                return t;
            }
            // Two leaves of length 8 under a root of length 0 give depth 16. Caps first bite at i
            // = 5 (7.5) and end at 5.5, giving depth 11; the rescale below multiplies by 10/11,
            // leaving depth 10.
            double cap = maxDepth - maxDepth * i * 0.05;
            for (int j = 0; j < t.getNodeCount(); ++j) {
                PhyloNode n = t.getNode(j);
                if (n.getBranchLength() > cap) {
                    n.setBranchLength(cap);
                }
            }
        }
        // capping was not enough; rescale the tree to satisfy maxDepth
        double depth = treeDepth(t.getRoot());
        if (depth > maxDepth) {
            for (int j = 0; j < t.getNodeCount(); ++j) {
                PhyloNode n = t.getNode(j);
                n.setBranchLength(n.getBranchLength() * maxDepth / depth);
            }
        }
        return t;
    }

    /**
     * Twice the largest sum of branch lengths from this node down to a leaf, including this node's
     * own branch.
     */
    private double treeDepth(PhyloNode node) {
        return 2.0*subtreeHeight(node);
    }

    /**
     * A leaf returns its own branch length; an internal node adds its own length to its tallest
     * child; a non-leaf with no children returns only its own length.
     */
    private double subtreeHeight(PhyloNode node) {
        if (node.isLeaf()) {
            return node.getBranchLength();
        }
        Double maxChildDepth = null;
        for (PhyloNode child : IteratorTools.foreach(node.getChildIterator())) {
            double h = subtreeHeight(child);
            if (maxChildDepth == null || h > maxChildDepth) {
                maxChildDepth = h;
            }
        }
        return node.getBranchLength() + (maxChildDepth == null ? 0.0 : maxChildDepth);
    }
    
    /**
     * One tree search over one alignment. The main search (bootstrap false) keeps its estimator
     * and node states and reorders the shared sequences; replicates keep only tree and baseFreqs.
     * Failures go into errors instead of being thrown, and calculate reads them after run or after
     * the latch.
     */
    private class TreeSearchTask implements Runnable {

        private final Activity activity;
        private final Alignment alignment;
        /**
         * Holds the starting tree on entry, or null to build one; after a successful run it holds
         * the estimator's optimized tree.
         */
        private PhyloTree tree;
        private final Sequence[] sequences;
        private final MlPhylParameters parameters;
        private final StartTreeEnum startTreeType;

        // result
        private ReversibleRatePropagatorImpl[] nodeStates;
        private TreeLogLikelihoodCalculatorImpl estimator;
        private double[] baseFreqs;

        /**
         * Null for the main search, which runs synchronously; replicates count it down exactly
         * once on each exit path of run.
         */
        private final CountDownLatch doneLatch;
        private final boolean bootstrap;

        private final List<Exception> errors = new ArrayList<Exception>();

        /**
         * Activity must be non-null. Each task builds its own parameter wrapper from the
         * algorithm's current parameters.
         */
        public TreeSearchTask(Alignment alignment, Sequence[] sequences, PhyloTree tree, Activity activity, CountDownLatch doneLatch, boolean bootstrap) {
            this.alignment = alignment;
            this.tree = tree;
            if (activity == null) {
                throw new IllegalArgumentException("Activity given was null");
            }
            this.activity = activity;
            this.doneLatch = doneLatch;
            this.bootstrap = bootstrap;
            this.sequences = sequences;
            parameters = MlPhylAlgorithm.this.createParameters();
            startTreeType = parameters.startTreeAlgo.get();
        }

        @Override
        public void run() {
            try {
                if (tree == null) {
                    // Without a starting tree, Jukes-Cantor corrected distances are capped at 10
                    // and fed to neighbour joining or to the alternative distance builder.
                    Matrix matrix = JukesCantorMethods.correctedDistanceMatrix(alignment);
                    capEntries(matrix, 10.0);
                    if (startTreeType == StartTreeEnum.NEIGHBOR_JOINING) {
                        tree = NeighbourJoinFacade.neighbourJoinTree(sequences, matrix, bootstrap);
                    } else {
                        tree = DistanceTreeBuilder2.build(sequences, matrix, bootstrap);
                    }
                }
                // Indexed like tree.getNode(i), one propagator per node; only the main search
                // publishes the array.
                ReversibleRatePropagatorImpl[] nodeStates = new ReversibleRatePropagatorImpl[tree.getNodeCount()];
                if (!bootstrap) {
                    this.nodeStates = nodeStates;
                }
                double transitionTransversionRatio = parameters.ratio.get();
                baseFreqs = createPropagators(alignment, sequences, nodeStates, parameters, transitionTransversionRatio);
                Map<ReversibleRatePropagatorImpl, PhyloNode> modelToNodeMap = new HashMap<ReversibleRatePropagatorImpl, PhyloNode>();
                for (int i = 0; i < tree.getNodeCount(); i++) {
                    // Initial model times come from the tree's branch lengths; the map is used to
                    // write optimized times back to the same nodes.
                    nodeStates[i].setTime(tree.getNode(i).getBranchLength(), true);
                    modelToNodeMap.put(nodeStates[i], tree.getNode(i));
                }
                ProbabilityJoiner proposalModel = new ProbabilityJoiner();
                if (!bootstrap) {
                    // take over the sequence order used by the tree
                    Sequence[] seqs = PhyloTools.collectSequencesForBootstrapping(tree);
                    assert seqs.length == sequences.length : "sequences length does not coincide";
                    for (int i = 0; i < seqs.length; ++i) {
                        sequences[i] = seqs[i];
                    }
                }
                // Uses a ProbabilityJoiner and a FrequencyTerminator over baseFreqs; the
                // alignment, sequences and tree must be set before setSqrtFactors.
                TreeLogLikelihoodCalculatorImpl estimator = new TreeLogLikelihoodCalculatorImpl(nodeStates, proposalModel, new FrequencyTerminator(baseFreqs));
                if (!bootstrap) {
                    this.estimator = estimator;
                }
                estimator.setAlignment(alignment);

                estimator.setSequences(sequences);
                estimator.setTree(tree);
                estimator.setSqrtFactors();

                boolean includeRateVariation = parameters.includeRateVariation.get();
                estimator.setUseDifferentRates(includeRateVariation);
                // The rate-category count, gamma parameter and its optimisation are configured
                // only when rate variation is enabled.
                if (includeRateVariation) {
                    estimator.setRateCategories(parameters.categories.get().cnt);
                    estimator.setGammaDistributionParameter(parameters.gammaParam.get());
                    estimator.setOptimizeGammaParameter(parameters.estimateGamma.get());
                }
                // Substitution-rate parameters are estimated only for nucleotide input and only
                // when requested.
                estimator.setEstimateSubstitutionRateParameters(parameters.estimateParameters.get() && sequences[0] instanceof NucleotideSequence);
                // Either searches topology together with branch lengths, or runs expectation
                // maximisation on branch lengths over the fixed topology.
                if (parameters.estimateTopology.get()) {
                    PhyMlCalculatorImpl phy = new PhyMlCalculatorImpl(estimator);
                    try {
                        phy.setActivity(activity);
                        phy.runAlgorithm();
                    } catch (CloneNotSupportedException ce) {
                        logger.error("", ce);
                        if (doneLatch != null) {
                            doneLatch.countDown();
                        }
                        activity.stopProcess();
                        errors.add(ce);
                        return;
                    } catch (InterruptedException ie) {
                        if (doneLatch != null) {
                            doneLatch.countDown();
                        }
                        activity.stopProcess();
                        return;
                    }
                } else {
                    estimator.setActivity(activity);
                    try {
                        estimator.doExpMax(10, 1);
                    } catch (InterruptedException ie) {
                        if (doneLatch != null) {
                            doneLatch.countDown();
                        }
                        activity.stopProcess();
                        return;
                    }
                }
                // Optimized times are written back to their nodes through the map, with negative
                // values clamped to zero.
                for (int i = 0; i < nodeStates.length; i++) {
                    double mt = nodeStates[i].getTime();
                    PhyloNode node = modelToNodeMap.get(nodeStates[i]);
                    node.setBranchLength(Math.max(mt, 0.0));
                }
                activity.setProgress(1.0);
                if (doneLatch != null) {
                    doneLatch.countDown();
                }
                // The estimator's tree becomes the result and is registered as temporary, so any
                // tree not posted is disposed at the end.
                this.tree = estimator.tree;
                temporaryObjects.registerClcObject(estimator.tree);
            } catch (RuntimeException re) {
                logger.error("", re);
                if (doneLatch != null) {
                    doneLatch.countDown();
                }
                activity.stopProcess();
                errors.add(re);
            }

        }
    }

    // scales all branch lengths by the expected substitution rate of the model
    public void scaleBranches(PhyloTree tree, ReversibleRatePropagatorImpl rms) {
        // v sums freqs[i]·Q[i][j] over all off-diagonal entries. For a 4×4 matrix with every
        // off-diagonal entry 1/3 and all freqs 0.25, v = 12 × 0.25 × 1/3 = 1 and the lengths stay
        // unchanged. freqs needs at least numRows entries.
        Matrix rateMatrix = rms.rateMatrix;
        double[] freqs = rms.equiFreq;
        double v = 0.0;
        for (int i = 0; i < rateMatrix.numRows(); i++) {
            for (int j = 0; j < rateMatrix.numColumns(); j++) {
                if (i != j) {
                    v += freqs[i] * rateMatrix.getEntry(i, j);
                }
            }
        }
        for (int i = 0; i < tree.getNodeCount(); i++) {
            PhyloNode n = tree.getNode(i);
            n.setBranchLength(n.getBranchLength() * v);
        }
    }

    /**
     * Fills every nodeStates slot with a propagator; all slots share one rate matrix and one
     * frequency array. Nucleotide versus protein is decided by sequences[0], which must exist. tt
     * is used only by HKY and K80. The chosen base frequencies are returned, and an unknown model
     * throws IllegalStateException.
     */
    public static double[] createPropagators(Alignment alignment, Sequence[] sequences, ReversibleRatePropagator[] nodeStates, MlPhylParameters parameters, double tt) {
        boolean nucleotide = sequences[0] instanceof NucleotideSequence;
        double[] baseFreqs = null;
        if (nucleotide) {
            SubstitutionModelEnum sme = parameters.substitutionModel.get();
            // JC and K80 keep these uniform frequencies; GTR, HKY and F81 replace them with
            // frequencies observed in the alignment.
            baseFreqs = new double[] { 0.25, 0.25, 0.25, 0.25 };
            Matrix rateMatrix;
            switch (sme) {
                case GTR:
                    baseFreqs = baseFrequencies(alignment, sequences);
                    // GTR starts with all five exchange rates at 1.0; any later estimation is left
                    // to the estimator.
                    rateMatrix = GTRRateMatrix.getRateMatrix(1.0, 1.0, 1.0, 1.0, 1.0, baseFreqs);
                    for (int i = 0; i < nodeStates.length; i++) {
                        nodeStates[i] = new GTRRatePropagator(rateMatrix, baseFreqs);
                    }
                    break;
                case HKY:
                    baseFreqs = baseFrequencies(alignment, sequences);
                    rateMatrix = RateMatrixFactory.buildRateMatrix(tt, baseFreqs);
                    for (int i = 0; i < nodeStates.length; i++) {
                        nodeStates[i] = new HKYRatePropagator(rateMatrix, baseFreqs);
                    }
                    break;
                case F81:
                    baseFreqs = baseFrequencies(alignment, sequences);
                    rateMatrix = RateMatrixFactory.buildRateMatrix(1.0, baseFreqs);
                    for (int i = 0; i < nodeStates.length; i++) {
                        nodeStates[i] = new FelsensteinPropagator(rateMatrix, baseFreqs);
                    }
                    break;
                case JC:
                    rateMatrix = JukesCantorRateMatrix.getRateMatrix();
                    for (int i = 0; i < nodeStates.length; i++) {
                        nodeStates[i] = new JukesCantorRatePropagator(rateMatrix);
                    }
                    break;
                case K80:
                    rateMatrix = RateMatrixFactory.buildRateMatrix(tt, baseFreqs);
                    for (int i = 0; i < nodeStates.length; i++) {
                        nodeStates[i] = new KimuraRatePropagator(rateMatrix);
                    }
                    break;
                default:
                    throw new IllegalStateException("unhandled substitution model "+sme);
            }
        } else {
            // protein
            ProteinSubstitutionModelEnum sme = parameters.proteinSubstitutionModel.get();
            baseFreqs = null;
            switch (sme) {
                case BF:
                    // The BF model uses uniform frequencies of 1/20 for each of the 20 amino
                    // acids.
                    baseFreqs = new double[20];
                    Arrays.fill(baseFreqs, 1.0/20.0);
                    Matrix proteinMatrix = BishopFridayRateMatrix.getRateMatrix();
                    for (int i = 0; i < nodeStates.length; i++) {
                        nodeStates[i] = new BishopFridayRatePropagator(proteinMatrix);
                    }
                    break;
                case JTT:
                    baseFreqs = AminoAcidModel.getFrequencies2();
                    Matrix rateMatrix = AminoAcidModel.getRateMatrix2();
                    for (int i = 0; i < nodeStates.length; i++) {
                        nodeStates[i] = new ProteinRatePropagator(rateMatrix, baseFreqs);
                    }

                    break;
                case DAYHOFF:
                    baseFreqs = AminoAcidModel.getFrequencies1();
                    rateMatrix = AminoAcidModel.getRateMatrix1();
                    for (int i = 0; i < nodeStates.length; i++) {
                        nodeStates[i] = new ProteinRatePropagator(rateMatrix, baseFreqs);
                    }

                    break;
                case WAG:
                    baseFreqs = AminoAcidModel.getFrequencies3();
                    rateMatrix = AminoAcidModel.getRateMatrix3();
                    for (int i = 0; i < nodeStates.length; i++) {
                        nodeStates[i] = new ProteinRatePropagator(rateMatrix, baseFreqs);
                    }

                    break;
                default:
                    throw new IllegalStateException("unhandled supstitution model "+sme);
            }
        }
        return baseFreqs;
    }

    /**
     * Counts residues coded 0 to 3 in each alignment row j, dividing by the summed lengths of the
     * given sequences. If any of the four counts is zero, each count c becomes 1 + 100c and the
     * total becomes 100T + 4. For example, counts 50, 50, 0, 0 with T = 100 give about 0.4999,
     * 0.4999, 0.0001, 0.0001.
     */
    public static double[] baseFrequencies(Alignment alignment, Sequence[] sequences) {
        double[] counter = new double[4];
        double totalCount = 0.0;
        for (int j = 0; j < sequences.length; j++) {
            totalCount += sequences[j].getLength();
            MovableByteIterator it = alignment.getResidueIterator(j);
            while (it.hasNext()) {
                byte b = it.next();
                if (b == 0) {
                    counter[0]++;
                } else if (b == 1) {
                    counter[1]++;
                } else if (b == 2) {
                    counter[2]++;
                } else if (b == 3) {
                    counter[3]++;
                }
            }
        }

        boolean missingAny = false; // if any is missing; add pseudocounts
        for (int i = 0; i < counter.length; ++i) {
            if (counter[i] == 0) {
                missingAny = true;
                break;
            }
        }

        if (missingAny) {
            int pseudocount = 100;
            for (int i = 0; i < counter.length; ++i) {
                counter[i] = 1 + counter[i]*pseudocount;
            }
            totalCount = totalCount*pseudocount + 4;
        }

        double[] baseFreqs = new double[4];
        baseFreqs[0] = counter[0] / totalCount;
        baseFreqs[1] = counter[1] / totalCount;
        baseFreqs[2] = counter[2] / totalCount;
        baseFreqs[3] = counter[3] / totalCount;
        return baseFreqs;
    }

    /**
     * Builds a new wrapper on every call, so each task reads the parameters independently.
     */
    private MlPhylParameters createParameters() {
        return new MlPhylParameters(getParameters());
    }

    /**
     * Truncates toward zero, so 1.239 becomes 1.23 and -0.567 becomes -0.56; when |d·100| exceeds
     * the int range, the cast saturates at the int limit.
     */
    private double truncateToHundredths(double d) {
        return ((int) (d * 100)) / 100d;
    }

    /**
     * Clamps entries above threshold in place; NaN entries fail the comparison and are left
     * unchanged.
     */
    private void capEntries(Matrix matrix, double threshold) {
        for (int i = 0; i < matrix.numRows(); ++i) {
            for (int j = 0; j < matrix.numColumns(); ++j) {
                double v = matrix.getEntry(i, j);
                if (v > threshold) {
                    matrix.setEntry(i, j, threshold);
                }
            }
        }
    }

    /**
     * Returns a new array in alignment order on each call.
     */
    private Sequence[] sequencesOf(Alignment alignment) {
        Sequence[] sequences = new Sequence[alignment.getSequenceCount()];
        for (int i = 0; i < sequences.length; i++) {
            sequences[i] = alignment.getSequence(i);
        }
        return sequences;
    }

    /**
     * @return Name of the algorithm
     */
    @Override
    public String getName() {
        return "Maximum Likelihood Phylogeny";
    }

    /**
     * Used both for input checking and as the parameter interpreter.
     */
    protected MlPhylParameters wrapParameters(AlgoParameters parameters) {
        return new MlPhylParameters(parameters);
    }

    @Override
    public String getClassKey() {
        return "ml_phylogeny";
    }

    @Override
    public double getVersion() {
        return 1.3;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameter) {
        return wrapParameters(parameter);
    }

}

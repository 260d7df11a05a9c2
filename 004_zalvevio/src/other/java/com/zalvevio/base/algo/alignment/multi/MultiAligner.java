/*
 * Builds a multiple sequence alignment from sequences, sequence lists and alignments, and can
 * realign a column range of an existing alignment. For three or more inputs, align flattens them,
 * gets either a pairwise distance matrix or word-sharing counts, turns that into a guide tree, and
 * gives the tree to a TreeAligner that joins the inputs along it. Pairwise work goes through
 * alignPair, which picks matrix or profile scoring and can bound the dynamic programming with seed
 * chains and fixpoints. realignRegion cuts the selected columns into free sequences plus one
 * alignment of the fixed rows, runs align on them, and writes the result back through the
 * executor. Progress is split into sub-activities whose shares come from a work estimate made in
 * align.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.algorithms.tree.DistanceTreeBuilder2;
import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.base.process.AbstractActivity;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.algorithms.alignment.multi.MultiAlignerInterface;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTreeFactoryFacade;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.base.algo.alignment.Aligner2;
import com.zalvevio.base.algo.alignment.AbstractAligner;
import com.zalvevio.base.algo.alignment.AbstractSplitAligner;
import com.zalvevio.base.algo.alignment.AlignmentGrid;
import com.zalvevio.base.algo.alignment.MatrixScoring;
import com.zalvevio.base.algo.alignment.NodePropagator;
import com.zalvevio.base.algo.alignment.PairwiseAlgorithm;
import com.zalvevio.base.algo.alignment.ProfileScoring;
import com.zalvevio.base.algo.alignment.SeedChainer;
import com.zalvevio.base.algo.alignment.TableAligner;
import com.zalvevio.base.algo.alignment.ZeroTerminator;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPointTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * A class for making multiple sequence alignments.
 */
public class MultiAligner extends AbstractProgressMeasurable implements MultiAlignerInterface {
    /**
     * Used only to log the interrupted re-queue in buildGuideTree's pool and the AlgoException
     * from the realign write-back.
     */
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "MultiAligner");

    /**
     * Substitution score table handed to MatrixScoring for sequence pairs and to ProfileScoring
     * for alignment pairs; inside align a local Matrix of the same name shadows it.
     */
    private final int[][] distanceMatrix;
    /**
     * Gap penalties, word size and the end-gap flag are passed unchanged into every
     * PairwiseAlgorithm built by createPairwiseAligner; wordSize also goes to ProfileScoring.
     */
    private final int gapOpen;
    private final int gapExtend;
    private final int wordSize;
    private final boolean endGapFree;
    /**
     * Runs the write-back Callable in realignRegion; nothing else submits work to it.
     */
    private final CallableExecutor executor;
    /**
     * The three flags pick the pipeline: fastTree replaces distances with word counts,
     * fastDistances uses seed-bounded pairwise runs, and fastMultiAlignment adds seed chains as
     * bounds in alignPair and lowers the tree-stage work estimate.
     */
    private boolean fastTree = false;
    private boolean fastDistances = false;
    private boolean fastMultiAlignment = false;
    /**
     * -1 means unset; createPairwiseAligner then leaves the TableAligner defaults alone.
     */
    private int maxIterations = -1;
    /**
     * Also passed as-is, -1 included, to the TreeAligner constructor in align.
     */
    private int maxRefinements = -1;

    public MultiAligner(int[][] distanceMatrix, int gapOpen, int gapExtend, int wordSize, boolean endGapFree, CallableExecutor executor) {
        this.distanceMatrix = distanceMatrix;
        this.gapOpen = gapOpen;
        this.gapExtend = gapExtend;
        this.wordSize = wordSize;
        this.endGapFree = endGapFree;
        this.executor = executor;
    }

    /**
     * Takes effect only for aligners created after the call, since the value is read in
     * createPairwiseAligner and in align.
     */
    public void setMaxRefinements(int maxRefinements) {
        this.maxRefinements = maxRefinements;
    }

    /**
     * Applied as the TableAligner memory limit, not as a loop count, in createPairwiseAligner.
     */
    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    @Override
    public void setFastTree(boolean v) {
        fastTree = v;
    }

    @Override
    public void setFastDistances(boolean v) {
        fastDistances = v;
    }

    @Override
    public void setFastMultiAlignment(boolean v) {
        fastMultiAlignment = v;
    }

    /**
     * Activity wrapper that forwards stop, suspend, status text and progress reads to the wrapped
     * activity but drops every progress write. In align the StateJoiner gets one, so it can react
     * to stop requests while the visible progress of the tree stage comes only from the
     * TreeAligner's own sub-activity.
     */
    public static class DelegatingActivity extends AbstractActivity {
        private final Activity delegate;

        public DelegatingActivity(Activity delegate) {
            this.delegate = delegate;
        }

        @Override
        public double getProgress() {
            return delegate.getProgress();
        }

        /**
         * Progress writes are discarded in all three overloads.
         */
        @Override
        public void setProgress(double progress) {
        }

        @Override
        public void setProgress(int nominator, int denominator) {
        }

        @Override
        public void setProgress(long nominator, long denominator) {
        }

        /**
         * Children wrap the same delegate, so nested activities also ignore progress writes yet
         * still see stop requests.
         */
        protected Activity createChildActivity() {
            return new DelegatingActivity(delegate);
        }

        @Override
        public void stopProcess() {
            delegate.stopProcess();
        }

        @Override
        public boolean isSuspended() {
            return delegate.isSuspended();
        }

        @Override
        public void setSuspended(boolean suspended) {
            delegate.setSuspended(suspended);
        }

        @Override
        public boolean shouldStop() {
            return delegate.shouldStop();
        }

        @Override
        public void checkStop() throws InterruptedException {
            delegate.checkStop();
        }

        @Override
        public void setCurrentActivity(String activity) {
            delegate.setCurrentActivity(activity);
        }

        @Override
        public String getCurrentActivity() {
            return delegate.getCurrentActivity();
        }
    }

    // ********************** Interface to the outside world **********************

    /**
     * Aligns a list of SequenceSource objects. The MultiAligner can handle 
     * SequenceLists, Alignments, or Sequences in arbitrary combinations. 
     * Use the fixpoints argument to control use of fixpoint selections.
     *
     * @param sources a list of SequenceSource objects to align
     * @param fixpoints If true, any fixpoint selections 
     * on the input objects are respected by the alignment
     * @return an Alignment object containing an alignment of the 
     * input objects, or null if the list is empty or the process was stopped
     */
    @Override
    public Alignment align(List<SequenceSource> sources, boolean fixpoints) {
        // Inputs of size zero, one and two are handled without a guide tree; everything from three
        // up goes through flattening, distance or word-count estimation, tree building and tree
        // alignment, with progress split in proportion to estimated work.
        setProgress(0.0);

        // Handle the trivial cases of 0 or 1 input object
        if (sources.size() == 0) {
            // An empty list yields null, with progress marked complete.
            setProgress(1.0);
            return null;
        } else if (sources.size() == 1) {
            // A single Alignment is returned as a new object from createObject, and a single
            // Sequence is wrapped as a one-row alignment; any other single source, a SequenceList
            // included, throws.
            SequenceSource src = sources.get(0);

            Alignment res;
            if (src instanceof Alignment) {
                res = (Alignment)src.createObject();
            } else if (src instanceof Sequence) {
                res = FactoryManager.getInstance().getAlignmentFactory().createAlignment((Sequence)src);
            } else {
                throw new IllegalArgumentException("Unknown object type.");
            }
            setProgress(1.0);
            return res;
        } else if (sources.size() == 2) {
            // Two sources are aligned with one pairwise run and get no guide tree; these sources
            // are not flattened.
            return alignPair(sources.get(0), sources.get(1), fixpoints, progressMeasurer);
        }

        // Handle the general case of at least three input objects

        SequenceSource[] objects = flattenSources(sources);

        // Work estimates: pairwise alignments grow with the number of pairs, distance-tree
        // building with n cubed, and the tree stage roughly linearly. Example with n = 10: 45,
        // 0.25 and 2*9*1.045 = 18.81, total 64.06, so alignment ends near 0.702 and distances near
        // 0.706 of the progress.
        int nSources = objects.length;
        double alignmentWork = nSources * (nSources - 1) / 2.0;
        double distanceWork = 0.00025 * (nSources * nSources * nSources);
        double treeWork = 2 * (nSources - 1) * (1.0 + 0.005 * (nSources - 1));

        // Work multipliers:
        if (fastTree) {
            // With fastTree, word counting is estimated at 1/200 of full alignment cost and no
            // distance matrix is built; fastDistances instead divides alignment cost by 50.
            alignmentWork /= 200;
            distanceWork = 0;
        } else if (fastDistances) {
            alignmentWork /= 50;
        }

        if (fastMultiAlignment) {
            treeWork /= 10;
        }

        double totalWork = alignmentWork + distanceWork + treeWork;

        // Only the first two shares are normalized; the tree stage takes whatever remains, from
        // endDistances to 1.0.
        alignmentWork /= totalWork;
        distanceWork /= totalWork;

        double endAlignment = alignmentWork;
        double endDistances = endAlignment + distanceWork;

        PhyloTree tree;
        Matrix distanceMatrix = null;

        // Compute distance matrix, if fastTree is not requested
        if (fastTree) {
            // The word-count tree gets the whole range up to endDistances, because this branch has
            // no separate distance step.
            tree = buildGuideTree(objects, subActivity(progressMeasurer, 0, endDistances));
            if (shouldStop()) {
                return null;
            }
            // Both branches open a no-undo block on the tree; it is closed before setTree is
            // called below.
            tree.startNoUndoBlock();
        } else {
            if (fastDistances) {
                distanceMatrix = sequenceDistances(objects, fixpoints, subActivity(progressMeasurer, 0, endAlignment));
            } else {
                distanceMatrix = alignmentDistances(objects, fixpoints, subActivity(progressMeasurer, 0, endAlignment));
            }
            if (shouldStop()) {
                return null;
            }

            // Build guide tree
            Sequence[] sequences = new Sequence[objects.length];
            // Placeholder sequences are named with their index, the same naming buildGuideTree
            // gives its leaves.
            for (int i = 0; i < objects.length; i++) {
                // Dummy sequences named by index stand in for the input objects
                sequences[i] = FactoryManager.getInstance().getSequenceFactory().createSequence(""+i, "", AlphabetTools.DNATYPE);
            }

            // The distance builder takes the placeholders in the same order as objects, so row i
            // of the matrix matches sequence i.
            tree = DistanceTreeBuilder2.build(sequences, distanceMatrix);
            for (int i = 0; i < objects.length; i++) {
                sequences[i].increaseUsage();
                sequences[i].decreaseUsage();
            }
            tree.startNoUndoBlock();
            // Every branch length is set to 0.0, so only the topology from the distances is kept.
            for (int i = 0; i < tree.getNodeCount(); i++) {
                tree.getNode(i).setBranchLength(0.0);
            }
            // The distance-tree step reports no progress of its own, so progress jumps to the end
            // of its share here.
            setProgress(endDistances);
        }
        if (shouldStop()) {
            return null;
        }

        // Construct tree aligner:
        int nodes = tree.getNodeCount();
        // Each tree node gets its own NodePropagator, indexed like the tree's nodes.
        StateFactory stateFactory = new StateFactory();
        StateJoiner stateJoiner = new StateJoiner(this, fixpoints);
        // The joiner sees stop requests through the delegating wrapper, but its progress calls
        // have no effect.
        stateJoiner.setActivity(new DelegatingActivity(getActivity()));
        ZeroTerminator zeroTerminator = new ZeroTerminator();
        Propagator[] propagators = new Propagator[nodes];
            for (int i = 0; i < nodes; i++) {
            propagators[i] = new NodePropagator();
        }
        TreeAligner treeAligner = new TreeAligner(stateFactory, propagators, stateJoiner, zeroTerminator, maxRefinements);

        // The tree stage takes the rest of the progress, from endDistances to 1.0.
        treeAligner.setActivity(subActivity(progressMeasurer, endDistances, 1.0));

        // The tree must leave its no-undo block before it is attached to the aligner.
        tree.endNoUndoBlock();
        treeAligner.setTree(tree);

        // A stop during tree alignment is checked after the call and turns the result into null.
        Alignment resultTree = treeAligner.align(objects);
        if (shouldStop()) {
            return null;
        }
        tree.increaseUsage();
        tree.decreaseUsage();

        return resultTree;
    }

    /**
     * Returns how many seeds the word matcher chains between an already indexed sequence of length
     * n and the other object. For an alignment it recurses over the rows and keeps the largest
     * count, so a row scoring 9 beats rows scoring 4 and 2.
     */
    private int maxSharedWords(List<DoubleInt>[] sharedWords, int n, Object other, final SeedChainer wordMatcher) {
        if (other instanceof Sequence) {
            Sequence sequence = (Sequence)other;
            return wordMatcher.chainWithFixpoints(wordMatcher.pairHits(sharedWords, wordMatcher.indexSequence(sequence)), null, n, sequence.getLength()).size();
        } else {
            Alignment alignment = (Alignment)other;
            int maxSharedWords = 0;
            for (int i = 0; i < alignment.getSequenceCount(); i++) {
                int sharedWords2 = maxSharedWords(sharedWords, n, alignment.getSequence(i), wordMatcher);
                if (sharedWords2 > maxSharedWords) {
                    maxSharedWords = sharedWords2;
                }
            }
            return maxSharedWords;
        }
    }

    /**
     * Guide tree built from word sharing instead of alignments. Each pair (j, i) with j < i is
     * stored as a triple holding the negated shared-seed count and both indexes. The pairs are
     * then merged into a binary tree through a parent-index array, first only where fixpoint key
     * sets nest and then without that limit, until n - 1 joins link all objects. Returns null if
     * the activity asks to stop.
     */
    private PhyloTree buildGuideTree(final Object[] objects, Activity activity) {
        final SeedChainer wordMatcher = createWordMatcher(objects);

        // Pool workers add to this set at the same time, so it is wrapped as synchronized.
        final SortedSet<TripleInt> shared = Collections.synchronizedSortedSet(new TreeSet<TripleInt>());

        int nSources = objects.length;
        int nPairs = (nSources - 1) * nSources / 2;

        int done = 0;
        // The pool has a fixed size with a queue of twice the core count. When the queue is full,
        // the rejection handler blocks on put, so the loop below waits for room and no task is
        // dropped.
        int cores = Platform.getMaxProcessorCount();
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(2 * cores);
        ExecutorService pool = new ThreadPoolExecutor(cores, cores, 0, TimeUnit.MILLISECONDS, queue, new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                try {
                    queue.put(r);
                } catch (InterruptedException ex) {
                    logger.error("", ex);
                }
            }
        });
        // Loops start at 1 and pair each object only with earlier ones, so each unordered pair is
        // counted once.
        for (int i = 1; i < objects.length; i++) {
            if (objects[i] instanceof Sequence) {
                final Sequence s = (Sequence)objects[i];
                // A sequence is indexed once and the index is shared by every task for its earlier
                // partners.
                final List[] pos1 = wordMatcher.indexSequence(s);
                for (int j = 0; j < i; j++) {
                    final int one = i;
                    final int two = j;
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The count is negated and stored as the triple's first value,
                            // followed by both object indexes.
                            shared.add(new TripleInt(-maxSharedWords(pos1, s.getLength(), objects[two], wordMatcher), two, one));
                        }
                    });
                    done++;
                    if (activity != null) {
                        if (activity.shouldStop()) {
                            // shutdown does not cancel tasks already queued; they still run, but
                            // the result is dropped.
                            pool.shutdown();
                            return null;
                        }
                        activity.setProgress((double)done / nPairs);
                    }
                }
            } else {
                // An alignment at position i is scored in the calling thread, one row at a time,
                // keeping the best row count against each earlier object.
                Alignment a = (Alignment)objects[i];
                int[] max = new int[i];
                int done2 = 0;
                for (int k = 0; k < a.getSequenceCount(); k++) {
                    Sequence s = a.getSequence(k);
                    List[] pos1 = wordMatcher.indexSequence(s);
                    for (int j = 0; j < i; j++) {
                        int m = maxSharedWords(pos1, s.getLength(), objects[j], wordMatcher);
                        if (m > max[j]) {
                            max[j] = m;
                        }
                        done2++;
                        if (activity != null) {
                            if (activity.shouldStop()) {
                                pool.shutdown();
                                return null;
                            }
                            // Example with i = 3 and a two-row alignment: done2 runs from 1 to 6,
                            // and done2 / 2 reaches 3, the number of pairs this object adds.
                            activity.setProgress((done + (double)done2 / a.getSequenceCount()) / nPairs);
                        }
                    }
                }
                for (int j = 0; j < i; j++) {
                    shared.add(new TripleInt(-max[j], j, i));
                }
                // Advances by i, once for each earlier object paired with object i.
                done += i;
            }
        }

        // Wait for jobs to finish
        pool.shutdown();
        // The very long wait blocks until every queued task has finished.
        try {
            pool.awaitTermination(1000, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            logger.error("", ex);
        }

        // Each pair adds exactly one triple, so a short count means some tasks ended without
        // adding theirs, for example when a worker thread hit an error. This is reported as
        // running out of memory.
        if (shared.size() != objects.length * (objects.length - 1) / 2) {
            throw new OutOfMemoryError("Algment algorithm out of memory");
        }

        // Fixpoint keys per object; collectKeys uses them to decide which pairs may join in the
        // first pass.
        @SuppressWarnings("unchecked")
        Map<FixPointTools.FixPointKey, DoubleInt>[] keys = new Map[objects.length];
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof Sequence) {
                keys[i] = FixPointTools.getSequenceFixpoints((Sequence)objects[i]);
            } else {
                keys[i] = FixPointTools.getAlignmentFixpoints((Alignment)objects[i]);
            }
        }

        // Build tree where we add input objects according to their similarity.
        // Phylogenetic nodes are only added when two objects converge.
        PhyloNode[] nodes = new PhyloNode[objects.length];
        // parents[i] is -1 while i is a cluster root and otherwise points toward its root;
        // nodes[root] holds that cluster's current tree node, or null if the object has not joined
        // yet.
        int[] parents = new int[objects.length];
        Arrays.fill(parents, -1);
        PhyloTree tree = PhyloTreeFactoryFacade.getInstance().createEmptyPhyloTree();
        tree.startNoUndoBlock();

        // A tree over n objects needs exactly n - 1 joins, which is why both loops stop at
        // parents.length - 1.
        int nClusters = 0;
        for (Iterator<TripleInt> it = shared.iterator(); it.hasNext();) {
            TripleInt ints = (TripleInt)it.next();

            // Each side's keys are gathered over its whole current cluster, not only the single
            // object.
            Set<FixPointTools.FixPointKey> left = collectKeys(nodes, parents, keys, ints.n2);
            Set<FixPointTools.FixPointKey> right = collectKeys(nodes, parents, keys, ints.n3);
            // Only join clusters when the fixpoint keys of one contain those of the other
            if (left.containsAll(right) || right.containsAll(left)) {
                // Construct new cluster:
                if (joinClusters(ints, tree, nodes, parents)) {
                    // Only real joins are counted; pairs already in one cluster return false.
                    nClusters++;
                    if (nClusters == parents.length - 1) {
                        break;
                    }
                }
                // A pair whose key sets nest is dropped whether or not it joined, so the second
                // pass only sees pairs the fixpoint test rejected.
                it.remove();
            }
        }

        // Second pass: the remaining pairs join without the fixpoint test until the tree is
        // connected.
        if (nClusters < parents.length - 1) {
            for (TripleInt ints : shared) {
                if (joinClusters(ints, tree, nodes, parents)) {
                    nClusters++;
                    if (nClusters == parents.length - 1) {
                        break;
                    }
                }
            }
        }

        // Find root
        int root = 0;
        // After n - 1 joins every object leads to one root, so starting from object 0 is enough.
        while (parents[root] != -1) {
            root = parents[root];
        }
        tree.setRoot(nodes[root]);
        tree.endNoUndoBlock();
        return tree;
    }

    /**
     * Joins the clusters holding the two indexes of the triple and reports whether a join
     * happened. Roots are found by walking parents. A root that has never joined gets a leaf named
     * with its index. A new unnamed node takes both roots' nodes as children and replaces the left
     * root's entry, and the right root then points to the left root. Example: joining 2 into
     * cluster {0,1} rooted at 0 leaves parents[2] = 0 and nodes[0] as the new node.
     */
    private boolean joinClusters(TripleInt ints, PhyloTree tree, PhyloNode[] nodes, int[] parents) {
        int left = ints.n2;
        while (parents[left] != -1) {
            left = parents[left];
        }
        int right = ints.n3;
        while (parents[right] != -1) {
            right = parents[right];
        }

        if (left == right) {
            // Two inputs already share a common cluster
            return false;
        }

        // A root with no node is still a single object, so its index is also its object index and
        // can serve as the leaf name.
        if (nodes[left] == null) {
            nodes[left] = new PhyloNode(tree);
            nodes[left].setSeqName("" + left);
        }
        if (nodes[right] == null) {
            nodes[right] = new PhyloNode(tree);
            nodes[right].setSeqName("" + right);
        }
        PhyloNode parent = new PhyloNode(tree);
        parent.addChild(nodes[left]);
        parent.addChild(nodes[right]);
        // The left root's slot now stands for the merged cluster; the right root's slot is not
        // read again because it is no longer a root.
        nodes[left] = parent;
        parents[right] = left;
        return true;
    }

    /**
     * Fixpoint keys of the whole cluster holding idx. A root that has never joined returns its own
     * object's key set directly; otherwise the keys of every named leaf under the cluster node are
     * merged.
     */
    private Set<FixPointTools.FixPointKey> collectKeys(PhyloNode[] nodes, int[] parent, Map<FixPointTools.FixPointKey, DoubleInt>[] keys, int idx) {
        int root = idx;
        while (parent[root] != -1) {
            root = parent[root];
        }
        // Only one object in this cluster, so its own map is used and nothing is copied.
        if (nodes[root] == null) {
            return keys[root].keySet();
        }
        return collectNodeKeys(nodes[root], keys);
    }

    /**
     * Walks the subtree depth-first and merges key sets into a new set; nodes with an empty name
     * are internal and add nothing of their own.
     */
    private Set<FixPointTools.FixPointKey> collectNodeKeys(PhyloNode node, Map<FixPointTools.FixPointKey, DoubleInt>[] keys) {
        Set<FixPointTools.FixPointKey> all = new HashSet<FixPointTools.FixPointKey>();
        for (Iterator<PhyloNode> it = node.getChildIterator(); it.hasNext();) {
            all.addAll(collectNodeKeys(it.next(), keys));
        }
        String name = node.getSeqName();
        // Leaf names are the object indexes set in joinClusters, so they parse back into keys.
        if (!name.equals("")) {
            int idx = Integer.parseInt(name);
            all.addAll(keys[idx].keySet());
        }
        return all;
    }

    /**
     * Returns null when there is no parent activity; callers pass that null on. Only the width of
     * the range is used, so every pair in the distance loops gets a share of 1/nPairs.
     */
    private Activity subActivity(Activity activity, double startFraction, double endFraction) {
        if (activity != null) {
            return activity.getChildActivity(endFraction - startFraction);
        } else {
            return null;
        }
    }

    /**
     * Checks that all inputs share one alphabet kind and counts the slots flattenSources will
     * fill: one per list element, one per alignment, one per sequence. It throws on an empty list,
     * on a mix of protein and nucleotide, and on any other type.
     */
    private int countSequences(List<SequenceSource> allObjects) {
        if (allObjects.size() == 0) {
            throw new IllegalArgumentException("Empty object list.");
        }

        int nSequences = 0;

        // -1 means nothing seen yet, 0 nucleotide, 1 protein; the first typed input fixes the kind
        // for the rest.
        int alphabetType = -1;
        for (Iterator<SequenceSource> it = allObjects.iterator(); it.hasNext();) {
            SequenceSource s = it.next();
            if (s instanceof SequenceList) {
                if (s instanceof NucleotideSequenceList) {
                    if (alphabetType != -1 && alphabetType != 0) {
                        throw new IllegalArgumentException("Objects contain a mix of protein and nucleotide sequences.");
                    }
                    alphabetType = 0;
                } else if (s instanceof ProteinSequenceList) {
                    if (alphabetType != -1 && alphabetType != 1) {
                        throw new IllegalArgumentException("Objects contain a mix of protein and nucleotide sequences.");
                    }
                    alphabetType = 1;
                } else {
                    throw new IllegalArgumentException("Unknown object type.");
                }
                // A list adds all its sequences, but its elements are not checked one by one; only
                // the list's own type decides the alphabet.
                nSequences += ((SequenceList)s).size();
            } else if (s instanceof Alignment) {
                Alignment a = (Alignment)s;
                for (int j = 0; j < a.getSequenceCount(); j++) {
                    if (a.getSequence(j) instanceof NucleotideSequence) {
                        if (alphabetType != -1 && alphabetType != 0) {
                            throw new IllegalArgumentException("Objects contain a mix of protein and nucleotide sequences.");
                        }
                        alphabetType = 0;
                    } else if (a.getSequence(j) instanceof ProteinSequence) {
                        if (alphabetType != -1 && alphabetType != 1) {
                            throw new IllegalArgumentException("Objects contain a mix of protein and nucleotide sequences.");
                        }
                        alphabetType = 1;
                    } else {
                        throw new IllegalArgumentException("Unknown object type.");
                    }
                }
                // Every row of an alignment is type-checked, but the alignment takes a single
                // slot.
                nSequences++;
            } else if (s instanceof Sequence) {
                if (s instanceof NucleotideSequence) {
                    if (alphabetType != -1 && alphabetType != 0) {
                        throw new IllegalArgumentException("Objects contain a mix of protein and nucleotide sequences.");
                    }
                    alphabetType = 0;
                } else if (s instanceof ProteinSequence) {
                    if (alphabetType != -1 && alphabetType != 1) {
                        throw new IllegalArgumentException("Objects contain a mix of protein and nucleotide sequences.");
                    }
                    alphabetType = 1;
                } else {
                    throw new IllegalArgumentException("Unknown object type.");
                }
                nSequences++;
            } else {
                throw new IllegalArgumentException("A MultiAligner can only align Alignments and Sequences.");
            }
        }
        return nSequences;
    }

    /**
     * Expands sequence lists into their sequences and keeps alignments and sequences as single
     * objects, in input order.
     */
    private SequenceSource[] flattenSources(List<SequenceSource> allObjects) {
        // The array size comes from countSequences, which also validates alphabets before anything
        // is copied.
        SequenceSource[] objects = new SequenceSource[countSequences(allObjects)];

        // Collect a list of all Sequences
        int i = 0;
        for (Iterator<SequenceSource> it = allObjects.iterator(); it.hasNext();) {
            SequenceSource s = it.next();
            if (s instanceof SequenceList) {
                SequenceList seqList = (SequenceList)s;
                List<? extends Sequence> sequences = seqList.asListOfSequences();
                for (Sequence sequence : sequences) {
                    objects[i++] = sequence;
                }
            } else if (s instanceof Alignment) {
                objects[i++] = s;
            } else if (s instanceof Sequence) {
                objects[i++] = s;
            } else {
                throw new IllegalArgumentException("A MultiAligner can only align SequenceLists, Alignments and Sequences.");
            }
        }
        return objects;
    }

    /**
     * Alphabet of the first object only; for an alignment it is read from row 0. countSequences
     * has already checked that the kinds agree.
     */
    private Alphabet alphabetOf(Object[] objects) {
        return (objects[0] instanceof Sequence ? ((Sequence)objects[0]).getAlphabet() : ((Alignment)objects[0]).getSequence(0).getAlphabet());
    }

    /**
     * Chooses a seed word length from the average input length (alignments count their column
     * length) and the alphabet. Protein uses 3, or 4 above an average of 4000. Nucleotides use 6,
     * 7 above 2048 and 8 above 8192, so an average of 3000 gives 7.
     */
    private SeedChainer createWordMatcher(Object[] objects) {
        Alphabet alph = alphabetOf(objects);

        int avgSeqLength = 0;
        int nSequences = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof Sequence) {
                avgSeqLength += ((Sequence)objects[i]).getLength();
                nSequences++;
            } else if (objects[i] instanceof SequenceList) {
                MovableSequenceIterator it = ((SequenceList)objects[i]).getSequenceIterator();
                while (it.hasNext()) {
                    avgSeqLength += it.next().getLength();
                    nSequences++;
                }
            } else {
                avgSeqLength += ((Alignment)objects[i]).getLength();
                nSequences++;
            }
        }
        // Integer division; lengths are summed in an int.
        avgSeqLength /= nSequences;


        SeedChainer wordMatcher;
        if (alph.getType().equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) {
            // Use a word size of 4 rather than 3 for long proteins.
            int k2 = avgSeqLength > 4000 ? 4 : 3;
            wordMatcher = new SeedChainer(alph, k2);
        } else {
            if (avgSeqLength > 8192) {
                wordMatcher = new SeedChainer(alph, 8);
            } else if (avgSeqLength > 2048) {
                wordMatcher = new SeedChainer(alph, 7);
            } else {
                wordMatcher = new SeedChainer(alph, 6);
            }
        }
        return wordMatcher;
    }

    /**
     * alignPair calls this with only the left object, so the word length there depends on that
     * side alone.
     */
    private SeedChainer wordMatcherFor(Object[] objects) {
        return createWordMatcher(objects);
    }

    /**
     * Fast distances. When fixpoints are off and both objects are sequences, a seed chain bounds
     * the pairwise alignment and the identity distance is read from its two rows. Every other pair
     * falls back to a full pairDistance. The matrix is filled symmetrically, and null is returned
     * on stop.
     */
    private Matrix sequenceDistances(Object[] objects, boolean fixpoints, Activity activity) {
        final SeedChainer wordMatcher = createWordMatcher(objects);

        int nSources = objects.length;
        Matrix distances = new SimpleMatrix(nSources, nSources);
        int nPairs = nSources * (nSources - 1) / 2;
        int done = 0;
        for (int i = 0; i < nSources; i++) {
            Sequence s1 = null;
            List[] pos1 = null;
            // With fixpoints on, no index is built, so every pair takes the pairDistance path and
            // its fixpoint handling.
            if (objects[i] instanceof Sequence && !fixpoints) {
                s1 = (Sequence)objects[i];
                pos1 = wordMatcher.indexSequence(s1);
            }
            for (int j = 0; j < i; j++) {
                Activity activity2 = subActivity(activity, done / (double)nPairs, (done + 1) / (double)nPairs);
                double dist;
                // The other side's index is rebuilt for every i; only s1's index is reused along
                // the row.
                if (s1 != null && objects[j] instanceof Sequence) {
                    Sequence s2 = (Sequence)objects[j];
                    List chain = wordMatcher.chainWithFixpoints(wordMatcher.pairHits(pos1, wordMatcher.indexSequence(s2)), null, s1.getLength(), s2.getLength());
                    // The chain from pairHits is set as bounds on the aligner's model before
                    // computing, which limits the table to the seeded area.
                    TableAligner pairwise = createPairwiseAligner(new MatrixScoring(distanceMatrix));
                    pairwise.setActivity(activity2);
                    pairwise.addInput(s1);
                    pairwise.removeInput(s2);
                    ((AbstractAligner)((AbstractSplitAligner)pairwise).getModel()).setBounds(chain);
                    Alignment pair = (Alignment)pairwise.computeAlignment();
                    if (shouldStop()) {
                        return null;
                    }
                    // nRows of 1: the first row is s1 and the second is s2.
                    dist = alignmentDistance(pair, 1);
                } else {
                    // Alignments, and any pair when fixpoints are on, go through a full pairwise
                    // alignment.
                    dist = pairDistance(objects[i], objects[j], fixpoints, activity2);
                }
                if (shouldStop()) {
                    return null;
                }
                distances.setEntry(i, j, dist);
                distances.setEntry(j, i, dist);
                done++;
            }
        }

        return distances;
    }

    /**
     * Full distances: every pair of objects is aligned with alignPair and scored with
     * alignmentDistance, with each pair given an equal share of the progress.
     */
    private Matrix alignmentDistances(Object[] objects, boolean fixpoints, Activity activity) {
        int nSources = objects.length;
        Matrix distances = new SimpleMatrix(nSources, nSources);
        int nPairs = nSources * (nSources - 1) / 2;
        int done = 0;
        for (int i = 0; i < nSources; i++) {
            for (int j = 0; j < i; j++) {
                double dist = pairDistance(objects[i], objects[j], fixpoints, subActivity(activity, done / (double)nPairs, (done + 1) / (double)nPairs));
                if (shouldStop()) {
                    return null;
                }
                distances.setEntry(i, j, dist);
                distances.setEntry(j, i, dist);
                done++;
            }
        }

        return distances;
    }

    /**
     * Returns 0 on stop; callers check shouldStop right after and discard the value.
     */
    private double pairDistance(Object left, Object right, boolean fixpoints, Activity activity) {
        // Rows of left are counted before alignment; alignmentDistance treats the first nRows rows
        // of the result as left's side.
        int nRows = sequenceCountOf(left);
        Alignment a = alignPair(left, right, fixpoints, activity);
        if (shouldStop()) {
            return 0;
        }
        return alignmentDistance(a, nRows);
    }

    /**
     * Returns the minimum distance between one of the first nRows sequences
     * of the alignment and one of the remaining sequences.
     */
    private double alignmentDistance(Alignment a, int nRows) {
        // Compares each of the first nRows rows with each later row, column by column. Gap-gap
        // columns are skipped. Gap-residue columns add 2 to total and nothing to ident. Residues
        // that could be identical add 2 to both, and other residue pairs add 1 to ident and 2 to
        // total. Example: a match, a mismatch, a one-sided gap and a double gap give 3/6, so
        // distance 0.5. A pair with no counted column gets distance 1.
        int nCols = a.getSequenceCount() - nRows;
        if (shouldStop()) {
            return Double.NaN;
        }
        Alphabet alphabet = a.getSequence(0).getAlphabet();
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < nRows; i++) {
            for (int j = nRows; j < nRows + nCols; j++) {
                int total = 0;
                int ident = 0;
                ByteIterator it1 = a.getResidueIterator(j);
                ByteIterator it0 = a.getResidueIterator(i);
                while (it0.hasNext()) {
                    byte c1 = it0.next();
                    byte c2 = it1.next();
                    // Negative residue codes are gaps
                    if (c1 < 0 && c2 < 0) {
                        continue;
                    }
                    // Both iterators are advanced together, and only it0 is checked, so the rows
                    // are taken to have the same column count.
                    if (c1 < 0 || c2 < 0) {
                        total += 2;
                        continue;
                    }
                    if (alphabet.couldBeIdentical(c1, c2)) {
                        ident += 2;
                    } else {
                        ident += 1;
                    }
                    total += 2;
                }
                // The smallest distance over all cross pairs is returned; Double.POSITIVE_INFINITY
                // remains only if one side has no rows.
                double distance = 1;
                if (total > 0) {
                    distance = (double)(1 - ident / (double)total);
                }
                if (distance < min) {
                    min = distance;
                }
            }
        }
        return min;
    }

    /**
     * Row count used as nRows: 1 for a sequence, the row count for an alignment.
     */
    private int sequenceCountOf(Object object) {
        if (object instanceof Sequence) {
            return 1;
        } else if (object instanceof Alignment) {
            return ((Alignment)object).getSequenceCount();
        } else {
            throw new IllegalArgumentException("Object should either be a sequence or an alignment.");
        }
    }

    /**
     * Aligns two objects into one alignment. Two sequences use matrix scoring. Otherwise any
     * sequence is wrapped as a temporary one-row alignment, the side with more rows is put on the
     * left, and profile scoring is used. Optional fixpoint pairs, and with fastMultiAlignment a
     * seed chain, are set as bounds before the table is computed. The temporary wrappers are
     * disposed after computing.
     */
    private Alignment alignPair(Object left, Object right, boolean fixpoints, Activity activity) {
        Alignment alignment = null;
        TemporaryObjectManager manager = new TemporaryObjectManager();
        AlignmentGrid scoring;
        if (left instanceof Sequence && right instanceof Sequence) {
            scoring = new MatrixScoring(distanceMatrix);
        } else {
            // Wrappers are registered with the manager so disposeAll can remove them once the
            // result exists.
            if (left instanceof Sequence) {
                left = FactoryManager.getInstance().getAlignmentFactory().createAlignment((Sequence)left);
                manager.registerClcObject((Alignment)left);
            }
            if (right instanceof Sequence) {
                right = FactoryManager.getInstance().getAlignmentFactory().createAlignment((Sequence)right);
                manager.registerClcObject((Alignment)right);
            }
            // The side with more rows goes left; ties keep the given order.
            if (((Alignment)left).getSequenceCount() < ((Alignment)right).getSequenceCount()) {
                Object tmp = left;
                left = right;
                right = tmp;
            }
            scoring = createScoring();
        }

        // The model behind the split aligner is fetched to receive bounds; the casts assume the
        // TableAligner from createPairwiseAligner.
        TableAligner pairwiseAlignment = createPairwiseAligner(scoring);
        pairwiseAlignment.setActivity(activity);
        pairwiseAlignment.addInput(left);
        pairwiseAlignment.removeInput(right);
        Aligner2 pairwiseAligner = ((AbstractSplitAligner)pairwiseAlignment).getModel();

        // Fixpoint pairs come from the inputs' fixpoint selections, read per sequence or per
        // alignment row.
        List fixPoints = null;
        if (fixpoints) {
            if (left instanceof Sequence) {
                fixPoints = FixPointTools.getFixpointPairs((Sequence)left, (Sequence)right);
            } else {
                fixPoints = FixPointTools.getAlignmentFixpointPairs((Alignment)left, (Alignment)right);
            }
        }

        // Seed-chain bounding. A chain is accepted only if it adds at least 3 + (len1 + len2) /
        // 200 seeds beyond the fixpoints it was given; two 1000-long inputs need 13. Alignments
        // get a second try with indexAlignment(..., false).
        if (fastMultiAlignment) {
            SeedChainer wordMatcher = wordMatcherFor(new Object[] { left });
            int len1 = 0;
            int len2 = 0;
            List chain, chain2;
            List[] pos1, pos2;
            if (left instanceof Sequence) {
                len1 = ((Sequence)left).getLength();
                len2 = ((Sequence)right).getLength();
                pos1 = wordMatcher.indexSequence((Sequence)left);
                pos2 = wordMatcher.indexSequence((Sequence)right);
            } else {
                len1 = ((Alignment)left).getLength();
                len2 = ((Alignment)right).getLength();
                pos1 = wordMatcher.indexAlignment((Alignment)left);
                pos2 = wordMatcher.indexAlignment((Alignment)right);
            }
            // Existing fixpoints go into the chainer, so an accepted chain replaces them and still
            // includes them.
            chain = wordMatcher.chainWithFixpoints(wordMatcher.pairHits(pos1, pos2), fixPoints, len1, len2);
            int length = 0;
            if (chain != null) {
                length += chain.size();
            }
            if (fixPoints != null) {
                length -= fixPoints.size();
            }
            if (length >= 3 + (len1 + len2) / 200) {
                fixPoints = chain;
            } else {
                if (left instanceof Alignment) {
                    // Check the consensuses as well:
                    pos1 = wordMatcher.indexAlignment((Alignment)left, false);
                    // Only the index differs in this retry; the lengths and threshold stay the
                    // same.
                    pos2 = wordMatcher.indexAlignment((Alignment)right, false);
                    chain2 = wordMatcher.chainWithFixpoints(wordMatcher.pairHits(pos1, pos2), fixPoints, len1, len2);
                    length = 0;
                    if (chain2 != null) {
                        length += chain2.size();
                    }
                    if (fixPoints != null) {
                        length -= fixPoints.size();
                    }
                    if (length >= 3 + (len1 + len2) / 200) {
                        fixPoints = chain2;
                    }
                }
            }
        }
        // Without fixpoints or an accepted chain, the table is computed without bounds.
        if (fixPoints != null) {
            ((AbstractAligner)pairwiseAligner).setBounds(fixPoints);
        }
        alignment = (Alignment)pairwiseAlignment.computeAlignment();
        // Temporary wrappers are disposed only after computeAlignment, which still reads them.
        manager.disposeAll(Alignment.class);
        return alignment;
    }

    /**
     * Profile scoring for pairs involving alignments, built from the same score table and word
     * size.
     */
    private AlignmentGrid createScoring() {
        return new ProfileScoring(distanceMatrix, wordSize);
    }

    /**
     * Builds a fresh pairwise aligner for each call, with no state shared between pairs.
     * maxIterations becomes the memory limit and maxRefinements the parallelism, and each is set
     * only when it is not -1.
     */
    private TableAligner createPairwiseAligner(AlignmentGrid scoring) {
        PairwiseAlgorithm pairwiseAlgo = new PairwiseAlgorithm(scoring, gapOpen, gapExtend, wordSize, endGapFree);
        TableAligner pairwiseAlignment = new TableAligner(pairwiseAlgo);
        if (maxIterations != -1) {
            pairwiseAlignment.setMemoryLimit(maxIterations);
        }
        if (maxRefinements != -1) {
            pairwiseAlignment.setParallelism(maxRefinements);
        }
        return pairwiseAlignment;
    }

    // The alignment changes argument indicates which sequences may be changed 
    // by the realignment process. 
    public void realignRegion(final Alignment alignment, final int start, final int end, boolean[] alignmentChanges, boolean fixedpoints, final HistoryEntry historyEntry) throws InterruptedException {
        // An empty column range leaves the alignment unchanged.
        if (start == end) {
            return;
        }

        // Collect the objects to realign
        final List<SequenceSource> objs = new ArrayList<SequenceSource>();
        // Row names are set to their row index below; the write-back parses the names of the
        // realigned rows to find their target rows.
        final int nSequences = alignment.getSequenceCount();

        // null means every row may move; an array passed in is changed in place for rows that are
        // all gaps.
        if (alignmentChanges == null) {
            alignmentChanges = new boolean[alignment.getSequenceCount()];
            Arrays.fill(alignmentChanges, true);
        }

        // Columns start to end in alignment coordinates, converted per row into that row's own
        // sequence positions.
        Region selectedRegion = new Region(start, end);
        // normSequences holds the gap-free subsequences of the sequences that may
        // not change. They are used to build an alignment of those sequences.
        final Sequence[] normSequences = new Sequence[nSequences];
        for (int i = 0; i < alignmentChanges.length; i++) {
            AlignmentSequenceIndexer indexer = new AlignmentSequenceIndexer(alignment, i);
            Region subReg = RegionTools.convertFromAlignmentCoordinates(selectedRegion, indexer);
            // A row that is all gaps here is marked as free and not added, so it stays out of both
            // the free objects and the fixed group.
            if (subReg.getFirstPos().getMin() == subReg.getLastPos().getMax()) {
                // All positions were gaps in this sequence
                alignmentChanges[i] = true;
                continue;
            }
            Sequence s = alignment.getSequence(i).getSubsequence(subReg);
            // The index name is what ties each realigned row back to its place in the alignment.
            s.setName("" + i);
            if (s.getLength() > 0) {
                if (alignmentChanges[i]) {
                    // This sequence may be realigned freely.
                    objs.add(s);
                } else {
                    // This sequence keeps its place relative to the other fixed sequences
                    normSequences[i] = s;
                }
            }
        }
        // Counts the rows held fixed.
        int nPurgable = 0;
        for (int i = 0; i < alignmentChanges.length; i++) {
            if (!alignmentChanges[i]) {
                nPurgable++;
            }
        }
        // One fixed row has no partner to stay aligned with, so it joins the input as an ordinary
        // sequence.
        if (nPurgable == 1) {
            // A single fixed sequence is added as a plain sequence.
            for (int i = 0; i < alignmentChanges.length; i++) {
                if (alignmentChanges[i]) {
                    continue;
                }
                AlignmentSequenceIndexer indexer = new AlignmentSequenceIndexer(alignment, i);
                Region subReg = RegionTools.convertFromAlignmentCoordinates(selectedRegion, indexer);
                Sequence s = alignment.getSequence(i).getSubsequence(subReg);
                s.setName("" + i);
                if (s.getLength() > 0) {
                    objs.add(s);
                }
                break;
            }
        } else if (nPurgable > 1) {
            // Two or more fixed rows are rebuilt into one alignment that keeps their original
            // column layout. presence[row][col] is true where that row has a residue in the
            // column.
            boolean[][] presence = new boolean[nPurgable][end - start];
            Sequence[] alignmentSequences = new Sequence[nPurgable];
            int row = 0;
            for (int i = 0; i < alignmentChanges.length; i++) {
                if (!alignmentChanges[i]) {
                    // Iterator positions are negative at gaps, so only non-negative positions mark
                    // a residue.
                    MovableIntegerIterator it = alignment.getSequencePositionIterator(i);
                    it.moveTo(start);
                    for (int col = start; col < end; col++) {
                        int pos = it.next();
                        presence[row][col - start] = (pos >= 0);
                    }
                    alignmentSequences[row] = normSequences[i];
                    row++;
                }
            }

            // All rows start at offset zero, so column 0 of the rebuilt alignment is column start
            // of the original.
            int[] offsets = new int[alignmentSequences.length];
            Alignment aln = FactoryManager.getInstance().getAlignmentFactory().createAlignment(alignmentSequences, offsets, presence);

            // lastEmptyCol is the first column of the current run of all-gap columns. Each
            // non-empty column closes that run as one interval. Example: columns E N E E N give
            // runs from 0 to 1 and from 2 to 4.
            int lastEmptyCol = 0;
            int len = aln.getLength();
            // Remove the columns in which every sequence has a gap.
            List computedBounds = new ArrayList();
            for (int i = 0; i < len; i++) {
                boolean empty = true;
                int[] positions = aln.getSequencePositions(i);
                for (int j = 0; j < positions.length; j++) {
                    if (positions[j] >= 0) {
                        empty = false;
                        break;
                    }
                }
                if (!empty) {
                    if (lastEmptyCol < i) {
                        computedBounds.add(new SimpleInterval(SimplePosition.valueOf(lastEmptyCol), SimplePosition.valueOf(i)));
                    }
                    lastEmptyCol = i + 1;
                }
            }
            // A run of all-gap columns at the end is closed here.
            if (lastEmptyCol < len) {
                computedBounds.add(new SimpleInterval(SimplePosition.valueOf(lastEmptyCol), SimplePosition.valueOf(len)));
            }
            // Removal runs outside the undo history because this alignment exists only as input to
            // align.
            if (computedBounds.size() > 0) {
                aln.startNoUndoBlock();
                AlignmentTools.removeColumns(aln, new Region(computedBounds));
                aln.endNoUndoBlock();
            }
            objs.add(aln);
        }
        // Nothing to realign when every row in the range was empty.
        if (objs.size() == 0) {
            return;
        }

        // The free sequences and the fixed-row alignment are aligned together; objs has at least
        // one entry here.
        final Alignment newAlignment = align(objs, fixedpoints);
        // Declared to throw InterruptedException, which passes out of this method, and is called
        // before the write-back is scheduled.
        checkStop();
        try {
            // The changes are made inside one undo and event block on the original alignment, run
            // through the executor.
            executor.execute(new Callable<Object>() {
                @Override
                public Object call() {
                    alignment.startUndoAndEventBlock("realign");
                    int length = newAlignment.getLength();
                    int offset = 0;
                    // Width w = end - start. A shorter result sets offset to the shortfall, so
                    // toChange always covers at least w columns. Example: w = 10 and length 8 give
                    // offset 2 and 10 flags, the last two staying false.
                    if (length < end - start) {
                        offset = end - start - length;
                    }
                    // The array is shared by all rows; only the first length entries are rewritten
                    // each time, so the trailing offset entries stay false.
                    boolean[] toChange = new boolean[length + offset];
                    if (end - start < toChange.length) {
                        // The new alignment is longer than the original, so
                        // we must insert columns.
                        alignment.insertGapColumns(end, toChange.length - (end - start));
                    }

                    // Insert the realigned sequences
                    for (int i = 0; i < newAlignment.getSequenceCount(); i++) {
                        Sequence s = newAlignment.getSequence(i);
                        // Turns the row name set when the subsequence was cut back into the
                        // original row index.
                        int idx = Integer.parseInt(s.getName());
                        // A flag is true where the realigned row has a residue in that column and
                        // false at a gap.
                        for (int j = 0; j < toChange.length - offset; j++) {
                            if (newAlignment.getSequencePosition(i, j) < 0) {
                                toChange[j] = false;
                            } else {
                                toChange[j] = true;
                            }
                        }
                        // Each row is rewritten across the range starting at start, using the
                        // flags for all toChange.length columns.
                        alignment.changeAlignment(idx, start, toChange);
                    }
                    if (offset > 0) {
                        // The new alignment is shorter than the original, so
                        // the leftover columns are removed.
                        alignment.removeColumns(start + length, start + length + offset);
                    }
                    // The selection is widened to the grown range, for example 12 columns when w =
                    // 10 and the result has 12.
                    if (end - start < toChange.length) {
                        alignment.getSelection().setRegion(new Region(start, start + toChange.length));
                    }
                    // The selection is trimmed to the columns left after the surplus was removed,
                    // for example start to end - 2.
                    if (offset > 0) {
                        alignment.getSelection().setRegion(new Region(start, end - offset));
                    }
                    alignment.addHistory(historyEntry);
                    alignment.endUndoAndEventBlock();
                    return null;
                }
            });
        } catch (AlgoException ex) {
            // An AlgoException from the executor is only logged, so the caller gets no error and
            // the realignment may not have been applied.
            logger.warn("Unexpected exception", ex);
        }
    }

}

/*
 * Builds a multiple alignment progressively from sequences, sequence lists and alignments, and
 * re-aligns a column window of an existing alignment. align handles zero, one and two inputs
 * directly. For more, it flattens the inputs into one object array and builds a guide tree in one
 * of two ways. The fast way greedily joins pairs ranked by word-match fix-point counts. The other
 * way feeds a pairwise-alignment distance matrix to UPGMA. A MultiAlignerTreeCalculator then
 * aligns along that tree. Every pairwise step goes through getAligner and getAlignment, which read
 * the scoring fields and the fast/memory/thread settings, so those setters must be called before
 * align. realign cuts the window, aligns it through align, and writes the result back on the
 * object-modification executor.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.algorithms.tree.UPGMA;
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
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.algorithms.alignment.multi.MultiAlignerInterface;
import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.Terminator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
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
import com.zalvevio.base.algo.alignment.NullPropagator;
import com.zalvevio.base.algo.alignment.NullTerminator;
import com.zalvevio.base.algo.alignment.pairwise.AbstractAligner;
import com.zalvevio.base.algo.alignment.pairwise.GlobalAligner;
import com.zalvevio.base.algo.alignment.pairwise.fast.LowLevelAligner;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;
import com.zalvevio.base.algo.alignment.pairwise.matcher.NewAveragePairwiseAlignmentMatcher;
import com.zalvevio.base.algo.alignment.pairwise.matcher.SequenceMatcher;
import com.zalvevio.base.algo.alignment.pairwise.nice.CheapEndAffineGapAligner;
import com.zalvevio.base.algo.alignment.wordmatch.WordMatcher;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;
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
 * Progress is reported through the inherited progressMeasurer, which align splits into distance,
 * tree and progressive shares via getChildMeasurer.
 */
public class MultiAligner extends AbstractProgressMeasurable implements MultiAlignerInterface {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "MultiAligner");
  /**
   * Shared by SequenceMatcher, NewAveragePairwiseAlignmentMatcher and every
   * CheapEndAffineGapAligner built in getAligner.
   */
  private final int[][] scoreMatrix;
  private final int gapFirstScore;
  private final int gapExtensionScore;
  /**
   * Passed both to the alignment matcher and to the low-level aligner.
   */
  private final int maxEndGap;
  private final boolean endGapsAreExtensions;
  /**
   * Used only by realign, which runs the changes to the target alignment on this executor.
   */
  private final CallableExecutor objectModificationExecutor;
  /**
   * fastTree takes precedence over fastDistances in align; fastMultiAlignment only changes how
   * getAlignment seeds fix points.
   */
  private boolean fastTree = false;
  private boolean fastDistances = false;
  private boolean fastMultiAlignment = false;
  /**
   * The value -1 means getAligner leaves the aligner's own default; threads is also handed
   * unchanged to MultiAlignerTreeCalculator.
   */
  private int memoryMb = -1;
  private int threads = -1;
  
  /**
   * Together these set the acceptance threshold in getAlignment: with joined lengths 1000 + 600,
   * at least 3 + 1600 / 200 = 11 new fix points are needed.
   */
  private static final int MIN_FIXPOINTS = 3;
  private static final int MAX_LENGTH_FIXPOINT_RATIO = 200;


  /**
   * Values are stored without checks; nothing is computed until align or realign runs.
   */
  public MultiAligner(int[][] scoreMatrix, int gapFirstScore, int gapExtensionScore, 
                      int maxEndGap, boolean endGapsAreExtensions, 
                      CallableExecutor objectModificationExecutor) {
    this.scoreMatrix = scoreMatrix;
    this.gapFirstScore = gapFirstScore;
    this.gapExtensionScore = gapExtensionScore;
    this.maxEndGap = maxEndGap;
    this.endGapsAreExtensions = endGapsAreExtensions;
    this.objectModificationExecutor = objectModificationExecutor;
  }
  
  public void setThreads(int threads) {
    this.threads = threads;
  }

  public void setMemoryMb(int memoryMb) {
    this.memoryMb = memoryMb;
  }

  public void setFastTree(boolean fastTree) {
    this.fastTree = fastTree;
  }

  public void setFastDistances(boolean fastDistances) {
    this.fastDistances = fastDistances;
  }

  public void setFastMultiAlignment(boolean fastMultiAlignment) {
    this.fastMultiAlignment = fastMultiAlignment;
  }

  /**
   * Wraps an activity so stop, suspend and current-activity calls reach it while every progress
   * update is dropped. align gives the joiner this wrapper so that only the tree calculator moves
   * the progress bar.
   */
  public static class NoProgressActivity extends AbstractActivity {
    private final Activity act;

    public NoProgressActivity(Activity act) {
      this.act = act;
    }

    public double getProgress() {
      return act.getProgress();
    }

    public void setProgress(double progress) {}

    public void setProgress(int currentIteration, int maxIteration) {}

    public void setProgress(long currentIteration, long maxIteration) {}

    /**
     * The child wraps the original activity rather than this wrapper, so nested children at any
     * depth still forward stop requests to the same activity.
     */
    protected Activity createChildActivity() {
      return new NoProgressActivity(act);
    }

    public void stopProcess() {
      act.stopProcess();
    }

    public boolean isSuspended() {
      return act.isSuspended();
    }

    public void setSuspended(boolean isSuspended) {
      act.setSuspended(isSuspended);
    }

    public boolean shouldStop() {
      return act.shouldStop();
    }

    public void checkStop() throws InterruptedException {
      act.checkStop();
    }

    public void setCurrentActivity(String activity) {
      act.setCurrentActivity(activity);
    }

    public String getCurrentActivity() {
      return act.getCurrentActivity();
    }
  }

  /**
   * Returns null for an empty list or when a stop is requested partway. One object yields a copy
   * (alignment) or a one-row alignment (sequence). Two objects go straight to a single pairwise
   * alignment with the full progress range and no type check or flattening.
   */
  public Alignment align(List<SequenceSource> objectList, boolean respectFixPoints) {
    setProgress(0.0);
    if (objectList.size() == 0) {
      setProgress(1.0);
      return null;
    } else if (objectList.size() == 1) {
      SequenceSource o = objectList.get(0);
      if (o instanceof Alignment) {
        Alignment clone=(Alignment)o.createObject();
        setProgress(1.0);
        return clone;
      } else if (o instanceof Sequence) {
        Alignment trivialAlignment=FactoryManager.getInstance().getAlignmentFactory().createAlignment((Sequence)o);
        setProgress(1.0);
        return trivialAlignment;
      } else {
        throw new IllegalArgumentException("Unknown object type.");
      }
    } else if (objectList.size() == 2) {
      Alignment alignment = getAlignment(objectList.get(0), objectList.get(1), respectFixPoints,
                               progressMeasurer);
      return alignment;
    }
    // Sequence lists are expanded here, so objectCount can exceed objectList.size();
    // getObjectArray also throws on mixed nucleotide and protein input.
    Object[] objects = getObjectArray(objectList);
    int objectCount = objects.length;
    // Relative time estimates that split the progress range. For 4 objects: dist = 6, tree = 64 *
    // 0.00025 = 0.016, progressive = 2 * 3 * 1.015 = 6.09, total 12.106. That gives progressDist ≈
    // 0.496 and progressTree ≈ 0.497. The product n(n-1) is always even, so the integer division
    // loses nothing.
    double timeDist = objectCount * (objectCount - 1) / 2;
    double timeTree = objectCount * objectCount * objectCount * 0.00025;
    double timeProgressive = 2 * (objectCount - 1) * (1 + (objectCount - 1) * 0.005);
    // The fast tree needs no distance matrix and no UPGMA, so its word-matching work is scaled
    // down and the tree share is dropped.
    if (fastTree) {
      timeDist /= 200;
      timeTree = 0;
    } else if (fastDistances) {
      timeDist /= 50;
    }
    if (fastMultiAlignment) {
      timeProgressive /= 10;
    }
    double timeTotal = timeDist + timeTree + timeProgressive;
    double progressDist = timeDist / timeTotal;
    double progressTree = progressDist + timeTree / timeTotal;
    PhyloTree tree = null;
    // getFastTree returns null when stopped, so shouldStop is checked before the tree is used.
    if (fastTree) {
      tree = getFastTree(objects, getChildMeasurer(progressMeasurer, 0, progressTree));
      if (shouldStop()) {
        return null;
      }
      // Both branches open a no-undo block that is closed only after the propagators and
      // calculator are set up.
      tree.startNoUndoBlock();
    } else {
      Matrix matrix = null;
      if (fastDistances) {
        matrix = getDistanceMatrixFast(objects, respectFixPoints,
                                       getChildMeasurer(progressMeasurer, 0, progressDist));
      } else {
        matrix = getDistanceMatrix(objects, respectFixPoints, 
                                   getChildMeasurer(progressMeasurer, 0, progressDist));
      }
      if (shouldStop()) {
        return null;
      }
      //Create a set of dummy sequences. The UPGMA functions need sequences although we only
      //have an array of objects, so dummy sequences are used as placeholders.
      Sequence[] dummySequences = new Sequence[objects.length];
      for (int i = 0; i < objects.length; i++) {
        dummySequences[i] = FactoryManager.getInstance().getSequenceFactory().createSequence("" + i, "", AlphabetTools.DNATYPE);
      }
      tree = UPGMA.getTree(dummySequences, matrix);
      for (int i = 0; i < objects.length; i++) {
        dummySequences[i].increaseUsage();
        dummySequences[i].decreaseUsage();
      }
      tree.startNoUndoBlock();
      // Branch lengths from UPGMA are reset to zero for all nodes.
      for (int i = 0; i < tree.getNodeCount(); i++) {
        tree.getNode(i).setBranchLength(0);
      }
      // The fast-tree branch reaches progressTree through its child measurer; this branch sets it
      // explicitly because UPGMA reports no progress.
      setProgress(progressTree);
    }
    if (shouldStop()) {
      return null;
    }
    int numNodes = tree.getNodeCount();
    MultiAlignerInitiator initiator = new MultiAlignerInitiator();
    MultiAlignerJoiner joiner = new MultiAlignerJoiner(this, respectFixPoints);
    Activity act = this.getActivity();
    joiner.setActivity(new NoProgressActivity(act));
    Terminator terminator = new NullTerminator();
    // One propagator per tree node, indexed by node number, all inert.
    Propagator[] propagators = new Propagator[numNodes];
    for (int i = 0; i < numNodes; i++) {
      propagators[i] = new NullPropagator();
    }
    MultiAlignerTreeCalculator tasc = new MultiAlignerTreeCalculator(initiator, propagators, 
                                                                     joiner, terminator, 
                                                                     threads);
    // The tree calculator receives the remaining share, 1.0 - progressTree, of the progress range.
    tasc.setActivity(getChildMeasurer(progressMeasurer, progressTree, 1.0));
    tree.endNoUndoBlock();
    tasc.setTree(tree);
    Alignment alignment = (Alignment)tasc.align(objects);
    if (shouldStop()) {
      return null;
    }
    tree.increaseUsage();
    tree.decreaseUsage();
    return alignment;
  }

  /**
   * Scores how strongly an object matches a sequence whose word lists are given: the number of fix
   * points the word matcher derives with no prior fix points. For an alignment, it takes the
   * highest score over its member sequences.
   */
  private int compareObjectToList(List<DoubleInt>[] wordLists1, int length, 
                                  Object object, WordMatcher wordMatcher) {
    if (object instanceof Sequence) {
      Sequence sequence2 = (Sequence)object;
      List<DoubleInt>[] wordLists2 = wordMatcher.getWordLists(sequence2);
      Set<TripleInt> matches = wordMatcher.getMatches(wordLists1, wordLists2);
      List<FixPoint> fp = wordMatcher.getFixPoints(matches, null, length, 
                                                   sequence2.getLength());
      return fp.size();
    } else {
      int max = 0;
      Alignment al = (Alignment)object;
      for (int i = 0; i < al.getSequenceCount(); i++) {
        int c = compareObjectToList(wordLists1, length, al.getSequence(i), wordMatcher);
        if (c > max) {
          max = c;
        }
      }
      return max;
    }
  }
  
  /**
   * Builds a guide tree without any pairwise alignment. Each pair j < i gets a fix-point count
   * from compareObjectToList, stored negated with the indices in the sorted set. Pairs are then
   * joined in the set's order with a parent-pointer grouping, first only where fix-point sets
   * nest, then unconditionally. Returns null on stop.
   */
  private PhyloTree getFastTree(final Object[] objects, Activity progressMeasurer) {
    final WordMatcher wordMatcher = getWordMatcher(objects);
    // Synchronized because worker threads add to it concurrently.
    final SortedSet<TripleInt> matchSet = Collections.synchronizedSortedSet(new TreeSet<TripleInt>());
    int job = 0;
    int jobCount = (objects.length - 1) * objects.length / 2;
    int nThreads = Platform.getMaxProcessorCount();
    // The queue holds at most twice the thread count. Once it is full, the rejection handler
    // blocks the submitting loop in put until a worker frees a slot, which throttles how many
    // word-list tasks are pending. If put is interrupted, the task is logged and dropped.
    final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(nThreads * 2);
    ExecutorService service = new ThreadPoolExecutor(nThreads, nThreads, 
                                                     0, TimeUnit.MILLISECONDS,
                                                     queue, new RejectedExecutionHandler() {
      public void rejectedExecution(java.lang.Runnable r, java.util.concurrent.ThreadPoolExecutor executor) {
        try {
          queue.put(r);
        } catch (InterruptedException e) {
          LOGGER.error("", e);
        }    
      }        
      }); 
    // Starting at 1 with j < i visits each unordered pair once. Sequence rows are scored in
    // parallel; alignment rows are scored serially in this thread.
    for (int i = 1; i < objects.length; i++) {
      if (objects[i] instanceof Sequence) {
        final Sequence sequence1 = (Sequence)objects[i];

        final List<DoubleInt>[] wordLists1 = wordMatcher.getWordLists(sequence1);
        
        for (int j = 0; j < i; j++) {
          final int finalI = i;
          final int finalJ = j;
          service.execute(new Runnable() {
            public void run() {
              matchSet.add(new TripleInt(-compareObjectToList(wordLists1, sequence1.getLength(), objects[finalJ], wordMatcher), 
                                         finalJ, finalI));
            }
          });
          // Progress counts submitted tasks, not finished ones.
          job++;
        if (progressMeasurer != null) {
          if (progressMeasurer.shouldStop()) {
            return null;
          }
          progressMeasurer.setProgress((double)job / jobCount);
        }
        }
      } else {
        int localJob = 0;
        Alignment alignment = (Alignment)objects[i];
        // For an alignment, the score against each earlier object is the maximum over the
        // alignment's member sequences.
        int[] scores = new int[i];
        for (int k = 0; k < alignment.getSequenceCount(); k++) {
          Sequence sequence1 = alignment.getSequence(k);
          List<DoubleInt>[] wordLists1 = wordMatcher.getWordLists(sequence1);
          for (int j = 0; j < i; j++) {
            int c = compareObjectToList(wordLists1, sequence1.getLength(), objects[j], wordMatcher);
            if (c > scores[j]) {
              scores[j] = c;
            }
            localJob++;
            if (progressMeasurer != null) {
              if (progressMeasurer.shouldStop()) {
                return null;
              }
              // Interpolates within row i. For example, with job = 3, jobCount = 10 and 2 of 4
              // member sequences done, progress is (3 + 0.5) / 10 = 0.35.
              progressMeasurer.setProgress(((double)job + (double)localJob / alignment.getSequenceCount()) / jobCount);
            }
          }  
        }
        for (int j = 0; j < i; j++) {
          matchSet.add(new TripleInt(-scores[j], j, i));
        }
        job += i;
      }
    }
    // shutdown followed by awaitTermination makes every queued task finish before matchSet is
    // read.
    service.shutdown();
    try {
      service.awaitTermination(1000, TimeUnit.DAYS);
    } catch (InterruptedException e) {
      LOGGER.error("", e);
    }
    // One entry is expected per pair, for example 10 for 5 objects; any other count is reported as
    // an OutOfMemoryError.
    if (matchSet.size() != objects.length * (objects.length - 1) / 2) {
      throw new OutOfMemoryError("Algment algorithm out of memory");
    }
    // Per object, the fix-point ids it carries, used to keep objects with incompatible fix points
    // apart during the first joining pass.
    Map<FixPointTools.FixPointId, DoubleInt>[] fixMaps = new Map[objects.length];
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] instanceof Sequence) {
        fixMaps[i] = FixPointTools.getFixPointList((Sequence)objects[i]);
      } else {
        fixMaps[i] = FixPointTools.getFixPointList((Alignment)objects[i]);
      }
    }
    // nodes[k] holds the subtree of the group whose representative is k; nodeHolder[k] is k's
    // parent index, or -1 for a representative. n objects are finished after n - 1 successful
    // joins.
    PhyloNode[] nodes = new PhyloNode[objects.length];
    int[] nodeHolder = new int[objects.length];
    Arrays.fill(nodeHolder, -1);
    PhyloTree tree = PhyloTreeFactoryFacade.getInstance().createEmptyPhyloTree();
    tree.startNoUndoBlock();
    int p = 0;
    // First pass: a pair is skipped, and kept in the set, when neither group's fix-point id set
    // contains the other. Joined pairs and pairs already in one group are removed, so the second
    // pass sees only the skipped ones.
    for (Iterator<TripleInt> i = matchSet.iterator(); i.hasNext();) {
      TripleInt ti = i.next();
      
      //Don't join if fix points won't allow it
      Set<FixPointTools.FixPointId> fpSet1 = getFixPoints(nodes, nodeHolder, fixMaps, ti.n2);
      Set<FixPointTools.FixPointId> fpSet2 = getFixPoints(nodes, nodeHolder, fixMaps, ti.n3);
      if (!fpSet1.containsAll(fpSet2) && !fpSet2.containsAll(fpSet1)) { 
        continue;
      }
      if (join(ti, tree, nodes, nodeHolder)) {
        p++;
        if (p == nodeHolder.length - 1) {
          break;
        }
      } 
      i.remove();
    }
    
    //If not all nodes could be joined, the fix points are not compatible, so join the rest anyway
    if (p < nodeHolder.length - 1) {
      for (Iterator<TripleInt> i = matchSet.iterator(); i.hasNext();) {
        TripleInt ti = i.next();
        if (join(ti, tree, nodes, nodeHolder)) {
          p++;
          if (p == nodeHolder.length - 1) {
            break;
          }
        } 
      }
    }
    // After n - 1 joins, every index leads by parent pointers to one representative, whose node is
    // the root.
    int root = 0;
    while (nodeHolder[root] != -1) {
      root = nodeHolder[root];
    }
    tree.setRoot(nodes[root]);
    tree.endNoUndoBlock();
    return tree;
  }

  /**
   * Merges the groups of ti.n2 and ti.n3 under a new internal node and returns false if both are
   * already in one group. Leaves are created on first use and named by their object index, which
   * getFixPoints parses back. The merged group's representative becomes node1's; node2 now points
   * to it.
   */
  private boolean join(TripleInt ti, PhyloTree tree, PhyloNode[] nodes, 
                       int[] nodeHolder) {
    int node1 = ti.n2;
    while (nodeHolder[node1] != -1) {
      node1 = nodeHolder[node1];
    }
    int node2 = ti.n3;
    while (nodeHolder[node2] != -1) {
      node2 = nodeHolder[node2];
    }
    if (node1 == node2) {
      return false;
    }
    if (nodes[node1] == null) {
      nodes[node1] = new PhyloNode(tree);
      nodes[node1].setSeqName("" + node1);
    }
    if (nodes[node2] == null) {
      nodes[node2] = new PhyloNode(tree);
      nodes[node2].setSeqName("" + node2);
    }
    PhyloNode newNode = new PhyloNode(tree);
    newNode.addChild(nodes[node1]);
    newNode.addChild(nodes[node2]);
    nodes[node1] = newNode;
    nodeHolder[node2] = node1;
    return true;
  }
  
  /**
   * If the group's representative has never been joined, its node is still null and its own
   * fix-point ids are returned directly. Otherwise the ids are collected from the whole subtree.
   */
  private Set<FixPointTools.FixPointId> getFixPoints(PhyloNode[] nodes, int[] nodeHolder,
                                       Map<FixPointTools.FixPointId, DoubleInt>[] fixMaps, int set) {
    int nodeNum = set;
    while (nodeHolder[nodeNum] != -1) {
      nodeNum = nodeHolder[nodeNum];
    }
    if (nodes[nodeNum] == null) {
      return fixMaps[nodeNum].keySet();
    }
    return getFixPoints(nodes[nodeNum], fixMaps);
  }
  
  /**
   * Recursive union over the subtree. A node with a non-empty name is read as an object index into
   * fixMaps; unnamed nodes contribute only through their children.
   */
  private Set<FixPointTools.FixPointId> getFixPoints(PhyloNode node, 
                                       Map<FixPointTools.FixPointId, DoubleInt>[] fixMaps) {
    Set<FixPointTools.FixPointId> fixPoints = new HashSet<FixPointTools.FixPointId>();
    for (Iterator<PhyloNode> i = node.getChildIterator(); i.hasNext();) {
      PhyloNode child = i.next();
      fixPoints.addAll(getFixPoints(child, fixMaps));
    }
    String name = node.getSeqName();
    if (!name.equals("")) {
      fixPoints.addAll(fixMaps[Integer.parseInt(name)].keySet());
    }
    return fixPoints;
  }
  
  /**
   * Only the width end - start is used, as the child's share of the parent. A null parent gives
   * null, so the callers can run without progress tracking.
   */
  private Activity getChildMeasurer(Activity progressMeasurer, double start, double end) {
    if (progressMeasurer != null) {
      return progressMeasurer.getChildActivity(end - start);
    } else {
      return null;
    }
  }

  /**
   * Counts objects as getObjectArray will lay them out: a sequence list counts its size, while an
   * alignment or sequence counts one. All residues must be of one type. For example, a 3-sequence
   * nucleotide list, a 4-row nucleotide alignment and one nucleotide sequence give 5.
   */
  private int checkObjects(List<SequenceSource> objectList) {
    if (objectList.size() == 0) {
      throw new IllegalArgumentException("Empty object list.");
    }
    int objectCount = 0;
    // Once set by the first object, the type must match on every later list, alignment row and
    // sequence, or an exception is thrown.
    int type = -1; //-1: Unknown, 0: Nucleotide, 1: Protein
    for (Iterator<SequenceSource> i = objectList.iterator(); i.hasNext();) {
      SequenceSource object = i.next();
      if (object instanceof SequenceList) {
        if (object instanceof NucleotideSequenceList) {
          if (type != -1 && type != 0) {
            throw new IllegalArgumentException("Objects contain a mix of protein and nucleotide sequences.");
          } else {
            type = 0;
          }
        } else if (object instanceof ProteinSequenceList) {
          if (type != -1 && type != 1) {
            throw new IllegalArgumentException("Objects contain a mix of protein and nucleotide sequences.");
          } else {
            type = 1;
          }
        } else {
          throw new IllegalArgumentException("Unknown object type.");
        }
        objectCount += ((SequenceList)object).size();
      } else if (object instanceof Alignment) {
        Alignment alignment = (Alignment)object;
        for (int j = 0; j < alignment.getSequenceCount(); j++) {
          if (alignment.getSequence(j) instanceof NucleotideSequence) {
            if (type != -1 && type != 0) {
              throw new IllegalArgumentException("Objects contain a mix of protein and nucleotide sequences.");
            } else {
              type = 0;
            }
          } else if (alignment.getSequence(j) instanceof ProteinSequence) {
            if (type != -1 && type != 1) {
              throw new IllegalArgumentException("Objects contain a mix of protein and nucleotide sequences.");
            } else {
              type = 1;
            }
          } else {
            throw new IllegalArgumentException("Unknown object type.");
          }
        }
        objectCount++;
      } else if (object instanceof Sequence) {
        if (object instanceof NucleotideSequence) {
          if (type != -1 && type != 0) {
            throw new IllegalArgumentException("Objects contain a mix of protein and nucleotide sequences.");
          } else {
            type = 0;
          }
        } else if (object instanceof ProteinSequence) {
          if (type != -1 && type != 1) {
            throw new IllegalArgumentException("Objects contain a mix of protein and nucleotide sequences.");
          } else {
            type = 1;
          }
        } else {
          throw new IllegalArgumentException("Unknown object type.");
        }
        objectCount++;
      } else {
        throw new IllegalArgumentException("A MultiAligner can only align Alignments and Sequences.");
      }
    }
    return objectCount;
  }

  /**
   * Fills exactly the number of slots checkObjects counted, in list order, with list members
   * expanded in place.
   */
  private SequenceSource[] getObjectArray(List<SequenceSource> objectList) {
    int objectCount = checkObjects(objectList);
    SequenceSource[] objects = new SequenceSource[objectCount];
    int p = 0;
    for (Iterator<SequenceSource> i = objectList.iterator(); i.hasNext();) {
      SequenceSource object = i.next();
      if (object instanceof SequenceList) {
        for (Iterator<Sequence> j = ((SequenceList)object).asListOfSequences().iterator();
             j.hasNext();) {
          ((Object[])objects)[p++] = j.next();
        }
      } else if (object instanceof Alignment) {
        objects[p++] = object;
      } else if (object instanceof Sequence) {
        objects[p++] = object;
      } else {
        throw new IllegalArgumentException("A MultiAligner can only align SequenceLists, Alignments and Sequences.");
      }
    }
    return objects;
  }

  /**
   * Takes the alphabet from the first object only; checkObjects has already required a single
   * residue type across all objects.
   */
  private Alphabet getAlphabet(Object[] objects) {
    if (objects[0] instanceof Sequence) {
      return ((Sequence)objects[0]).getAlphabet();
    } else {
      return ((Alignment)objects[0]).getSequence(0).getAlphabet();
    }
  }
  
  /**
   * The word size comes from the integer average length, where an alignment counts its column
   * length. Protein uses 4 above 4000, else 3. Other alphabets use 8 above 8192, 7 above 2048,
   * else 6. For example, nucleotide lengths 1000, 3000 and 5000 average 3000 and give word size 7.
   */
  private WordMatcher getWordMatcher(Object[] objects) {
    Alphabet alphabet = getAlphabet(objects);
    //Choose the word size from the average object length.
    int len = 0;
    int num = 0;
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] instanceof Sequence) {
        len += ((Sequence)objects[i]).getLength();
        num++;
      } else if (objects[i] instanceof SequenceList) {
        for (MovableSequenceIterator j = ((SequenceList)objects[i]).getSequenceIterator(); j.hasNext();) {
          Sequence seq = j.next();
          len += seq.getLength();
          num++;
        }
      } else {
        len += ((Alignment)objects[i]).getLength();
        num++;
      }
    }
    len /= num;
    if (alphabet.getType().equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) {
      if (len > 4000) {
        return new WordMatcher(alphabet, 4);
      } else {
        return new WordMatcher(alphabet, 3);
      }
    } else {
      if (len > 8192) {
        return new WordMatcher(alphabet, 8);      
      } else if (len > 2048) {
        return new WordMatcher(alphabet, 7);
      } else {
        return new WordMatcher(alphabet, 6);
      }
    }
  }
  
  /**
   * getAlignment passes only object1, so the word size there depends on that object's length
   * alone.
   */
  private WordMatcher getShortWordMatcher(Object[] objects) {
    return getWordMatcher(objects);
  }

  /**
   * For sequence–sequence pairs without fix-point respect, the word-match fix points seed a
   * pairwise alignment, and its distance is read with one row per side. All other pairs go through
   * the full getDistance. The matrix is filled symmetrically, one pair per progress slice.
   */
  private Matrix getDistanceMatrixFast(Object[] objects, boolean respectFixPoints, 
                                       Activity progressMeasurer) {
    WordMatcher wordMatcher = getWordMatcher(objects);
    int job = 0;
    int objectCount = objects.length;
    Matrix dist = new SimpleMatrix(objectCount, objectCount);
    int jobCount = objectCount * (objectCount - 1) / 2;
    for (int i = 0; i < objectCount; i++) {
      Sequence sequence1 = null;
      List<DoubleInt>[] wordLists1 = null;
      if (objects[i] instanceof Sequence) {
        // When fix points are respected, sequence1 stays null, so every pair takes the
        // getAlignment route, which gathers the annotated fix points.
        if (!respectFixPoints) {
          sequence1 = (Sequence)objects[i];
          wordLists1 = wordMatcher.getWordLists(sequence1);
        }
      }
      for (int j = 0; j < i; j++) {
        Activity jobMeasurer = 
          getChildMeasurer(progressMeasurer, (double)job / jobCount, 
                           (job + 1.) / jobCount);
        double d = 0;
        if (sequence1 != null && objects[j] instanceof Sequence) {
          Sequence sequence2 = (Sequence)objects[j];
          List<DoubleInt>[] wordLists2 = wordMatcher.getWordLists(sequence2);
          Set<TripleInt> matches = wordMatcher.getMatches(wordLists1, wordLists2);
          List<FixPoint> fixPoints = wordMatcher.getFixPoints(matches, null, sequence1.getLength(), 
                                                                sequence2.getLength());
          Matcher matcher = new SequenceMatcher(scoreMatrix);
          GlobalAligner aligner = getAligner(matcher);
          aligner.setActivity(jobMeasurer);
          aligner.setSequenceOne(sequence1);
          aligner.setSequenceTwo(sequence2);
          // The cast depends on getAligner having built the CheapEndAffineGapAligner as the
          // low-level aligner.
          LowLevelAligner lowLevelAligner = ((AbstractAligner)aligner).getLowLevelAligner();
          ((com.zalvevio.base.algo.alignment.pairwise.nice.AbstractAligner)lowLevelAligner).setFixPoints(fixPoints);
          Alignment alignment = (Alignment)aligner.getAlignment();
          if (shouldStop()) {
            return null;
          }
          
          // Object i was set as sequence one, so the first row is its side of the split.
          d = getDistance(alignment, 1);
        } else {
          d = getDistance(objects[i], objects[j], respectFixPoints, 
                          jobMeasurer);
        }
        if (shouldStop()) {
          return null;
        }
        dist.setEntry(i, j, d); 
        dist.setEntry(j, i, d);
        job++;
      }
    }
    return dist;
  }

  /**
   * Runs a full pairwise alignment for each of the n(n-1)/2 pairs, for example 6 for 4 objects,
   * each with an equal progress slice, and fills both symmetric entries.
   */
  private Matrix getDistanceMatrix(Object[] objects, boolean respectFixPoints,
                                   Activity progressMeasurer) {
    int objectCount = objects.length;
    Matrix dist = new SimpleMatrix(objectCount, objectCount);
    int jobCount = objectCount * (objectCount - 1) / 2;
    int job = 0;
    for (int i = 0; i < objectCount; i++) {
      for (int j = 0; j < i; j++) {
        double d = getDistance(objects[i], objects[j], respectFixPoints,
                               getChildMeasurer(progressMeasurer, 
                                                (double)job / jobCount, 
                                                (job + 1.) / jobCount));
        if (shouldStop()) {
          return null;
        }
        dist.setEntry(i, j, d);
        dist.setEntry(j, i, d);
        job++;
      }
    }
    return dist;
  }
  
  /**
   * The sequence count of object1 is taken before aligning and used to split the result's rows
   * into two sides.
   */
  private double getDistance(Object object1, Object object2, boolean respectFixPoints,
                             Activity progressMeasurer) {
    int sequenceCount1 = getSequenceCount(object1);
    Alignment a = getAlignment(object1, object2, respectFixPoints, progressMeasurer);
    if (shouldStop()) {
      return 0.;
    }
    return getDistance(a, sequenceCount1);
  }
  
  /**
   * Distance is the minimum, over row pairs from opposite sides, of 1 - match / total. Shared gaps
   * are skipped. Two residues add 2 to total, plus 2 to match if they could be identical or 1 if
   * not. A one-sided gap adds 2 to total only. For example, 6 identical columns, 2 mismatches and
   * 2 one-sided gaps give total 20, match 14 and d = 0.3. A row pair with no counted column scores
   * 1.
   */
  private double getDistance(Alignment a, int sequenceCount1) {
    int sequenceCount2 = a.getSequenceCount() - sequenceCount1;
    if (shouldStop()) {
      return Double.NaN;
    }
   Alphabet alphabet = a.getSequence(0).getAlphabet();
   double dist = Double.POSITIVE_INFINITY;
   for (int i = 0; i < sequenceCount1; i++) {
     for (int j = sequenceCount1; j < sequenceCount1 + sequenceCount2; 
          j++) {
        int total = 0;
        int match = 0;
        MovableByteIterator residueIteratorTwo = 
           a.getResidueIterator(j);
        for (MovableByteIterator residueIteratorOne = 
              a.getResidueIterator(i); residueIteratorOne.hasNext();) {
           byte res1 = residueIteratorOne.next();
           byte res2 = residueIteratorTwo.next();
           // Negative residue codes are treated as gaps here.
           if (res1 < 0 && res2 < 0) {
               continue;
           } else if (res1 >= 0 && res2 >=0) {
              if (alphabet.couldBeIdentical(res1, res2)) {
                 match += 2;
              } else {
                 match++;
              }
              total += 2;
           } else {
              total += 2;
           }
        }
        double d = 1.;
        if (total > 0) {
          d = 1.0 - (double)match / total;
        }
        if (d < dist) {
           dist = d;
        }
     }
  }
  return dist;
  }

  private int getSequenceCount(Object object) {
    if (object instanceof Sequence) {
      return 1;
    } else if (object instanceof Alignment) {
      return ((Alignment)object).getSequenceCount();
    } else {
      throw new IllegalArgumentException("Object should either be a sequence or an alignment.");
    }
  }
  
  /**
   * Sequence pairs use SequenceMatcher directly. Otherwise each sequence is wrapped as a one-row
   * alignment held by the temporary object manager, the object with more rows is placed first, and
   * the averaging alignment matcher is used. Fix points come from annotations when requested and,
   * in fast mode, from word matches. The wrappers are disposed after aligning.
   */
  private Alignment getAlignment(Object object1, Object object2, boolean respectFixPoints,
                                 Activity progressMeasurer) {
    Matcher matcher = null;    
    TemporaryObjectManager tom = new TemporaryObjectManager();
    if (object1 instanceof Sequence && object2 instanceof Sequence) {
      matcher = new SequenceMatcher(scoreMatrix);
    } else {
      if (object1 instanceof Sequence) {
        object1 = FactoryManager.getInstance().getAlignmentFactory().createAlignment((Sequence)object1);
        tom.registerClcObject((Alignment)object1);
      }
      if (object2 instanceof Sequence) {
        object2 = FactoryManager.getInstance().getAlignmentFactory().createAlignment((Sequence)object2);
        tom.registerClcObject((Alignment)object2);
      }
      // After the swap, the result's rows follow the swapped order, with object1 holding the
      // larger row count.
      if (((Alignment)object1).getSequenceCount() < ((Alignment)object2).getSequenceCount()) {
        Object tmp = object1;
        object1 = object2;
        object2 = tmp;
      }
      matcher = getAlignmentMatcher();
    }
    GlobalAligner aligner = getAligner(matcher);
    aligner.setActivity(progressMeasurer);
    aligner.setSequenceOne(object1);
    aligner.setSequenceTwo(object2);
    LowLevelAligner lowLevelAligner = ((AbstractAligner)aligner).getLowLevelAligner();
    /*Initiate fix point holder.*/
    List<FixPoint> fixPoints = null;
    if (respectFixPoints) {
      if (object1 instanceof Sequence) {
        fixPoints = FixPointTools.getFixPoints((Sequence)object1,
                                               (Sequence)object2);
      } else {
        fixPoints = FixPointTools.getFixPoints((Alignment)object1,
                                               (Alignment)object2);
      }
    }
    //Find fix points using a WordMatcher.
    if (fastMultiAlignment) {
      WordMatcher wordMatcher = getShortWordMatcher(new Object[] {object1});
      int len1 = 0, len2 = 0;
      List<DoubleInt>[] wordLists1 = null, wordLists2 = null;
      if (object1 instanceof Sequence) {
        len1 = ((Sequence)object1).getLength();
        len2 = ((Sequence)object2).getLength();
        wordLists1 = wordMatcher.getWordLists((Sequence)object1);
        wordLists2 = wordMatcher.getWordLists((Sequence)object2);
      } else {
        len1 = ((Alignment)object1).getLength();
        len2 = ((Alignment)object2).getLength();
        wordLists1 = wordMatcher.getWordLists((Alignment)object1);
        wordLists2 = wordMatcher.getWordLists((Alignment)object2);
      }
      Set<TripleInt> matches = wordMatcher.getMatches(wordLists1, wordLists2);
      List<FixPoint> newFixPoints = wordMatcher.getFixPoints(matches, fixPoints, len1, len2);
      // Counts only the fix points found beyond those already supplied by annotations.
      int num = 0;
      if (newFixPoints != null) {
        num += newFixPoints.size();
      }
      if (fixPoints != null) {
        num -= fixPoints.size();
      }
      
      //Accept the fixpoints if at least MIN_FIXPOINTS plus one per MAX_LENGTH_FIXPOINT_RATIO
      //columns of the joined length were found.
      if (num >= MIN_FIXPOINTS + (len1 + len2) / MAX_LENGTH_FIXPOINT_RATIO) {
        fixPoints = newFixPoints;
      } else {
        //If the word matcher did not result in enough fix points, try again
        //with the other word list mode.
        if (object1 instanceof Alignment) {
          wordLists1 = wordMatcher.getWordLists((Alignment)object1, false);
          wordLists2 = wordMatcher.getWordLists((Alignment)object2, false);
          matches = wordMatcher.getMatches(wordLists1, wordLists2);
          newFixPoints = wordMatcher.getFixPoints(matches, fixPoints, len1, len2);
          num = 0;
          if (newFixPoints != null) {
            num += newFixPoints.size();
          }
          if (fixPoints != null) {
            num -= fixPoints.size();
          }

          //Accept the fixpoints if at least MIN_FIXPOINTS plus one per MAX_LENGTH_FIXPOINT_RATIO
          //columns of the joined length were found.
          if (num >= MIN_FIXPOINTS + (len1 + len2) / MAX_LENGTH_FIXPOINT_RATIO) {
            fixPoints = newFixPoints;
          }        
        }
      }
    }
    if (fixPoints != null) {
      ((com.zalvevio.base.algo.alignment.pairwise.nice.AbstractAligner)lowLevelAligner).setFixPoints(fixPoints);
    }
    Alignment result = (Alignment)aligner.getAlignment();
    tom.disposeAll(Alignment.class);
    return result;
  }

  private Matcher getAlignmentMatcher() {
    return new NewAveragePairwiseAlignmentMatcher(scoreMatrix, maxEndGap);
  }

  /**
   * A new aligner is built on every call. Memory and thread limits are applied only when set away
   * from -1.
   */
  private GlobalAligner getAligner(Matcher matcher) {
    LowLevelAligner lowLevelAligner = new CheapEndAffineGapAligner(matcher,
                                  gapFirstScore, gapExtensionScore,
                                  maxEndGap, endGapsAreExtensions);
    GlobalAligner globalAligner = new GlobalAligner(lowLevelAligner);
    if (memoryMb != -1) {
      globalAligner.setMemoryMb(memoryMb);
    }
    if (threads != -1) {
      globalAligner.setThreads(threads);
    }
    return globalAligner;
  }

  /**
   * Re-aligns the columns start to end, exclusive. Rows marked true are aligned freely. Unmarked
   * rows keep their relative alignment: one such row is simply added as a sequence, while two or
   * more are packed into one alignment with all-gap columns removed. The result is written back in
   * a single undo block.
   */
  public void realign(Alignment alignment, int start, int end, boolean[] alignSequence,
                      boolean respectFixPoints, HistoryEntry entry) throws InterruptedException {
    if (start == end) {
      return;
    }
    List<SequenceSource> objectList = new ArrayList<SequenceSource>();
    int sequenceCount = alignment.getSequenceCount();
    // A null selection means every row is re-aligned.
    if (alignSequence == null) {
      alignSequence = new boolean[alignment.getSequenceCount()];
      Arrays.fill(alignSequence, true);
    }
    Region alignmentRegion = new Region(start, end);
    Sequence[] seqs = new Sequence[sequenceCount];
    for (int i = 0; i < alignSequence.length; i++){
      BasicIndexer indexProvider=new AlignmentSequenceIndexer(alignment, i);
      Region region=RegionTools.convertFromAlignmentCoordinates(alignmentRegion, indexProvider);
      // A row with no residue in the window is marked as aligned but contributes no object, so it
      // takes part in neither group and keeps its gap columns.
      if (region.getFirstPos().getMin() == region.getLastPos().getMax()) {
        alignSequence[i] = true;
      } else {
        Sequence seq=alignment.getSequence(i).getSubsequence(region);
        // The row index is stored as the name so the write-back can map result rows to alignment
        // rows.
        seq.setName("" + i);
        if (seq.getLength()>0){
          if (alignSequence[i]) {
            ((List)objectList).add(seq);
          } else {
            seqs[i]=seq;
          }
        }
      }
    }
    int noAlignCount = 0;
    for (int i = 0; i < alignSequence.length; i++) {
      if (!alignSequence[i]){
        noAlignCount++;
      }
    }
    // A single fixed row has no partner to keep aligned with, so its subsequence joins the other
    // sequences.
    if (noAlignCount == 1) {
      for (int i = 0; i < alignSequence.length; i++) {
        if (!alignSequence[i]) {
          BasicIndexer indexProvider = new AlignmentSequenceIndexer(alignment, i);
          Region region = RegionTools.convertFromAlignmentCoordinates(alignmentRegion, indexProvider);
          Sequence seq=alignment.getSequence(i).getSubsequence(region);
          seq.setName("" + i);
          if (seq.getLength()>0){
            ((List)objectList).add(seq);
          }
          break;
        }
      }
    } else if (noAlignCount > 1) {
      // For each fixed row, true marks the window columns where that row currently has a residue,
      // so the new alignment reproduces their present column pattern.
      boolean[][] residues = new boolean[noAlignCount][end - start];
      Sequence[] alignSeq = new Sequence[noAlignCount];
      int p = 0;
      for (int i = 0; i < alignSequence.length; i++) {
        if (!alignSequence[i]) {
          MovableIntegerIterator iter = alignment.getSequencePositionIterator(i);
          iter.moveTo(start);
          for (int j = start; j < end; j++) {
            int pos = iter.next();
            residues[p][j - start] = pos >= 0;
          }
          alignSeq[p] = seqs[i];
          p++;
        }
      }
      int[] startPos = new int[noAlignCount];
      Alignment al = FactoryManager.getInstance().getAlignmentFactory()
                                   .createAlignment(alignSeq, startPos, residues);
      // Collects runs of columns that are gaps in every fixed row as intervals. Column pattern R G
      // G R G gives [1,3) and [4,5), which are then removed.
      List<Interval> list = new ArrayList<Interval>();
      int lastPos = 0;
      int len = al.getLength();
      for (int i = 0; i < len; i++) {
        int[] index = al.getSequencePositions(i);
        boolean allGaps = true;
        for (int j = 0; j < index.length; j++) {	    
          if (index[j] >= 0) {
            allGaps=false;
            break;
          }
        }
        if (!allGaps) {	    
          if (lastPos < i) {	      
            list.add(new SimpleInterval(SimplePosition.valueOf(lastPos), SimplePosition.valueOf(i)));
          }
          lastPos = i + 1;
        }
      }
      if (lastPos < len) {
        list.add(new SimpleInterval(SimplePosition.valueOf(lastPos), SimplePosition.valueOf(len)));
      }
      if (list.size() > 0) {
        al.startNoUndoBlock();
        AlignmentTools.removeColumns(al, new Region(list));
        al.endNoUndoBlock();
      }
      ((List)objectList).add(al);
    }
    // Nothing in the window has residues, so there is nothing to align.
    if (objectList.size() == 0) {
      return;
    }
    // align returns null when stopped; checkStop then throws InterruptedException before the
    // write-back.
    final Alignment newAlignment = align(objectList, respectFixPoints);
    checkStop();
    try {
      // The write-back runs on the executor inside one undo and event block. If the new result is
      // shorter than the window, padding fills the difference and the surplus columns are removed
      // afterwards. If it is longer, gap columns are inserted at end first. For example, a
      // 10-column window with result length 7 gives padding 3, columns start+7 to start+10
      // removed, and a selection of start to end-3. A result length of 12 inserts 2 gap columns.
      objectModificationExecutor.execute(new Callable<Object>() {
          public Object call() {
            alignment.startUndoAndEventBlock("realign");
            int newLength = newAlignment.getLength();
            int padding = 0;
            if (newLength < end - start) {
              padding = end - start - newLength;
            }
            boolean[] newIndices = new boolean[newLength + padding];
            if (end - start < newIndices.length) {
              alignment.insertGapColumns(end, newIndices.length - (end - start)); 
            }
            for (int i = 0; i < newAlignment.getSequenceCount(); i++) {
              Sequence sequence = newAlignment.getSequence(i);
              // Names were set to row indices when the subsequences were cut, including those
              // inside the fixed-row alignment.
              int seqNumber = Integer.parseInt(sequence.getName());
              for (int j = 0; j < newLength; j++) {
                int index = newAlignment.getSequencePosition(i, j);
                if (index < 0) {
                  newIndices[j] = false;
                } else {
                  newIndices[j] = true;
                }
              }
              // Positions beyond newLength stay false, so in the padded case those trailing
              // columns become gaps for this row before being removed.
              alignment.changeAlignment(seqNumber, start, newIndices);
            }
            if (padding > 0) {
              alignment.removeColumns(start + newLength, start + newLength + padding);
            }
            if (end - start < newIndices.length) { 
              alignment.getSelection().setRegion(new Region(start, start + newIndices.length));
            }
            if (padding > 0) {
              alignment.getSelection().setRegion(new Region(start, end - padding));
            }
            alignment.addHistory(entry);
            alignment.endUndoAndEventBlock();
            return null;
          }
        });
    } catch (AlgoException e) {
      LOGGER.warn("Unexpected exception", e);
    }
  }
}

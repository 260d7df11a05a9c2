package com.zalvevio.progene.base.algo.mlphyl;

import com.zalvevio.algorithms.tree.BishopFridayRateMatrix;
import com.zalvevio.algorithms.tree.BishopFridayRatePropagator;
import com.zalvevio.algorithms.tree.FelsensteinPropagator;
import com.zalvevio.algorithms.tree.GTRRateMatrix;
import com.zalvevio.algorithms.tree.GTRRatePropagator;
import com.zalvevio.algorithms.tree.HKYRatePropagator;
import com.zalvevio.algorithms.tree.JukesCantorRateMatrix;
import com.zalvevio.algorithms.tree.JukesCantorRatePropagator;
import com.zalvevio.algorithms.tree.KimuraRatePropagator;
import com.zalvevio.algorithms.tree.NeighbourJoin;
import com.zalvevio.algorithms.tree.OneParameterRateMatrix;
import com.zalvevio.algorithms.tree.PhyMlCalculatorImpl;
import com.zalvevio.algorithms.tree.ProteinRateHelper;
import com.zalvevio.algorithms.tree.ProteinRatePropagator;
import com.zalvevio.algorithms.tree.ReversibleRatePropagatorImpl;
import com.zalvevio.algorithms.tree.TreeLogLikelihoodCalculatorImpl;
import com.zalvevio.algorithms.tree.UPGMA;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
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
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.clc.base.algo.tree.MlPhylFacade;
import com.zalvevio.api.clc.base.algo.tree.MlPhylParameters;
import com.zalvevio.api.clc.base.algo.tree.ReversibleRatePropagator;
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
import com.zalvevio.base.algo.alignment.emodel.rate.FrequencyTerminator;
import com.zalvevio.base.algo.alignment.emodel.rate.ProbabilityJoiner;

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
 * <code>MlPhylAlgo</code>
 *
 * This algorithm work like this:
 * <pre>
 * Input:
 *   alignment1
 *   alignment2
 *   ...
 *   alignmentN
 * Computation:
 *   Iterator i -> alignmentIterator
 *     Determine # treecomputers
 *     For 1 -> treecomputers
 *         Spawn computer
 *     Wait for computers to finish
 *     Store tree and likelihood values
 * Output:
 *   tree1
 *   tree2
 *   ...
 *   treeN
 * </pre>
 */
@Exclusive()
public class MlPhylAlgo extends Algo {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "MlPhylAlgo");


  private static final String ID = "ml_phylogeny";
  private static final double VERSION = 1.3;
  public static long algoVersionUID=3182540968316122696l;
  /**
   * Upper bound for corrected distances before the start tree is built, and for the spanning
   * length of a given starting tree.
   */
  private static final double MAX_DISTANCE = 10.0;

  @SuppressWarnings("unchecked")
  public static final ChannelDescription<Alignment> INPUT = new ChannelDescription("Nucleotide alignment", "Nucleotide alignment", Alignment.class, "input-ml-phyl");
  @SuppressWarnings({"unchecked"})
  public static final ChannelDescription<PhyloTree> OUTPUT = new ChannelDescription("Phylogeny tree", "Phylogeny tree", PhyloTree.class, "output-ml-phyl");
  private final TemporaryObjectManager tom = new TemporaryObjectManager();
  private PhyloTree tree = null;
  private Alignment alignment = null;

  public MlPhylAlgo(ApplicationContext applicationContext) {
    super(applicationContext);
    addInputChannel(INPUT.createDefaultInputChannel());
    addOutputChannel(OUTPUT.createDefaultOutputChannel());
  }

  @Override
  public boolean isSuspendable() {
    return true;
  }

  /**
   * This counts how often each key was added. remove() takes away one occurrence and deletes the
   * key at zero, so contains() means at least one is left. size() is the total over all keys.
   */
  private static class Multiset<T>{
    Map<T,Integer> hashCounter = new HashMap<T,Integer>();
    public void add(T hash) {
      if( ! hashCounter.containsKey(hash) ) {
        hashCounter.put(hash,0);
      }
      hashCounter.put(hash,hashCounter.get(hash)+1);
    }

    public boolean contains(T key) {
      return hashCounter.containsKey(key);
    }

    public void remove(T key) {
      if( hashCounter.containsKey(key) ) {
        int c =hashCounter.get(key)-1;
        if( c == 0) {
          hashCounter.remove(key);
        } else {
          hashCounter.put(key,c);
        }
      }
    }

    public int size() {
      int s = 0;
      for(Integer i : hashCounter.values()) {
        s += i;
      }
      return s;
    }
  }

  /**
   * Determine if the set of sequences' contents are the same.
   * @param sequences1 a set of sequences
   * @param sequences2 a set of sequences
   * @return true iff the sets contain alignments of the same sequences
   */
  public static boolean areCompatible(final List<Sequence> sequences1, final List<Sequence> sequences2) {
    // Do this by arranging in a multiset
    Multiset<Integer> seqs1CompatibilityHashes = new Multiset<Integer>();
    // put hashes in the multiset
    for(Sequence seq1 : sequences1) {
      // Empty sequences are ignored on both sides, so they never affect compatibility.
      if( seq1.getLength() > 0 ) {
        seqs1CompatibilityHashes.add(getSequenceCompatibleHash(seq1));
      }
    }
    // iterate over the second set, remove them from the set if found
    for(Sequence seq2 : sequences2) {
      if( seq2.getLength() > 0 ) {
        int seq2CompatibilityHash = getSequenceCompatibleHash(seq2);
        // Sequences are matched by hash value alone.
        if( ! seqs1CompatibilityHashes.contains(seq2CompatibilityHash)) {
          return false;
        } else {
          // Only one occurrence is removed, so duplicates must match in number. For example, {a,
          // a, b} against {a, b} leaves one a, and the result is false.
          seqs1CompatibilityHashes.remove(seq2CompatibilityHash);
        }
      }
    }
    // the first set now contains only the extra elements
    return seqs1CompatibilityHashes.size() == 0;
  }

  /**
   * Calculate a compability hash for a sequence. This hash is created based on the
   * sequence's name, alphabet type, and sequence contents.
   */
  private static int getSequenceCompatibleHash(final Sequence seq) {
    int hash = 0;
    // Use the name to capture data compatibility, not exact identity
    hash += seq.getName().replace("'","").replace("\"","").trim().hashCode();
    hash += seq.getAlphabetType().hashCode();
    byte[] seqContents = new byte[seq.getLength()];
    seq.fillSymbols(0, seqContents);
    // The three hashes are summed with ordinary int overflow wrap-around.
    hash += Arrays.hashCode(seqContents);
    return hash;
  }


  /**
   * Determine if two ClcObjects are containing the same input alignments.
   * This implementation uses the SequenceTools class to extract the sequences, which makes the call work both
   * on groups and single alignments.
   * <br/>
   * The two objects are considered compatible IFF there is a bijective mapping between the sequences in the
   * two objects, and the mapped sequences are equal in name, data type and content.
   * @param sequenceContainer1 any object compatible with {@link SequenceTools}s.
   * @param sequenceContainer2 any object compatible with {@link SequenceTools}s
   * @return true iff the two objects are contain the alignment data
   */
  public static boolean checkCompatibility(ClcObject sequenceContainer1, ClcObject sequenceContainer2) {
    List<Sequence> sequences1 = SequenceTools.getSequences(SequenceType.ALL, sequenceContainer1);
    List<Sequence> sequences2 = SequenceTools.getSequences(SequenceType.ALL, sequenceContainer2);
    return areCompatible(sequences1,sequences2);
  }

  @Override
  public void checkParametersAndInput(Target<String> problems){
    super.checkParametersAndInput(problems);

    if(getInputObjectsCount() <1){
      problems.put("Select at least one input alignment.");
      return;
    }
    // check the input
    Iterator iterator = getInputObjectsIteratorProvider().iterator();
    for (; iterator.hasNext();) {
      ClcObject o = (ClcObject) iterator.next();
      if(!(o instanceof Alignment)) {
        problems.put("Input object "+o.getName()+" was of an unexpected type");
        return;
      }
    }
    // Do simple check of starting tree compatibility
    MlPhylParameters p = getInterpreter(getParameters());
    ClcObject startingTree = p.startTree.getClcObject(getApplicationContext());
    // Only check if a starting tree has been given
    if( startingTree != null ) {
      if( ! (startingTree instanceof PhyloTree) ) {
        problems.put("Starting tree must be a PhyloTree");
        return;
      }
      PhyloTree tree  = (PhyloTree)startingTree;
      // Verify the set of input alignments are the same.
      Alignment initialInput = null;
      // Every input is compared with the first one, so all of them must hold the same sequences as
      // each other and as the tree.
      for(  Iterator iter = getInputObjectsIteratorProvider().iterator(); iter.hasNext(); ) {
        ClcObject input = (ClcObject)iter.next();
        Alignment alignment = (Alignment)input;
        if( initialInput == null ) {
          initialInput = alignment;
        } else {
          if( ! checkCompatibility(initialInput,alignment) ) {
            problems.put("Inputs alignments have incompatible sequences. Run on a single alignment or alignments of the same sequences to use a specific starting tree." );
            return;
          }
        }
      }
      if( ! checkCompatibility(initialInput, tree) ) {
        problems.put("Can only select starting tree containing the same sequences as the input alignments.");
        return;
      }
      // At least one node needs a branch length above 0.0; a tree with only zero lengths is
      // rejected.
      boolean seenNonNullBranchLength = false;
      for (int i = 0; i < tree.getNodeCount(); i++) {
        PhyloNode node = tree.getNode(i);
        if( node.getBranchLength() > 0.0) {
          seenNonNullBranchLength = true;
          break;
        }
      }
      if( ! seenNonNullBranchLength) {
        problems.put("Starting tree must have some non-zero branch lengths");
        return;
      }
    }
  }


  /**
   * Computes a maximum likelihood tree for one alignment.
   * If no start tree is given, one is built by neighbour joining or UPGMA on corrected distances.
   * Propagators and a likelihood calculator are then set up from the parameters, the tree is
   * optimized, and the resulting times are written back as branch lengths.
   * The latch, if defined, is counted down when the computer is done. Bootstrap copies do not
   * write their propagators and calculator to the public fields.
   */
  private class TreeComputer implements Runnable {

    private final Activity treeComputerActivity;
    private final Alignment alignment;
    private PhyloTree tree;
    private final Sequence[] sequences;
    private final MlPhylParameters p;
    private final MlPhylParameters.StartTreeEnum treeAlgorithm;
    private ReversibleRatePropagatorImpl[] propagatorsPublic;
    private TreeLogLikelihoodCalculatorImpl calcPublic;
    private double[] equiFreq;
    private final CountDownLatch latch;
    private final boolean isBootstrapCopy;
    private final List<Exception> exceptions = new ArrayList<Exception>();

    public TreeComputer(final Alignment alignment, final Sequence[] sequences, final PhyloTree startTree,
      final Activity activity, final CountDownLatch latch, final boolean isBootstrapCopy) {

      this.alignment = alignment;
      this.tree = startTree;
      if (activity == null)
        throw new IllegalArgumentException("Activity given was null");
      this.treeComputerActivity = activity;
      this.latch = latch;
      this.isBootstrapCopy = isBootstrapCopy;
      this.sequences = sequences;
      this.p = getParams();
      this.treeAlgorithm = (MlPhylParameters.StartTreeEnum) p.startTreeAlgo.get();
    }

    public void run() {
      try{
        if (tree == null) {
          Matrix distance = JukesCantorMethods.correctedDistanceMatrix(alignment);
          // Corrected distances grow without bound for very divergent pairs, so every entry is
          // capped at MAX_DISTANCE before the tree is built.
          setMatrixMax(distance, MAX_DISTANCE);
          if (treeAlgorithm == MlPhylParameters.StartTreeEnum.NEIGHBOR_JOINING) {
            tree = NeighbourJoin.getTree(sequences, distance, isBootstrapCopy);
          } else {
            tree = UPGMA.getTree(sequences, distance, isBootstrapCopy);
          }
        }

        // Get propagators
        ReversibleRatePropagatorImpl[] propagators = new ReversibleRatePropagatorImpl[tree.getNodeCount()];
        if (!isBootstrapCopy) {
          this.propagatorsPublic = propagators;
        }
        double ratio = (Double)p.ratio.get();

        equiFreq = getEquiFreq(alignment, sequences, propagators, p, ratio);

        // Link propagators to nodes
        Map<ReversibleRatePropagator, PhyloNode> propagatorsMap = new HashMap<ReversibleRatePropagator, PhyloNode>();
        for (int i = 0; i < tree.getNodeCount(); i++) {
          // Propagator i always belongs to node i, and the map is what lets the final loop write
          // the times back to the right nodes.
          propagators[i].setTime(tree.getNode(i).getBranchLength(), true);
          propagatorsMap.put(propagators[i], tree.getNode(i));
        }

        // Define joiner
        Joiner joiner = new ProbabilityJoiner();

        // Reorder the sequences to match the main tree
        if (!isBootstrapCopy) {
          // The shared sequences array is rewritten in place to follow the leaf order of the tree.
          // This array is later handed to every bootstrap computer, which skips this step and so
          // never changes it.
          Sequence[] sequencesForMainTree = PhyloTools.collectSequencesForBootstrapping(tree);
          assert sequencesForMainTree.length == sequences.length : "sequences length does not coincide";
          for (int i = 0; i < sequencesForMainTree.length; i++) {
            sequences[i] = sequencesForMainTree[i];
          }
        }

        // Define the calculator
        TreeLogLikelihoodCalculatorImpl calc = new TreeLogLikelihoodCalculatorImpl(propagators, joiner, new FrequencyTerminator(equiFreq));
        if (!isBootstrapCopy)
          this.calcPublic = calc;
        calc.setAlignment(alignment);
        calc.setSequences(sequences);
        calc.setTree(tree);
        calc.setSqrtFactors();
        boolean includeRateVariation = (Boolean) p.includeRateVariation.get();
        calc.setUseDifferentRates(includeRateVariation);
        if (includeRateVariation) {
          calc.setRateCategories(((MlPhylParameters.CategoriesEnum) p.categories.get()).cnt);
          calc.setGammaDistributionParameter((Double) p.gammaParam.get());
          calc.setOptimizeGammaParameter((Boolean) p.estimateGamma.get());
        }
        // Substitution rate parameters are estimated only when the parameter is on and the first
        // sequence is a nucleotide sequence.
        calc.setEstimateSubstitutionRateParameters(((Boolean) p.estimateParameters.get()) && (sequences[0] instanceof NucleotideSequence));
        // Determine if we do normal search
        if ((Boolean) p.estimateTopology.get()) {
          // Create a topology estimator
          PhyMlCalculatorImpl phyCalc = new PhyMlCalculatorImpl(calc);
          try {
            phyCalc.setActivity(treeComputerActivity);
            phyCalc.runAlgorithm();
          } catch (CloneNotSupportedException e1) {
            LOGGER.error("",e1);
            // Every early return counts the latch down first; otherwise the wait in calculate
            // would never end.
            this.countDownIfDefined();
            treeComputerActivity.stopProcess();
            exceptions.add(e1);
            return;
          } catch (InterruptedException e2) {
            this.countDownIfDefined();
            treeComputerActivity.stopProcess();
            return;
          }
        } else {
          // Do a normal tree search
          calc.setActivity(treeComputerActivity);
          try {
            calc.doExpMax(10, 1);
          } catch (InterruptedException e) {
            countDownIfDefined();
            treeComputerActivity.stopProcess();
            return;
          }
        }

        // Set final branch lengths from the propagator times
        for (int i = 0; i < propagators.length; i++) {
          double time = propagators[i].getTime();
          // read out propagator time for node propagator
          PhyloNode n = propagatorsMap.get(propagators[i]);
          // Do not allow negative branch lengths
          n.setBranchLength(Math.max(time,0.0));
        }
        treeComputerActivity.setProgress(1);
        countDownIfDefined();
        this.tree = calc.tree;
        // The result tree is registered as temporary, so it is disposed at the end of calculate.
        tom.registerClcObject(calc.tree);
      } catch(RuntimeException e) {
        LOGGER.error("",e);
        countDownIfDefined();
        treeComputerActivity.stopProcess();
        exceptions.add(e);
        return;
      }
    }

    /**
     * Decrement the latch permits if defined
     */
    private void countDownIfDefined() {
      if (latch != null)
        latch.countDown();
    }
  }

  public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
    getActivity().setCurrentActivity("Maximum likelihood phylogeny");
    setProgress(0);
    MlPhylParameters p = getParams();

    // Iterate over input, process and register /output
    List<PhyloTree> out = new ArrayList<PhyloTree>();
    Iterator<? extends ClcObject> it = getInputObjectsIterator();
    int inputCount = getInputObjectsCount();

    try {
      while (it.hasNext()) {
        // Each input gets an equal share of progress. Inside it, each of the bootstrapReps + 1
        // computers gets 0.95 / (bootstrapReps + 1); with 99 replicates that is 0.0095 each.
        Activity activity = progressMeasurer.getChildActivity(1.0 / (inputCount));
        alignment = (Alignment) it.next();

        // Estimate how many simultaneous ML-phyl computers the memory will support
        long memUsageEstimate = MlPhylFacade.getInstance().estimateMemoryUsageForMlPhyl(alignment);
        Runtime r = Runtime.getRuntime();
        long remainingMemory = r.maxMemory() - (r.totalMemory() - r.freeMemory());
        // Try to keep RAM at 50% utilization in terms of scheduling of new computers
        long maxConcurrent = remainingMemory / (2L * memUsageEstimate);

        // With bootstrapping off there are no replicates, so the computers array always holds at
        // least the main computer.
        int bootstrapReps = ((Boolean) p.useBootstrap.get()) ? (Integer) p.bootstrapRep.get(): 0;
        TreeComputer[] computers = new TreeComputer[bootstrapReps + 1];


        tree = null;
        // The starting tree is copied and prepared again for every input alignment, so changes to
        // the copy never reach the chosen tree.
        PhyloTree startTree = (PhyloTree) p.startTree.getClcObject(getApplicationContext());
        if (startTree != null) {
          tree = copyAndPrepareStartingTree(startTree, alignment);
        }

        // The first computer estimates the main tree on the input alignment in this thread
        computers[0] = new TreeComputer(alignment, extractSequences(alignment), tree, activity.getChildActivity(0.95 / (bootstrapReps + 1)), null, false);
        computers[0].run();
        // A failure of the main tree aborts the whole run with its first exception, before any
        // bootstrap work is started.
        if( ! computers[0].exceptions.isEmpty() ) {
          activity.setProgress(1);
          throw new AlgoException(computers[0].exceptions.get(0));
        }
        // Read the results of the first computer
        double resLogLikelihood = roundNumber(computers[0].calcPublic.getLogLikelihood());
        double resEstimatedGamma = ((Boolean) p.includeRateVariation.get())
          && ((Boolean) p.estimateGamma.get()) ? roundNumber(computers[0].calcPublic.getEstimatedGammaDistributionParameter()) : 0.0;
        // Get resulting ratio; index 2 is G
        double ratio1 = computers[0].equiFreq[2] != 0.0
          ? computers[0].propagatorsPublic[computers[0].propagatorsPublic.length - 1].rateMatrix.getEntry(0, 2)
            / computers[0].equiFreq[2]
          : 0.0;
        // Set the tree to the first computer
        tree = computers[0].tree;
        // This scales the main tree with the first propagator of the main computer, so it has to
        // run before those propagators are set to null below.
        correctDistanceMeasures(tree, computers[0].propagatorsPublic[0]);
        Sequence[] copiedSequences = computers[0].sequences;

        // Release calculators from the first computer.
        computers[0].calcPublic = null;
        computers[0].propagatorsPublic = null;

        // Latch to sync on finishing of all computers
        CountDownLatch latch = new CountDownLatch(bootstrapReps);
        // Create the bootstrap tree computers, each on a bootstrap sampled alignment.
        // Use the time as seed and log it.
        long seed = System.currentTimeMillis();
        if (bootstrapReps > 0)
          ClcLogger.Algo.info("Bootstrap sampling using random seed " + seed);
        Random rnd = new Random(seed);
        // All bootstrapped alignments are built here, before any bootstrap computer starts, and
        // each one is kept until its computer has run.
        for (int i = 1; i <= bootstrapReps; i++) {
          // Create a bootstrap sampled alignment
          computers[i] = new TreeComputer(AlignmentTools.getBootstrapped(getApplicationContext(), alignment,
            rnd), copiedSequences, /* Copied sequences. Do not create new seqs unless needed*/
            /*assume tree should be estimated too: */null /*tree*/,
            activity.getChildActivity(0.95 / (bootstrapReps + 1)), latch /* Collect bootstrap computers */, true);
        }

        // Run the tree computers
        // Number of processors is maximally the number of bootstrap reps and the maximum number of processors
        // available to this computer
        int allowedProcessors = Math.min(Platform.getMaxProcessorCount(), 1+bootstrapReps);
        allowedProcessors = (int)Math.min(allowedProcessors, maxConcurrent);
        allowedProcessors = Math.max(1,allowedProcessors);
        // Create a fixed size processor pool.
        ExecutorService executor = Executors.newFixedThreadPool(allowedProcessors);
        // Skip the first since it is run by this thread
        for (int i = 1; i < computers.length; i++) {
          executor.submit(computers[i]);
        }
        // shutdown() only stops new submissions and does not wait; the latch above does the
        // waiting.
        executor.shutdown();

        // The latch starts at bootstrapReps and each bootstrap computer counts it down on success,
        // on interruption and on a caught exception. This wait is therefore what blocks until the
        // pool is done. With no replicates it returns at once.
        latch.await();
        // Verify no computer threw an exception
        for(int i = 1; i < computers.length; i++) {
          if( ! computers[i].exceptions.isEmpty() ) {
            activity.setProgress(1);
            throw new AlgoException(computers[i].exceptions.get(0));
          }
        }
        // Bootstrap values are put in without undo
        tree.startNoUndoBlock();
        tree.setName(alignment.getName() + "_tree");
        if (bootstrapReps > 0) {
          PhyloTree[] reps = new PhyloTree[bootstrapReps];
          for (int i = 0; i < reps.length; i++) {
            reps[i] = computers[i + 1].tree;
          }
          PhyloTools.setBootstrapScore(tree, reps);
        }

        // Clamp negative branch lengths to 0.0
        for (int i = 0; i < tree.getNodeCount(); i++) {
          PhyloNode node = tree.getNode(i);
          double blen = node.getBranchLength();
          if( blen < 0.0) {
            node.setBranchLength(0);
          }
        }
        tree.endNoUndoBlock();
        tree = (PhyloTree) tree.createObject();

        // Sneak paramteres into the closure
        final MlPhylParameters.SubstitutionModelEnum substitutionModel = (MlPhylParameters.SubstitutionModelEnum) p.substitutionModel.get();

        objectModificationExecutor.execute(new Callable<Object>() {
          public Object call() throws Exception {
            // Set up history
            tree.startNoUndoBlock();
            HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(tree, MlPhylAlgo.this);
            AlgoHistoryTools.enrich(historyEntry, MlPhylAlgo.this);
            StringBuffer sb = new StringBuffer();
            sb.append("Maximum log likelihood " + resLogLikelihood);
            // Write ratio estimate if needed
            if (substitutionModel == MlPhylParameters.SubstitutionModelEnum.K80
              || substitutionModel == MlPhylParameters.SubstitutionModelEnum.HKY) {
              sb.append("\nEstimated Transition / transversion ratio " + roundNumber(ratio1));
            }
            if ((Boolean) p.includeRateVariation.get()) {
              if ((Boolean) p.estimateGamma.get())
                sb.append("\nEstimated Gamma distribution parameter " + resEstimatedGamma);
            }
            historyEntry.setComment(sb.toString());
            tree.addHistory(historyEntry);
            tree.startNoChildHistoriesBlock();
            // Add history entries on sequences to say they were used to create the tree
            for (PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
              if (node.getSeq() != null) {
                HistoryEntry seqHistoryEntry = new HistoryEntry("Used to create tree", getApplicationContext());
                seqHistoryEntry.addReferredObject(tree);
                node.getSeq().addHistory(seqHistoryEntry);
              }
            }
            tree.endNoChildHistoriesBlock();
            tree.endNoUndoBlock();
            return null;
          }
        });
        out.add(tree);
        activity.setProgress(1);
      }
      // Return the estimated trees when all are done
      handler.postOutputObjects(out, this);
      postToChannel(OUTPUT, out);
      // Trees registered in tom at line 417 are disposed once the output is posted. The finally
      // block disposes whatever else remains, also when an exception leaves the loop.
      this.tom.disposeAll(PhyloTree.class);
    } finally {
      this.tom.disposeAll();
    }
  }

  private PhyloTree copyAndPrepareStartingTree(PhyloTree startTree, Alignment alignment) {
    PhyloTree tree = (PhyloTree) startTree.createObject();
    // Map sequences to compatibility hashes
    HashMap<Integer,Integer> compatibilityHashToAlignmentIndex = new HashMap<Integer, Integer>();
    Sequence[] seqs = extractSequences(alignment);
    for(int i = 0; i < seqs.length; ++i) {
      compatibilityHashToAlignmentIndex.put(getSequenceCompatibleHash(seqs[i]), i);
    }

    for (int i = 0; i < tree.getNodeCount(); i++) {
      PhyloNode n = tree.getNode(i);
      // Only nodes with a non-empty sequence are mapped. Each one gets the "original_index"
      // annotation with its position in the alignment, and an unmatched sequence throws.
      if( n.getSeq() != null && n.getSeq().getLength() > 0) {

        Sequence s = n.getSeq();
        int compHash = getSequenceCompatibleHash(s);
        Integer index = compatibilityHashToAlignmentIndex.get(compHash);
        if( index == null ) {
          throw new IllegalArgumentException("Starting tree and sequences in alignment do not match");
        }
        s.addAnnotation("original_index", index);

      }
    }
    final int maxIterations = 10;
    for (int lengthModifications = 0; lengthModifications < maxIterations; lengthModifications++) {
      double maxBranchLength = getMaxSpanningLength(tree.getRoot());
      if( maxBranchLength <= MAX_DISTANCE ) {
        return tree;
      }
      // Cap each branch, lowering the cap a little on every iteration
      double individualMaxDistance = MAX_DISTANCE - MAX_DISTANCE*lengthModifications*(0.5 / maxIterations);
      for(int i = 0; i < tree.getNodeCount(); i++) {
        PhyloNode node = tree.getNode(i);
        if( node.getBranchLength() > individualMaxDistance ) {
          node.setBranchLength(individualMaxDistance);
        }
      }
    }
    double maxBranchLength = getMaxSpanningLength(tree.getRoot());
    // Correct the tree to ensure correct branch lengths
    if( maxBranchLength > MAX_DISTANCE) {
      for(int i = 0; i < tree.getNodeCount(); i++) {
        PhyloNode node = tree.getNode(i);
        node.setBranchLength(node.getBranchLength()*MAX_DISTANCE/maxBranchLength);
      }
    }
    return tree;
  }

  /**
   * Get the largest spanning branch length moving through a node.
   */
  private double getMaxSpanningLength(PhyloNode node) {
    // This is twice the deepest root-to-leaf path, an upper bound on the longest path between two
    // leaves through the root.
    return getMaxTreeDepth(node)*2;
  }

  private double getMaxTreeDepth(PhyloNode node) {
    if( node.isLeaf() ) {
      return node.getBranchLength();
    } else {
      Double maxChildDepth = null;
      for(PhyloNode child : IteratorTools.foreach(node.getChildIterator())) {
        double childMaxTreeDepth = getMaxTreeDepth(child);
        if( maxChildDepth == null || childMaxTreeDepth > maxChildDepth ) {
          maxChildDepth = childMaxTreeDepth;
        }
      }

      // The node's own branch length is always included, also at the root.
      return node.getBranchLength() + (maxChildDepth == null ? 0.0 : maxChildDepth);
    }
  }

  /**
   * Scale all branch lengths (identical to changing speed of computation).
   *
   * Weight the time with the rate of evolution: the weight is the sum of the off-diagonal
   * rates of the propagator's rate matrix, weighted by its equilibrium frequencies.
   * All times are adjusted.
   */
  public void correctDistanceMeasures(PhyloTree tree, ReversibleRatePropagatorImpl propagator) {
    Matrix rateMatrix = propagator.rateMatrix;
    double[] equiFreq = propagator.equiFreq;
    double totalWeight = 0;
    for (int i = 0; i < rateMatrix.numRows(); i++) {
      for (int j = 0; j < rateMatrix.numColumns(); j++) {
        if (i != j) {
          totalWeight += equiFreq[i] * rateMatrix.getEntry(i, j);
        }
      }
    }

    for (int i = 0; i < tree.getNodeCount(); i++) {
      PhyloNode node = tree.getNode(i);
      node.setBranchLength(node.getBranchLength() * totalWeight);
    }
  }

  /**
   * Populate the propagators with the correct rate matrices.
   * Returns the equilibrium frequencies for an alignment according to the model
   * chosen in parameters. For F81, GTR and HKY the frequencies are determined from the alignment.
   */
  public static double[] getEquiFreq(Alignment alignment, Sequence[] sequences, ReversibleRatePropagator[] propagators, MlPhylParameters p, double ratio) {
    Matrix rateMatrix = null;
    // The model family is chosen from the first sequence only, so every sequence is treated as
    // that type.
    if (sequences[0] instanceof NucleotideSequence) {
      MlPhylParameters.SubstitutionModelEnum substitutionModel = (MlPhylParameters.SubstitutionModelEnum) p.substitutionModel.get();
      double[] uniformEquiFreqDNA = new double[]{0.25, 0.25, 0.25, 0.25};
      double[] equiFreq = getEquiFreq(alignment, sequences);
      switch (substitutionModel) {
        case F81:
          // F81
          rateMatrix = OneParameterRateMatrix.getRateMatrix(1.0, equiFreq);
          for (int i = 0; i < propagators.length; i++) {
            propagators[i] = new FelsensteinPropagator(rateMatrix, equiFreq);
          }
          return equiFreq;
        case GTR:
          // GTR
          rateMatrix = GTRRateMatrix.getRateMatrix(1, 1, 1, 1, 1, equiFreq);
          for (int i = 0; i < propagators.length; i++) {
            propagators[i] = new GTRRatePropagator(rateMatrix, equiFreq);
          }
          return equiFreq;
        case HKY:
          rateMatrix = OneParameterRateMatrix.getRateMatrix(ratio, equiFreq);
          for (int i = 0; i < propagators.length; i++) {
            propagators[i] = new HKYRatePropagator(rateMatrix, equiFreq);
          }
          return equiFreq;
        case JC:
          // Jukes
          rateMatrix = JukesCantorRateMatrix.getRateMatrix();
          for (int i = 0; i < propagators.length; i++) {
            propagators[i] = new JukesCantorRatePropagator(rateMatrix);
          }
          // JC and K80 ignore the alignment and always use 0.25 for each base.
          return uniformEquiFreqDNA;
        case K80:
          // K80
          rateMatrix = OneParameterRateMatrix.getRateMatrix(ratio, uniformEquiFreqDNA);
          for (int i = 0; i < propagators.length; i++) {
            propagators[i] = new KimuraRatePropagator(rateMatrix);
          }
          return uniformEquiFreqDNA;
        default:
          // An enum value with no case here fails at once instead of leaving the propagators
          // unset.
          throw new IllegalStateException("unhandled substitution model "+substitutionModel);
      }
    } else {
      // Protein
      MlPhylParameters.ProteinSubstitutionModelEnum substitutionModel = (MlPhylParameters.ProteinSubstitutionModelEnum) p.proteinSubstitutionModel.get();
      double[] equiFreq = null;
      switch (substitutionModel) {
        case BF:
          // Bishop Friday
          // 1/20 equifreq
          equiFreq = new double[20];
          Arrays.fill(equiFreq, 1.0 / equiFreq.length);
          rateMatrix = BishopFridayRateMatrix.getRateMatrix();
          for (int i = 0; i < propagators.length; i++) {
            propagators[i] = new BishopFridayRatePropagator(rateMatrix);
          }
          return equiFreq;
        case DAYHOFF:
          // Dayhoff
          equiFreq = ProteinRateHelper.getDayhoffEquiFreq();
          rateMatrix = ProteinRateHelper.getDayhoffRateMatrix();
          for (int i = 0; i < propagators.length; i++) {
            propagators[i] = new ProteinRatePropagator(rateMatrix, equiFreq);
          }
          return equiFreq;
        case JTT:
          // JTT
          equiFreq = ProteinRateHelper.getJTTEquiFreq();
          rateMatrix = ProteinRateHelper.getJTTRateMatrix();
          for (int i = 0; i < propagators.length; i++) {
            propagators[i] = new ProteinRatePropagator(rateMatrix, equiFreq);
          }
          return equiFreq;
        case WAG:
          equiFreq = ProteinRateHelper.getWAGEquiFreq();
          rateMatrix = ProteinRateHelper.getWAGRateMatrix();
          for (int i = 0; i < propagators.length; i++) {
            propagators[i] = new ProteinRatePropagator(rateMatrix, equiFreq);
          }
          return equiFreq;
        default:
          throw new IllegalStateException("unhandled supstitution model "+substitutionModel);
      }
    }
  }

  /**
   * Compute equilibrium frequencies. Do so by counting symbol frequencies in the alignment.
   * If any of the counts is 0.0, pseudocounts are applied to all of them so that no frequency is 0.0.
   * @param alignment the alignment to compute frequencies for
   * @param sequences the sequences participating in the computation (needed for looping, bootstrapped and rearranged)
   **/
  public static double[] getEquiFreq(Alignment alignment, Sequence[] sequences) {
    // Calculate A, C, G, T equilibrium frequencies, relative to the total sequence length
    double na = 0, nc = 0, ng = 0, nt = 0;
    double tot = 0.0;
    for (int i = 0; i < sequences.length; i++) {
      Sequence seq = sequences[i];
      // tot is the summed sequence length, while only codes 0 to 3 are counted. Any other symbol
      // lowers all four frequencies, so they need not sum to 1.
      tot += seq.getLength();
      // Sequence i is paired with residue iterator i of the alignment, so the array must follow
      // the alignment's row order in length.
      for (MovableByteIterator sequenceResidueIterators = alignment.getResidueIterator(i); sequenceResidueIterators.hasNext(); /*noop*/) {
        byte nextByte = sequenceResidueIterators.next();
        // Residue codes: 0 = A, 1 = C, 2 = G, 3 = T
        if (nextByte == 0) {
          ++na;
        } else if (nextByte == 1) {
          ++nc;
        } else if (nextByte == 2) {
          ++ng;
        } else if (nextByte == 3) {
          ++nt;
        }
      }
    }

    // Avoid zero frequencies
    if(na == 0 || nc == 0 || ng == 0 || nt == 0) {
      na = na*100+1;
      nc = nc*100+1;
      ng = ng*100+1;
      nt = nt*100+1;
      tot = tot*100+4;
    }
    return new double[]{na / tot, nc / tot, ng / tot, nt / tot};
  }

  private MlPhylParameters getParams() {
    return new MlPhylParameters(getParameters());
  }

  /**
   * This truncates toward zero to two decimals, so -123.456 becomes -123.45, not -123.46.
   */
  private double roundNumber(double x) {
    x = (int) (x * 100);
    return x / 100.0;
  }

  private void setMatrixMax(Matrix dist, double max) {
    for (int k = 0; k < dist.numRows(); k++) {
      for (int j = 0; j < dist.numColumns(); j++) {
        double d = dist.getEntry(k, j);
        if (d > max) {
          dist.setEntry(k, j, max);
        }
      }
    }
  }

  /**
   * Extract (the existing) sequences from the alignment.
   * @param alignment the alignment to use for filling
   * @return length seqCount array filled with the sequences present in the alignment
   */
  private Sequence[] extractSequences(Alignment alignment) {
    Sequence[] result = new Sequence[alignment.getSequenceCount()];
    for (int i = 0; i < result.length; i++) {
      result[i] = alignment.getSequence(i);
    }
    return result;
  }

  public String getName() {
    return "Maximum Likelihood Phylogeny";
  }

  protected MlPhylParameters getInterpreter(AlgoParameters parameters) {
    return new MlPhylParameters(parameters);
  }

  public String getClassKey() {
    return ID;
  }

  public double getVersion() {
    return VERSION;
  }
}

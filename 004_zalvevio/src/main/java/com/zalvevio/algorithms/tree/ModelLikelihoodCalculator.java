/*
 * Computes the log-likelihood of a phylogenetic tree for a sequence alignment under a substitution
 * model given as one propagator per tree node, and fits branch lengths, rate parameters and a
 * gamma shape to it. Callers set the tree, the sequences and the alignment first. setAlignment
 * collapses identical columns into counted patterns, and each likelihood call rebuilds the leaf
 * states for one representative column before the DefaultTreeCalculator scores it. Fitting either
 * runs expectation maximization over per-propagator counts or hands a packed parameter vector to
 * ModelParameterOptimizer and then writes the result back into the propagators and the tree. The
 * propagator array, its matching tree calculator and the sqrt-factor table are shared state that
 * every path reads and replaces.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.Terminator;
import com.zalvevio.api.base.algo.alignment.emodel.calc.TreeCalculator;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.algo.alignment.emodel.rate.RatePropagator;
import com.zalvevio.api.base.algo.tree.Pattern;
import com.zalvevio.api.base.algo.tree.PatternAndAlignmentPositionProvider;
import com.zalvevio.api.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.api.base.algo.tree.TreeLogLikelihoodCalculator;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.math.numeric.Gamma;
import com.zalvevio.api.clc.math.numeric.RateWeights;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.base.algo.alignment.DefaultTreeCalculator;
import com.zalvevio.base.algo.alignment.DistributionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Propagators are indexed like tree nodes, with propagators[k] belonging to tree.getNode(k), and
 * the last one is treated as the root model that fixes modelName.
 */
public class ModelLikelihoodCalculator extends AbstractProgressMeasurable implements TreeLogLikelihoodCalculator {

    // stored and taken as-is in constructor
    protected Joiner joiner;
    /**
     * Turns the top-down state at the root into the scalar g that is passed to every propagator's
     * count accumulation.
     */
    protected Terminator terminator;
    
    // stored on request
    public PhyloTree tree = null;
    public Alignment alignment = null;
    public Sequence[] sequences = null;
    /**
     * Replaced through setPropagators, for example by the per-category scaled copies built for
     * rate variation, so it may not be the array given to the constructor.
     */
    public Propagator[] propagators = null; // kept explicitly since it may be changed, e.g. by gamma
    
    // calculated from the alignment on request
    private Alphabet alphabet = null;
    /**
     * Taken from the first aligned sequence's alphabet; sizes every state vector, count array and
     * the four-dimensional sqrt-factor table.
     */
    private int alphabetSize;
    
    // calculated data on request
    private Map<String,Integer> idToIndex = null; // maps sequence id to index in sequence array (and tree)
    /**
     * Insertion-ordered map from each distinct column to its first alignment position and its
     * number of occurrences; every likelihood and count sum iterates its values.
     */
    private Map<Pattern,PatternAndAlignmentPositionProvider> patternMap = null;
    /**
     * Sized for a binary tree by setTree and filled with node indices whose nodes report isLeaf.
     */
    private int[] leafIndices = null; // indices of the leaf nodes in the tree

    private final TreeCalculator treeCalculator;
      
    /**
     * Summed over all propagators on the first iteration of each expMaxUpdate and passed to
     * getUpdatedRateMatrix.
     */
    private double[][] transitionCounts = null;
    /**
     * Per-state waiting time totals, recomputed on every expMaxUpdate iteration; null until
     * expMaxClear or expMaxUpdate runs.
     */
    private double[] globalWaitCounts = null;

    // optional parameters, shared with the propagators
    public double[][][][] sqrtFactors=null;
    
    /**
     * When true, getLogLikelihood averages over gamma rate categories instead of scoring once with
     * the stored propagators.
     */
    private boolean useRateVariation = false;
    private int rateCategories = 1;
    private double gammaParameter = 1.0;
    /**
     * Only written when doExpMax takes the numeric optimizer path with optimizeGamma set.
     */
    private double estimatedGammaParameter;
    
    // optimization options
    private boolean estimateGammaParameter = false;
    private boolean estimateModelParameters = true;
    /**
     * Picks which rate entries optimizeParameters packs: five for GTR, none for JC and F81, one
     * otherwise.
     */
    private String modelName;
    
    /**
     * Rejects a null propagator array, joiner or terminator, then names the model after the type
     * of the last propagator.
     */
    public ModelLikelihoodCalculator(Propagator[] propagators,
            Joiner joiner, Terminator terminator) {
        Null.check(new Object[]{propagators, joiner, terminator});
        this.propagators = propagators;
        this.joiner = joiner;
        this.terminator = terminator;
        this.treeCalculator = new DefaultTreeCalculator(propagators, joiner, terminator);
        // An empty propagator array fails here with an index exception.
        Propagator root = propagators[propagators.length - 1];
        if (root instanceof NucleotideEqualFreqModel) {
            this.modelName = "JC";            
        } else if (root instanceof NucleotideUniformModel) {
            this.modelName = "kimura";            
        } else if(root instanceof ArbitraryFreqModel) {
            this.modelName = "HKY";            
        } else if(root instanceof ReversibleFourStateModel) {
            this.modelName = "GTR";            
        } else if(root instanceof CustomFreqModel) {
            this.modelName = "F81";            
        }
    }

    /**
     * Shares the source's propagator array, joiner and terminator but builds its own tree
     * calculator; tree, alignment, options and modelName keep their defaults.
     */
    public ModelLikelihoodCalculator(ModelLikelihoodCalculator copy) {
        this.propagators = copy.propagators;
        this.joiner = copy.joiner;
        this.terminator = copy.terminator;
        this.treeCalculator = new DefaultTreeCalculator(propagators, joiner, terminator);
    }

    /** sets a (new) phylogenetic tree and collects the indices of its leaves
     */
    @Override
    public void setTree(PhyloTree tree) {
        // Must run before inititalizeStates or any likelihood call, since those read tree and
        // leafIndices.
        this.tree = tree;
        // always remove the bootstrap annotation
        ((ArrayAnnotationData)tree.getAnnotation("branch")).removeAnnotation("Bootstrap");
        treeCalculator.setTree(tree);
        int count = 0;
        int nodeCount = tree.getNodeCount();
  			// Leaf slots derived from the node count: 7 nodes give (7+1)/2 = 4 slots, 6 nodes give
  			// (6+2)/2 = 4 slots.
  			int n = nodeCount%2==1 ? (nodeCount+1)/2 : (nodeCount+2)/2;
        leafIndices = new int[n];
        for (int i=0;i<nodeCount;i++) {
            PhyloNode node = tree.getNode(i);
            if (node.isLeaf()) {
                leafIndices[count++] = i;
            }
        }
    }

    /**
     * Stores the sequences and indexes them by the unique id that inititalizeStates also derives
     * from a leaf's attached sequence.
     */
    @Override
    public void setSequences(Sequence[] sequences) {
        this.sequences = sequences;
        idToIndex = new HashMap<String,Integer>(sequences.length);
        for (int i = 0; i < sequences.length; i++) {
            String id = PhyloTools.getUniqueSequenceId(sequences[i]);
            idToIndex.put(id,i);
        }
    }
    
    @Override
    public Sequence[] getSequences(){
    	return this.sequences;
    }

    
    /**
     * Builds the pattern pool in one pass over the columns and leaves one residue iterator per
     * sequence for later random access.
     */
    @Override
    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
        alphabet = alignment.getSequence(0).getAlphabet();
        alphabetSize = alphabet.size();
        // assemble the pattern pool.
        // a pattern is only included once in a pool
        patternMap = new LinkedHashMap<Pattern, PatternAndAlignmentPositionProvider>();

        residueIterators = new MovableByteIterator[alignment.getSequenceCount()];
        for (int i = 0; i < residueIterators.length; i++) {
            residueIterators[i] = alignment.getResidueIterator(i);
        }
        
        // Each new column is compared against every stored pattern with isEqual, so cost grows
        // with columns times distinct patterns; for columns AAC, AAC, GGT the map ends with
        // position 0 counted twice and position 2 counted once.
        for (int i=0;i<alignment.getLength();i++) {
            Pattern p = new Pattern(readResidues(residueIterators));
            boolean exist = false;
            for (Pattern q : patternMap.keySet()) {
                if (p.isEqual(q)) {
                    PatternAndAlignmentPositionProvider info = patternMap.get(q);
                    info.setNumberOfPatterns(info.getNumberOfPatterns()+1);
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                PatternAndAlignmentPositionProvider info = new PatternAndAlignmentPositionProvider(i,1);
                patternMap.put(p,info);
            }
        }
    }

    /** reads the next residue from each iterator */
    private byte[] readResidues(MovableByteIterator[] i) {
        // Advances every iterator by one, so calling this once per column in order yields the
        // columns left to right.
        byte[] data = new byte[alignment.getSequenceCount()];
        for (int k=0;k<data.length;k++) {
            data[k] = i[k].next();
        }
        return data;
    }
    
    /** for the given position find the leaf states by walking the tree 
     */
    @Override
    public State[] inititalizeStates(int position) {
        // Only leaf entries are filled; inner node entries stay null for the tree calculator to
        // compute.
        State[] states=new State[tree.getNodeCount()];
        for (int k=0;k<leafIndices.length;k++) {
            PhyloNode node = tree.getNode(leafIndices[k]);
            // A leaf without an attached sequence is matched by its name, which must then equal
            // the id produced by getUniqueSequenceId in setSequences.
            String seqId = node.getSeq()==null ? node.getSeqName() : PhyloTools.getUniqueSequenceId(node.getSeq());
            Integer id = idToIndex.get(seqId);
            if (id==null) {
                throw new IllegalStateException("No index found for id "+seqId);
            }
            // Repositions the iterator rather than relying on where setAlignment left it, so
            // columns can be visited in any order.
            residueIterators[id].moveTo(position);
            byte current = residueIterators[id].next();
            // A -1 residue becomes an all-ones vector, so every state is equally compatible with
            // that leaf.
            if (current==-1) {
                double[] freqs = new double[alphabetSize];
                Arrays.fill(freqs,1);
                states[leafIndices[k]] = new DistributionState(freqs);
            } else {
                double[] distribution = AlphabetTools.getDistribution(alphabet, current);
                states[leafIndices[k]]=new DistributionState(distribution);
            }
        }
        return states;
    }

    /** returns the log-likelihood of the tree, summed over all patterns */
    @Override
    public double getLogLikelihood() {
        // Chooses between the gamma-averaged sum and a plain sum with weight 1 according to
        // setUseDifferentRates.
        return useRateVariation ? getLogLikelihoodIncludingRateVariation() : getLogLikelihood(1);        
    }

    /** get likelihood at a certain alignment position. 
     *
     * @param position alignment position starting at zero.
     * @param weight the likelihood is multiplied with this weight (use 1 if not sure what it is)
     * @return likelihood at a certain position times the weight
     */
    @Override
    public double getLikelihood(int position, double weight) {
        // Scores one column: the tree calculator is first filled with an all-ones distribution,
        // then given fresh leaf states for the position and scored with the current propagators.
        double score;
        double[] confidences = new double[alphabetSize];
        Arrays.fill(confidences,1);
        DistributionState freqs = new DistributionState(confidences);
        treeCalculator.fillStates(freqs);
        
        State[] states = inititalizeStates(position); // fill the leaf states using the iterators.
        score = treeCalculator.score(states); 
        score *= weight;
        return score;
    }

    /** get sum of log-likelihood over all patterns times scale
     * 
     * @param weight used to weight the probability, usually use 1.
     * @return double sum of log-likelihood over all patterns
     */
    @Override
    public double getLogLikelihood(double weight) {
        // The weight is applied inside the logarithm, so each pattern adds n*ln(L*weight);
        // patterns counted 2 and 1 with likelihoods 0.1 and 0.2 give 2*ln 0.1 + ln 0.2 for weight
        // 1.
        double sum=0;
        for (PatternAndAlignmentPositionProvider p : patternMap.values()) {
            sum += p.getNumberOfPatterns()*Math.log(getLikelihood(p.getAlignmentPosition(),weight));
        }
        return sum;
    }

    /*  sums the individual columns like lnl = Sum_i n_i * ln(Sum_r L_ir / rateCategories).*/
    @Override
    public double getLogLikelihoodIncludingRateVariation() {
        // For each pattern, adds the likelihood under every rate category times 1/rateCategories
        // and takes the log of that mean; with 4 categories and likelihoods 0.1, 0.2, 0.3, 0.4 the
        // column contributes n*ln(0.25).
        double lnl = 0.0;
        double pa;
        boolean firstTime = true;
        // Category rates depend on gammaParameter and rateCategories, so both must be set before
        // this call.
        RateWeights rateWeights = Gamma.getGammaRateWeights(gammaParameter, rateCategories);
        ReversibleRateModel[][] props = new ReversibleRateModel[rateCategories][tree.getNodeCount()];
        for (PatternAndAlignmentPositionProvider p : patternMap.values()) {
            pa=0.0;
            for (int m=0;m<rateCategories;m++) {
                double rate = rateWeights.rate[m];
                // The scaled copies are built only while the first pattern is processed and reused
                // for all later patterns, because branch length times rate does not change between
                // columns.
                if (firstTime) {
                    for (int k=0;k<tree.getNodeCount();k++) {
                        // Requires every propagator to be a ReversibleRateModel, since it is cast
                        // and copied.
                        props[m][k] = new ReversibleRateModel((ReversibleRateModel)this.propagators[k]); // clone all
                        props[m][k].setTime(tree.getNode(k).getBranchLength()*rate,false); // and scale all propagators in advance!
                    }
                }
                // Swaps the category's propagators into the tree calculator before scoring,
                // because getLikelihood always uses the current set.
                setPropagators(props[m]);
                pa += getLikelihood(p.getAlignmentPosition(),1.0/rateCategories);
            }
            firstTime=false;
            lnl += p.getNumberOfPatterns() * Math.log(pa);
        }
        return lnl;
    }

// ----------------------------------------------------------------------------
// EXPECTATION MAXIMIZATION
//          
//    MATRIX OPTIMIZATION, TIMES AND GAMMA  
    
    /** estimate all parameters using an expectation maximization algorithm.
     *
     */
    @Override
    public void doExpMax(int numberOfRounds, int numberOfIterationsPerRound)
            throws InterruptedException {
        // Branch lengths are always optimized here; rate and gamma estimation follow the stored
        // option flags.
        doExpMax(numberOfRounds, numberOfIterationsPerRound,
                true, estimateModelParameters, estimateGammaParameter);
    }

    /**
     * Runs the count-based EM loop only without rate variation, with branch optimization on and a
     * first propagator whose equiFreq length is not 20; every other case goes through the numeric
     * optimizer.
     */
    @Override
    public void doExpMax(int numberOfRounds, int numberOfIterationsPerRound,
            boolean optimizeBranches, boolean optimizeRates, boolean optimizeGamma)
            throws InterruptedException {
        // The sqrt-factor table is built once and then reused; later frequency changes do not
        // rebuild it.
        if (sqrtFactors==null) setSqrtFactors();
        int nodeCount = tree.getNodeCount();
        if (!useRateVariation && optimizeBranches &&
                 ((ReversibleRateModel)propagators[0]).equiFreq.length!=20) {
            // Each round must clear, accumulate and then update in this order, since the update
            // reads counts gathered under the times of the previous round.
            for (int n = 0; n < numberOfRounds; n++) {
                checkStop();
                expMaxClear();
                expMaxAdd(); // add expectations to counts
                setProgress((double)(n+1)/(double)numberOfRounds);
                expMaxUpdate(numberOfIterationsPerRound, true, optimizeRates); // update times and eventually rates
                // Copies the updated propagator times back into the tree so that the tree's branch
                // lengths match the model.
                for (int k = 0; k < nodeCount; k++) {
                    tree.getNode(k).setBranchLength(
                            ((ReversibleRateModel)propagators[k]).getTime());
                }
            }
        } else {
            // The returned vector holds the nodeCount branch lengths first when branches are
            // optimized, then any rate parameters.
            double[] modelParams = optimizeParameters(optimizeBranches,optimizeRates);
            checkStop();
            // An empty vector, as for JC or F81 with branches off, ends the call before progress
            // is set to 1.
            if (modelParams.length==0) {
                return;
            }
            
            Matrix rateMatrix = null;
            if (optimizeRates) {
                ReversibleRateModel model = (ReversibleRateModel) 
                        propagators[propagators.length - 1];
                // The remainder identifies the rate layout: with 7 nodes, branches plus GTR give
                // 12 values and 12 % 7 = 5, while one rate parameter gives remainder 1.
                if (modelParams.length%nodeCount==1) {
                    rateMatrix = RateMatrixFactory.buildRateMatrix(
                        modelParams[modelParams.length - 1],
                        model.equiFreq);
                } else if (modelParams.length%nodeCount==5) {
                    rateMatrix = GtrMatrixFactory.buildRateMatrix(
                        modelParams[modelParams.length - 5],
                        modelParams[modelParams.length - 4],
                        modelParams[modelParams.length - 3],
                        modelParams[modelParams.length - 2],
                        modelParams[modelParams.length - 1],
                        model.equiFreq);
                }
            }
            checkStop();
            // The same rate matrix instance is set into every propagator, and each node's fitted
            // length goes to both the tree and its propagator.
            if (optimizeBranches||rateMatrix!=null) {
                for (int i = 0; i < nodeCount; i++) {
                    if (rateMatrix != null) {
                        ((ReversibleRatePropagator)propagators[i]).setProbMatrix(rateMatrix);
                    }
                    if (optimizeBranches) {
                        tree.getNode(i).setBranchLength(modelParams[i]);
                        ((ReversibleRatePropagator)propagators[i]).setTime(modelParams[i],false);
                    }
                }
            }
            checkStop();
            // Pushes the updated propagators into the tree calculator so that later scoring sees
            // the new matrices and times.
            setPropagators(propagators);
            // Gamma is fitted after branches and rates are written back, so it is optimized
            // against the updated model.
            if (optimizeGamma) {
                this.estimatedGammaParameter = optimizeGammaParameter();
                setGammaDistributionParameter(estimatedGammaParameter);
            }
        }
        setProgress(1.0);
    }
    
    /** clears the statistics:
     *  Aij == Ai == 0
     */
    @Override
    public void expMaxClear() {
        // Fresh zeroed arrays replace the old counts, and each propagator resets its own counts;
        // requires every propagator to be a RatePropagator.
        transitionCounts = new double[alphabetSize][alphabetSize];
        globalWaitCounts = new double[alphabetSize];
        for (int i = 0; i < propagators.length; i++) {
            ((RatePropagator)propagators[i]).expMaxClear();
        }
    }
        
    /** adds pattern weighted result Aij += *\sum_k{A^k_{ij}*p_ik} to
     * overall transition counts (time), to be used to adjust exchangeability
     * rates and to adjust time(?)
     */
    @Override
    public void expMaxAdd() {
        // A weight of 1 makes each pattern contribute exactly its number of occurrences.
        double weight = 1.0;
        accumulateExpectations(weight);
    }
    
    /** adds weighted pattern result \sum_k{A^k_ij*p_ik} to overall transition counts */
    private void accumulateExpectations(double weight) {
        // Runs one upward and one downward pass per distinct pattern and adds that pattern's
        // expected counts to every node's propagator.
        for (PatternAndAlignmentPositionProvider p : patternMap.values()) {
            State[] states;
            states = inititalizeStates(p.getAlignmentPosition());
            double[] allOnes = new double[alphabetSize];
            Arrays.fill(allOnes,1.0);
            DistributionState uniques = new DistributionState(allOnes);
            // The all-ones fill is repeated per pattern so that values from the previous pattern
            // do not carry into this one.
            treeCalculator.fillStates(uniques);                
            // The upward pass must precede reading the root's top-down state and the downward
            // pass, which consumes its results.
            treeCalculator.calcUp(states);
            // g - terminated value of the top down state at the root
            double g = terminator.terminate(treeCalculator.getTopDownState(tree.getRoot().getId()));
            // FB calculation for one column
            treeCalculator.calcDown(states);
            // Compute counts for all nodes
            for (int i=0;i<tree.getNodeCount();i++) {
                    ((RatePropagator)this.propagators[i]).expMaxAdd(
                    treeCalculator.getBottomDownState(i),
                    treeCalculator.getTopUpState(i),
                    g, 
                    p.getNumberOfPatterns()*weight);
            }
        }
    }

    /**
     * Updates both branch times and the shared rate matrix.
     */
    @Override
    public void expMaxUpdate(int numberOfIterations) {
        expMaxUpdate(numberOfIterations, true, true);
    }
    
    /** iterative maximization step updating times and/or the rate matrix
     */
    @Override
    public void expMaxUpdate(int numberOfIterations, boolean estimateTimes, boolean estimateModelParameters) {
        // Wait counts are recomputed before the propagators change their times in an iteration, so
        // they use the times left by the previous iteration.
        for (int k=0;k<numberOfIterations;k++) {
            accumulateWaitCounts(); // wait counts are used both for time and matrix update
            if (k==0) { // transitions are used only for matrix estimation
                accumulateTransitionCounts();
            }
            // The matrix is computed once per iteration from the first propagator and the same
            // instance is set into all of them.
            SimpleMatrix sharedMatrix = null;
            for (int i = 0; i < propagators.length; i++) {
                RatePropagator prop = (RatePropagator)propagators[i];
                if (estimateTimes) {
                    prop.expMaxUpdate(); // this changes times
                }
                if (estimateModelParameters) {
                    if (sharedMatrix == null) {
                        sharedMatrix = (SimpleMatrix)prop.getUpdatedRateMatrix(transitionCounts, globalWaitCounts);
                    }
                    prop.setProbMatrix(sharedMatrix);
                } else {
                    ((ReversibleRatePropagator)prop).setTime(prop.getTime(),false); // reset time
                }
            }
        }
    }

    /** accumulates the global wait counts from the propagators */
    private void accumulateWaitCounts() {
        // Each propagator adds its local wait counts scaled by its time; a time below 1e-10
        // contributes nothing.
        globalWaitCounts = new double[alphabetSize];
        for (int i = 0; i < propagators.length; i++) {
            RatePropagator prop = (RatePropagator)propagators[i];
            double time = prop.getTime();
            if (time < 1.0e-10) {
                // Not worth updating ...
            } else {
                for (int j = 0; j < alphabetSize; j++) {
                    globalWaitCounts[j] += prop.getLocalWaitCount(j) * time; 
                }
            }
        }
    }

    /**
     * Plain sum of local transition counts over all propagators, with no time scaling.
     */
    private void accumulateTransitionCounts() {
        transitionCounts = new double[alphabetSize][alphabetSize];
        for (int i = 0; i < propagators.length; i++) {
            RatePropagator prop = (RatePropagator)propagators[i];
            for (int j = 0; j < alphabetSize; j++) {
                for (int k = 0; k < alphabetSize; k++) {
                    transitionCounts[j][k] += prop.getLocalTransitionCount(j, k);
                }
            }
        }     
    }

    /**
     * Delegates the search to GammaParameterOptimizer, which works through this calculator's
     * public getters and setters.
     */
    private double optimizeGammaParameter() {
        return new GammaParameterOptimizer(this).optimizeGammaParameter();
    }

    /**
     * Packs starting values as branch lengths in node order followed by rate parameters, and runs
     * ModelParameterOptimizer from them.
     */
    private double[] optimizeParameters(boolean optimizeBranches, boolean optimizeRates) {
        int nodeCount = tree.getNodeCount();
        List values = new ArrayList();
        int numberOfParams = 0;
        if (optimizeBranches) {
            for (int i = 0; i < nodeCount; i++) {
                double length = tree.getNode(i).getBranchLength();
                // A negative branch length starts the search at 0.0.
                if(length>=0){
                	values.add(tree.getNode(i).getBranchLength());
                }else{
                	values.add(0.0);
                }                
            }
            numberOfParams += nodeCount;
        }
        // Rates come from the last propagator, treated as the root model; each rate entry is
        // divided by the frequency of its column state, and a zero frequency gives 0.0.
        if (optimizeRates) {
            ReversibleRateModel nucGTR = (ReversibleRateModel) 
                    propagators[propagators.length - 1];
            Matrix gtr = nucGTR.rateMatrix;
            double[] freqs = nucGTR.equiFreq;
            // The five GTR values are taken in the order (1,3), (0,3), (2,3), (0,1), (1,2), which
            // the rate-matrix build in doExpMax receives in the same order.
            if(modelName.equalsIgnoreCase("GTR")){
            	if(freqs[3]!=0.0){
            		values.add(gtr.getEntry(1, 3)/freqs[3]);
            	}else{
		            values.add(0.0);
            	}
            	if(freqs[3]!=0.0){
            		values.add(gtr.getEntry(0, 3)/freqs[3]);
            	}else{
		            values.add(0.0);            		
            	}
            	if(freqs[3]!=0.0){
            		values.add(gtr.getEntry(2, 3)/freqs[3]);
            	}else{
		            values.add(0.0);
            	}
            	if(freqs[1]!=0.0){
            		values.add(gtr.getEntry(0, 1)/freqs[1]);
            	}else{
		            values.add(0.0);            		
            	}
            	
            	if(freqs[2]!=0.0){
            		values.add(gtr.getEntry(1, 2)/freqs[2]);
            	}else{
		            values.add(0.0);            		
            	}
	            numberOfParams += 5;
            }else if(modelName.equalsIgnoreCase("JC")||modelName.equalsIgnoreCase("F81")){
            	// no rate parameters to optimize
            }else{
            	// Every other named model uses the single entry (0,2) divided by the frequency of
            	// state 2.
            	if(freqs[2]!=0.0){
            		values.add(gtr.getEntry(0,2)/freqs[2]);
            	}else{
            		values.add(0.0);
            	}
	            numberOfParams ++;
            }
        }

        // numberOfParams counts exactly the values added above, so the copy fills the array
        // without gaps.
        double[] initialValues = new double[numberOfParams];
        int k = 0;
        for (Iterator iterator = values.iterator(); iterator.hasNext();) {
            initialValues[k++] = (Double) iterator.next();
        }

        // The inherited progressMeasurer is passed on so that the optimizer can report progress.
        double[] optimalParams = new ModelParameterOptimizer(this, numberOfParams,
                optimizeBranches, optimizeRates, progressMeasurer).optimize(initialValues);

        return optimalParams;

    }

// ----------------------------------------------------------------------------
// UTIL METHODS        

    /** returns the tree calculator that is used by this model calculator
     *
     * @return tree calculator
     */
    @Override
    public TreeCalculator getTreeCalculator() {
        // The calculator is rebuilt only by a constructor; setPropagators updates its propagators
        // in place.
        return treeCalculator;
    }
            
    @Override
    public int getAlphaSize() {
        return alphabetSize;
    }

    @Override
    public int getAlignmentLength() {
        return alignment.getLength();
    }

    @Override
    public double[] getGlobalWaitCounts() {
        // Returns the internal array itself, replaced on every clear and update.
        return globalWaitCounts;
    }

    @Override
    public Map<Pattern,PatternAndAlignmentPositionProvider> getPatternNumberToAlignmentPosition() {
        // Returns the live pattern map, which setAlignment rebuilds.
        return patternMap;
    }

    @Override
    public Map<String,Integer> getIdToIndex() {
        return idToIndex;
    }

    @Override
    public double getGammaDistributionParameter() {
        return gammaParameter;
    }

    @Override
    public boolean isUseRateVariation() {
        return useRateVariation;
    }

    @Override
    public boolean isEstimateGammaParameter() {
        return estimateGammaParameter;
    }

    @Override
    public boolean isEstimateModelParameters() {
        return estimateModelParameters;
    }

    @Override
    public int getRateCategories() {
        return rateCategories;
    }

  /**
   * Precompute the sqrtFactors
   * sqrt(pi_i*pi_j/(pi_k*pi_l))
   * and place them in a table. The table indices are i,j,k,l
   */  
    @Override
    public void setSqrtFactors() {
        // The table has alphabetSize to the fourth power entries, for example 256 for a
        // four-letter alphabet, and uses the first propagator's equilibrium frequencies.
        sqrtFactors = new double[alphabetSize][alphabetSize][alphabetSize][alphabetSize];
        // All propagators receive this table, so they are assumed to share the first propagator's
        // frequencies.
        double[] equiFreqs = ((ReversibleRateModel)propagators[0]).equiFreq;
        for (int i=0;i<alphabetSize;i++) {
            for (int j = 0; j < alphabetSize; j++) {
                for (int k = 0; k < alphabetSize; k++) {
                        for (int l = 0; l < alphabetSize; l++) {
                            sqrtFactors[i][j][k][l] = Math.sqrt(
                                (equiFreqs[i] * equiFreqs[j]) /
                                (equiFreqs[k] * equiFreqs[l]));
                        }
                }
            }
        }
        // now hand the table to all propagators
        for (int i=0;i<propagators.length;i++) {
            ((ReversibleRatePropagator)propagators[i]).setSqrtFactors(sqrtFactors);
        }
    }


    /** is not only a setter, since it sets new propagators in the treecalculator!
     * 
     * @param props the new propagators
     */
    @Override
    public void setPropagators(Propagator[] props) {
        // The tree calculator must receive the same array, since scoring reads propagators from it
        // and not from this field.
        this.propagators = props;
        treeCalculator.setPropagators(props);
    }
     
    /**
     * Switches getLogLikelihood and the EM path in doExpMax between plain and gamma-averaged
     * scoring.
     */
    @Override
    public void setUseDifferentRates(boolean useRatesVariation) {
        this.useRateVariation = useRatesVariation;
    }

    /**
     * Sets the number of gamma categories used to build the rate weights and the scaled propagator
     * copies.
     */
    @Override
    public void setRateCategories(int rateCategories) {
        this.rateCategories = rateCategories;
    }

    @Override
    public void setOptimizeGammaParameter(boolean estimateGamma) {
        this.estimateGammaParameter = estimateGamma;
    }

    @Override
    public void setEstimateSubstitutionRateParameters(boolean 
            estimateSubstitutionRateParameters) {
        this.estimateModelParameters = estimateSubstitutionRateParameters;
    }
    
    /**
     * Read by getLogLikelihoodIncludingRateVariation and overwritten by doExpMax when gamma is
     * optimized.
     */
    @Override
    public void setGammaDistributionParameter(double gammaParameter) {
        this.gammaParameter = gammaParameter;
    }    

    /**
     * Holds 0.0 until a gamma optimization has run.
     */
    @Override
    public double getEstimatedGammaDistributionParameter() {
        return estimatedGammaParameter;
    }

// ----------------------------------------------------------------------------
// SHARED DATA WITH TREE LIKELIHOOD CALCULATOR
    
    @Override
    public PhyloTree getTree() {
        return tree;
    }
    
    @Override
    public Alignment getAlignment() {
        return alignment;
    }


// ----------------------------------------------------------------------------
// DATA NEEDED FOR OPTIMIZATION
    
    @Override
    public double[][][][] getSqrtFactors() {
        // Null until setSqrtFactors runs, which doExpMax triggers when needed.
        return this.sqrtFactors;
    }

    /**
     * May be the per-category scaled copies set by the last rate-variation computation.
     */
    @Override
    public Propagator[] getPropagators() {
        return this.propagators;
    }
    
    /**
     * One iterator per alignment sequence, created in setAlignment and repositioned by
     * inititalizeStates for each column.
     */
    private MovableByteIterator[] residueIterators;

}

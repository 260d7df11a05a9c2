/*
 * Computes the log-likelihood of an alignment on a phylogenetic tree and fits branch lengths,
 * substitution-model parameters and a gamma rate-shape parameter. Scoring needs setTree,
 * setSequences and setAlignment to have run first. setAlignment collapses identical columns into
 * patterns with counts, setSequences maps sequence ids to row indices, and setTree records which
 * node indices are leaves. Each pattern is scored by building leaf states and handing them to a
 * TreeCalculator that shares this object's per-node propagator array. Results are summed as count
 * times log. Fitting either runs expectation-maximisation rounds on the propagators or delegates
 * to a numeric optimiser, then writes the results back into the tree and the propagators.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.Terminator;
import com.zalvevio.api.clc.base.algo.alignment.emodel.calc.TreeCalculator;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.RatePropagator;
import com.zalvevio.api.clc.base.algo.tree.Pattern;
import com.zalvevio.api.clc.base.algo.tree.PatternAndAlignmentPositionProvider;
import com.zalvevio.api.clc.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.api.clc.base.algo.tree.TreeLogLikelihoodCalculator;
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
import com.zalvevio.base.algo.alignment.emodel.rate.ProbabilityState;
import com.zalvevio.base.algo.alignment.emodel.treecalc.TreeCalculatorImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the default implementation of the TreeLogLikelihoodCalculator interface
 */

public class TreeLogLikelihoodCalculatorImpl extends AbstractProgressMeasurable implements TreeLogLikelihoodCalculator {
    public Alignment alignment;
    public Sequence[] sequences;
    private Alphabet alphabet;
    private int alphaSize;
    public PhyloTree tree;
    public Propagator[] propagators;
    protected Joiner joiner;
    protected Terminator terminator;

    /**
     * Maps each sequence's unique id to its position in the sequences array; inititalizeStates
     * uses that position to pick an alignment row iterator, so the sequences order is expected to
     * match the alignment's row order.
     */
    private Map<String, Integer> idToIndex;
    /**
     * Maps each distinct column pattern to the first column where it occurs and how many columns
     * share it; the LinkedHashMap keeps patterns in order of first appearance.
     */
    private Map<Pattern,PatternAndAlignmentPositionProvider> patternNumberToAlignmentPosition;

    /**
     * Node indices of the leaves, in increasing index order, filled by setTree.
     */
    private int[] leafIds;

    private final TreeCalculator treeCalculator;
    /**
     * Expected-count totals summed over all propagators; expMaxUpdate uses them to re-estimate the
     * shared rate matrix.
     */
    private double[][] globalTransitionCounts;
    private double[] globalWaitCounts;
    /**
     * Table of sqrt(pi_i*pi_j/(pi_k*pi_l)) over equilibrium frequencies; built lazily by
     * setSqrtFactors and shared with every propagator.
     */
    public double[][][][] sqrtFactors;
    /**
     * One residue iterator per alignment row, repositioned with moveTo for each column that is
     * scored.
     */
    private MovableByteIterator[] sequenceResidueIterators;

    private boolean useRateVariation = false;
    private int rateCategories  = 1;
    private double gammaDistributionParameter = 1;
    private double estimatedGammaDistributionParameter;
    private boolean optimizeGammaParameter = false;
    private boolean estimateParameters = true;
    /**
     * Set in the constructor from the class of the last propagator; it stays null if that
     * propagator matches none of the listed types.
     */
    private String modelType;

    /**
     * Builds a TreeCalculator over the same propagator array, so later changes to that array are
     * seen by both objects until setPropagators swaps it.
     */
    public TreeLogLikelihoodCalculatorImpl(Propagator[] propagators, Joiner joiner, Terminator terminator) {
        Null.check(propagators, joiner, terminator);
        this.propagators = propagators;
        this.joiner = joiner;
        this.terminator = terminator;
        this.treeCalculator = new TreeCalculatorImpl(propagators, joiner, terminator);
        Propagator propagator = propagators[propagators.length-1];
        if(propagator instanceof JukesCantorRatePropagator)
        	modelType="JC";
        else if(propagator instanceof KimuraRatePropagator)
        	modelType="kimura";
        else if(propagator instanceof HKYRatePropagator)
        	modelType="HKY";
        else if(propagator instanceof GTRRatePropagator)
        	modelType="GTR";
        else if(propagator instanceof FelsensteinPropagator)
        	modelType="F81";
    }
    /**
     * Shares the source's propagator array, joiner and terminator but creates its own
     * TreeCalculator; tree, sequences, alignment, model type and rate settings are not carried
     * over and must be set again.
     */
    public TreeLogLikelihoodCalculatorImpl(TreeLogLikelihoodCalculatorImpl calculator) {
        this.propagators = calculator.propagators;
        this.joiner = calculator.joiner;
        this.terminator = calculator.terminator;
        this.treeCalculator = new TreeCalculatorImpl(propagators, joiner, terminator);
    }

    /**
     * The cast assumes the tree's "branch" annotation is an ArrayAnnotationData; its "Bootstrap"
     * entry is removed before the tree is handed to the calculator.
     */
    public void setTree(PhyloTree tree) {
        this.tree = tree;
        ArrayAnnotationData arrayAnnotData = (ArrayAnnotationData)tree.getAnnotation("branch");
        arrayAnnotData.removeAnnotation("Bootstrap");
        treeCalculator.setTree(tree);
        int countLeaves = 0;
        int nodeCount = tree.getNodeCount();
        // Sizes the leaf array as for a bifurcating tree: a rooted tree with 7 nodes gives (7+1)/2
        // = 4 leaves, and an unrooted tree with 6 nodes gives (6+2)/2 = 4 leaves.
        int leafCount = nodeCount % 2 == 1 ? (nodeCount + 1) / 2: (nodeCount + 2) / 2;
        leafIds = new int[leafCount];
        for (int i = 0; i < nodeCount; i++) {
            PhyloNode node = tree.getNode(i);
            if (node.isLeaf()) {
                leafIds[countLeaves] = i;
                countLeaves++;
            }
        }
    }

    /**
     * If two sequences share a unique id, the later index overwrites the earlier one in the map.
     */
    public void setSequences(Sequence[] sequences) {
        this.sequences = sequences;

        idToIndex = new HashMap<String, Integer>(sequences.length);
        for (int i = 0; i < sequences.length; i++) {
            String seqName = PhyloTools.getUniqueSequenceId(sequences[i]);
            idToIndex.put(seqName, i);
        }
    }

    public Sequence[] getSequences() {
        return sequences;
    }

    /**
     * Takes the alphabet from the first row, then scans every column once and deduplicates
     * patterns by a linear search over the patterns seen so far. For example, columns AAC, AAC,
     * GAC yield two patterns: position 0 with count 2 and position 2 with count 1.
     */
    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
        alphabet = alignment.getSequence(0).getAlphabet();
        alphaSize = alphabet.size();
        patternNumberToAlignmentPosition = new LinkedHashMap<Pattern,PatternAndAlignmentPositionProvider>();

        // These iterators are advanced one step per column by getPattern, so after the loop each
        // one has consumed its row; later readers reposition them with moveTo.
        sequenceResidueIterators = new MovableByteIterator[alignment.getSequenceCount()];
        for (int i = 0; i < sequenceResidueIterators.length; i++)
            sequenceResidueIterators[i] = alignment.getResidueIterator(i);

        for (int alignmentPosition = 0; alignmentPosition < alignment.getLength(); alignmentPosition++) {
            Pattern pattern = new Pattern(getPattern(sequenceResidueIterators));

            boolean isFound = false;
            for (Iterator<Pattern> iter = patternNumberToAlignmentPosition.keySet().iterator(); iter.hasNext(); ) {
                Pattern existingPattern = iter.next();
                if (pattern.isEqual(existingPattern)){
                    PatternAndAlignmentPositionProvider ex = patternNumberToAlignmentPosition.get(existingPattern);
                    ex.setNumberOfPatterns(ex.getNumberOfPatterns()+1);
                    isFound = true;
	        		break;
                }
            }
            if(!isFound) {
                PatternAndAlignmentPositionProvider patternInfo = new PatternAndAlignmentPositionProvider(alignmentPosition, 1);
                patternNumberToAlignmentPosition.put(pattern,patternInfo);
            }
        }
    }

    /**
     * Reads the next residue from every row iterator, advancing each by one; it must be called
     * once per column, in column order, to line up with alignmentPosition.
     */
    private byte[] getPattern(MovableByteIterator[] iterators) {
        byte[] pattern = new byte[alignment.getSequenceCount()];

        for (int i = 0; i < pattern.length; i++)
            pattern[i] = iterators[i].next();

        return pattern;
    }

    /**
     * Returns an array indexed by node id in which only leaf entries are filled; internal entries
     * stay null. Each leaf is matched to a sequence through its attached sequence's unique id, or
     * through its name when no sequence is attached. An unmatched id throws IllegalStateException.
     */
    public State[] inititalizeStates(int position) {
        State[] states = new State[tree.getNodeCount()];

        for (int i = 0; i < leafIds.length; i++) {
            PhyloNode node = tree.getNode(leafIds[i]);
            String seqName;
            if(node.getSeq() == null)
                seqName = node.getSeqName();
            else
                seqName = PhyloTools.getUniqueSequenceId(node.getSeq());
            Integer seqNo = idToIndex.get(seqName);
            if (seqNo == null)
                throw new IllegalStateException("No index found for id " + seqName);

            sequenceResidueIterators[seqNo].moveTo(position);
            byte symbolIndex = sequenceResidueIterators[seqNo].next();

            // An index of -1 becomes an all-ones vector, so every state is equally compatible with
            // that leaf; any other index gets the alphabet's distribution for that symbol.
            if (symbolIndex == -1){ //Unknown Symbol
                double[] dist = new double[alphaSize];
                Arrays.fill(dist,1);
                states[leafIds[i]] = new ProbabilityState(dist);
            }
            else{
                double[] dist = AlphabetTools.getDistribution(alphabet, symbolIndex);
                states[leafIds[i]] = new ProbabilityState(dist); //leaf id
            }
        }
        return states;
    }

    /**
     * Chooses plain scoring with weight 1 or the gamma mixture, according to the useRateVariation
     * flag.
     */
    public double getLogLikelihood() {
        if(!useRateVariation)
        	return getLogLikelihood(1.0);
        else
        	return getLogLikelihoodIncludingRateVariation();
    }

    /**
     * Resets every node state in the calculator to an all-ones vector before setting the leaf
     * states for this column, then scales the tree score by weight.
     */
    public double getLikelihood(int position, double weight) {
        double[] dist = new double[alphaSize];
        Arrays.fill(dist,1);
        treeCalculator.fillStates(new ProbabilityState(dist));
        State[] states = inititalizeStates(position);
        double score = treeCalculator.score(states);
        return weight * score;
    }

    /**
     * Sums count times ln(likelihood) over the patterns. For example, a pattern seen 3 times with
     * likelihood 0.01 adds 3*ln(0.01), about -13.8. Any non-positive likelihood returns negative
     * infinity at once.
     */
    public double getLogLikelihood(double weight) {
        double logLikelihoodValue = 0;

        for (Iterator<PatternAndAlignmentPositionProvider> iter = patternNumberToAlignmentPosition.values().iterator(); iter.hasNext(); ) {
            PatternAndAlignmentPositionProvider info = iter.next();
            double likelihood = getLikelihood(info.getAlignmentPosition(),weight);
            if (likelihood <= 0)
                return Double.NEGATIVE_INFINITY;

            logLikelihoodValue += info.getNumberOfPatterns() * Math.log(likelihood);
        }

        return logLikelihoodValue;
    }

    /**
     * Averages each pattern's likelihood over equally weighted gamma rate categories, each
     * weighted 1/rateCategories, and then sums count times log as above. Per-category propagator
     * copies are built only while scoring the first pattern and are reused for the rest. Each
     * copy's time is branch length times the category rate, so a branch of 0.1 at rate 2.0 gets
     * time 0.2. Because setPropagators swaps in each category's copies, the last category's copies
     * stay installed after the call.
     */
    public double getLogLikelihoodIncludingRateVariation() {
        RateWeights rateWeights = Gamma.getGammaRateWeights(gammaDistributionParameter, rateCategories);
        double logLikelihood = 0;
        ReversibleRatePropagatorImpl[][] propa = new ReversibleRatePropagatorImpl[rateCategories][tree.getNodeCount()];
        boolean isFirst = true;
        for (Iterator<PatternAndAlignmentPositionProvider> iter = patternNumberToAlignmentPosition.values().iterator(); iter.hasNext(); ) {
            PatternAndAlignmentPositionProvider info = iter.next();
            double patternLikelihood = 0;
            for (int i = 0; i < rateCategories; i++) {
            	double rate = rateWeights.rate[i];
            	if(isFirst){
	            	for (int j = 0; j < tree.getNodeCount(); j++){
	            		propa[i][j] = new ReversibleRatePropagatorImpl((ReversibleRatePropagatorImpl)propagators[j]);
	            		propa[i][j].setTime(tree.getNode(j).getBranchLength() * rate, false);
	            	}
            	}
            	setPropagators(propa[i]);
                patternLikelihood += getLikelihood(info.getAlignmentPosition(),1d/(double)rateCategories);
            }
            isFirst=false;
            if (patternLikelihood <= 0) {
                return Double.NEGATIVE_INFINITY;
            }
            logLikelihood += info.getNumberOfPatterns() * Math.log(patternLikelihood);
        }
        return logLikelihood;
    }

    /**
     * Always optimises branch lengths; the model-parameter and gamma flags come from the current
     * settings.
     */
    public void doExpMax(int expMaxIterations, int innerIterations) throws InterruptedException {
    	doExpMax(expMaxIterations,innerIterations,true,estimateParameters,optimizeGammaParameter);
    }

    /**
     * Takes the EM path only without rate variation, with branch lengths optimised and with an
     * equilibrium vector whose length is not 20. Otherwise it runs a numeric optimiser whose
     * result holds branch lengths first, then model parameters. For example, with 7 nodes a GTR
     * result of length 12 gives 12 % 7 = 5 and is read as five rates, while a length of 8 gives 1
     * and is read as one parameter.
     */
    public void doExpMax(int expMaxIterations, int innerIterations,boolean optimizeBranchLengths, boolean optimizeModelParameters, boolean optimizeGammaParameter) throws InterruptedException{
        if(sqrtFactors == null)
            this.setSqrtFactors();

    	int nodeCount = tree.getNodeCount();

        if(!useRateVariation && optimizeBranchLengths && ((ReversibleRatePropagatorImpl)propagators[0]).equiFreq.length != 20){
	        for (int i = 0; i < expMaxIterations; i++) {
	            checkStop();
	            expMaxClear();
	            expMaxAdd();
	            setProgress((double) (i + 1) / expMaxIterations);
	            expMaxUpdate(innerIterations,optimizeBranchLengths,optimizeModelParameters);
	            // Copies each propagator's updated time back into its node's branch length after
	            // every EM round.
	            for(int j=0;j<nodeCount;j++){
	            	PhyloNode node = tree.getNode(j);
	            	node.setBranchLength(((ReversibleRatePropagatorImpl)propagators[j]).getTime());
	            }
	        }
	    }else{
            double[] max = getTreeModelParameterEstimation(optimizeBranchLengths,optimizeModelParameters);
            checkStop();

            // An empty result means there was nothing to optimise; the method returns here, before
            // any write-back or gamma estimation.
            if(max.length==0)
            	return;

            Matrix rateMatrix = null;
             if(optimizeModelParameters){
            	ReversibleRatePropagatorImpl reversibleRatePropagator = (ReversibleRatePropagatorImpl)propagators[propagators.length-1];
            	if(max.length % nodeCount==1)
            		rateMatrix = OneParameterRateMatrix.getRateMatrix(max[max.length-1], reversibleRatePropagator.equiFreq);
            	else if(max.length % nodeCount==5)
            		rateMatrix = GTRRateMatrix.getRateMatrix(max[max.length-5],max[max.length-4],max[max.length-3],max[max.length-2],max[max.length-1], reversibleRatePropagator.equiFreq);
            }

            checkStop();
            if (optimizeBranchLengths || rateMatrix!=null) {
                for (int nodeId = 0; nodeId < nodeCount; nodeId++) {
                	if(rateMatrix!=null)
                		((ReversibleRatePropagator)propagators[nodeId]).setProbMatrix(rateMatrix);

    	            if(optimizeBranchLengths){
    	                tree.getNode(nodeId).setBranchLength(max[nodeId]);
    	                ((ReversibleRatePropagator)propagators[nodeId]).setTime(max[nodeId],false);
    	            }
                }
            }
            checkStop();
            // Reinstalls the array so the tree calculator uses the updated propagators.
            setPropagators(propagators);

            if(optimizeGammaParameter){
            	estimatedGammaDistributionParameter = getGammaParameterMaximizingLogLikelihood();
            	setGammaDistributionParameter(estimatedGammaDistributionParameter);
            }
            setProgress(1);
        }
    }

    /**
     * Must run before expMaxAdd in each round; it zeroes the global totals and each propagator's
     * expected-count accumulators.
     */
    public void expMaxClear() {
        globalTransitionCounts = new double[alphaSize][alphaSize];
        globalWaitCounts = new double[alphaSize];

        for (int i = 0; i < propagators.length; i++)
            ((RatePropagator)propagators[i]).expMaxClear();
    }

    public void expMaxAdd() {
    	expMaxAddIncludingRateVariation(1);
    }

    /**
     * For each pattern, calcUp runs first so the root state can be terminated into the pattern
     * likelihood ll. calcDown then supplies each node's bottom-down and top-up states. Every
     * propagator accumulates expected counts from these, weighted by the pattern count times
     * rateWeight.
     */
    private void expMaxAddIncludingRateVariation(double rateWeight) {
        for (Iterator<PatternAndAlignmentPositionProvider> iter = patternNumberToAlignmentPosition.values().iterator(); iter.hasNext();) {
            PatternAndAlignmentPositionProvider info = iter.next();
            State[] States = inititalizeStates(info.getAlignmentPosition());

            double[] dist = new double[alphaSize];
            Arrays.fill(dist,1);
            treeCalculator.fillStates(new ProbabilityState(dist));

            treeCalculator.calcUp(States);
            double ll = terminator.terminate(treeCalculator.getTopDownState(tree.getRoot().getId()));
            treeCalculator.calcDown(States);

            for (int n = 0; n < tree.getNodeCount(); n++) {
                RatePropagator ratePropagator = (RatePropagator)propagators[n];
                ratePropagator.expMaxAdd(treeCalculator.getBottomDownState(n),
                        treeCalculator.getTopUpState(n), ll, info.getNumberOfPatterns() * rateWeight);
            }
        }
    }


    public void expMaxUpdate(int innerIterations) {
        expMaxUpdate(innerIterations,true,true);
    }

    /**
     * Wait totals are recomputed in every inner iteration from the propagators' current times,
     * while transition totals are gathered only in the first and reused. One rate matrix, computed
     * from the first propagator in that iteration, is given to all propagators. When model
     * parameters are fixed, each time is re-set to its current value instead.
     */
    public void expMaxUpdate(int innerIterations,boolean optimizeBranchLengths,boolean optimizeModelParameters) {
        for (int i = 0; i < innerIterations; i++) {
        	setGlobalWaitCounts();
            if (i == 0)
                setGlobalTransitionCounts();

            SimpleMatrix rateMatrix = null;

            for (int n = 0; n < propagators.length; n++) {
                RatePropagator ratePropagator = (RatePropagator)propagators[n];
                if(optimizeBranchLengths)
                	ratePropagator.expMaxUpdate();
                if(optimizeModelParameters){
	                if (rateMatrix == null)
	                    rateMatrix = (SimpleMatrix)ratePropagator.getUpdatedRateMatrix(globalTransitionCounts, globalWaitCounts);
	                ratePropagator.setProbMatrix(rateMatrix);
                }else{
	                ((ReversibleRatePropagator) ratePropagator).setTime(ratePropagator.getTime(), false);
                }
            }
        }
    }

    /**
     * Sums each propagator's local wait counts scaled by its time; propagators with time below
     * 1e-10 contribute nothing.
     */
    private void setGlobalWaitCounts() {
        globalWaitCounts = new double[alphaSize];

        for (int n = 0; n < propagators.length; n++) {
            RatePropagator ratePropagator = (RatePropagator)propagators[n];
            double time = ratePropagator.getTime();
            if(time < 1e-10) continue;

            for (int j = 0; j < alphaSize; j++) {
                globalWaitCounts[j] += ratePropagator.getLocalWaitCount(j) * time;
            }
        }
    }

    /**
     * Sums the local transition counts of every propagator into one alphaSize by alphaSize table.
     */
    private void setGlobalTransitionCounts() {
        globalTransitionCounts = new double[alphaSize][alphaSize];

        for (int n = 0; n < propagators.length; n++) {
            RatePropagator ratePropagator = (RatePropagator)propagators[n];

            for (int j = 0; j < alphaSize; j++) {
                for (int k = 0; k < alphaSize; k++) {
                    globalTransitionCounts[j][k] += ratePropagator.getLocalTransitionCount(j, k);
                }
            }
        }
    }

    private double getGammaParameterMaximizingLogLikelihood(){
        RateVariationFunction rateFunction = new RateVariationFunction(this);
        return rateFunction.getGammaParameterMaximizingLogLikelihood();
    }
    /**
     * Builds the optimiser's starting vector: one branch length per node, with negative lengths
     * replaced by 0, followed by model parameters. GTR contributes five values, in the order of
     * entries (1,3), (0,3), (2,3), (0,1) and (1,2), each divided by the column state's frequency.
     * JC and F81 contribute none. Other models contribute one value, entry (0,2) over pi_2, so 0.5
     * with pi_2 = 0.25 gives 2.0. A zero frequency yields 0.
     */
    private double[] getTreeModelParameterEstimation(boolean optimizeBranchLengths,boolean optimizeModelParameters) {
        int nodeCount = tree.getNodeCount();


        List<Double> par = new ArrayList<Double>();
        int dimension = 0;
        if(optimizeBranchLengths){
	        for(int id=0;id<nodeCount;id++){
	            if(tree.getNode(id).getBranchLength()>=0)
	            	par.add(tree.getNode(id).getBranchLength());
	            else
	            	par.add(0.0);
	        }
	        dimension = nodeCount;
        }

        if(optimizeModelParameters){
        	ReversibleRatePropagatorImpl propagator = (ReversibleRatePropagatorImpl)propagators[propagators.length-1];
        	Matrix rateMatrix = propagator.rateMatrix;
        	double[] equiFreq = propagator.equiFreq;
	        if(modelType.equalsIgnoreCase("GTR")){
	        	par.add(equiFreq[3] != 0 ? rateMatrix.getEntry(1, 3)/equiFreq[3]:0);
	        	par.add(equiFreq[3] != 0 ? rateMatrix.getEntry(0, 3)/equiFreq[3]:0);
	        	par.add(equiFreq[3] != 0 ? rateMatrix.getEntry(2, 3)/equiFreq[3]:0);
	        	par.add(equiFreq[1] != 0 ? rateMatrix.getEntry(0, 1)/equiFreq[1]:0);
	        	par.add(equiFreq[2] != 0 ? rateMatrix.getEntry(1, 2)/equiFreq[2]:0);
	            dimension += 5;
	        }else if(modelType.equalsIgnoreCase("JC") || modelType.equalsIgnoreCase("F81")){
	        	dimension += 0;
	        }else{
	        	par.add(equiFreq[2] != 0 ? rateMatrix.getEntry(0, 2)/equiFreq[2]:0);
	            dimension += 1;
	        }
        }
        // Dimension matches the number of values added above, so par fills x exactly.
        double[] x = new double[dimension];
        int q= 0;
        for(Iterator<Double> iterator=par.iterator();iterator.hasNext();){
    		x[q++] = iterator.next();
        }

        TreeModelParameterFunction modelFunction = new TreeModelParameterFunction(this,dimension,optimizeBranchLengths,optimizeModelParameters,progressMeasurer);
        return modelFunction.getOptimizedTreeModelParameters(x);
    }

    public TreeCalculator getTreeCalculator() {
        return treeCalculator;
    }

    public int getAlphaSize() {
        return alphaSize;
    }

    public int getAlignmentLength(){
    	return alignment.getLength();
    }

    /**
     * Returns the live array, which is replaced whenever wait totals are recomputed.
     */
    public double[] getGlobalWaitCounts(){
    	return globalWaitCounts;
    }

    /**
     * Returns the map itself, so changes made by the caller alter which patterns are scored.
     */
    public Map<Pattern,PatternAndAlignmentPositionProvider> getPatternNumberToAlignmentPosition(){
    	return patternNumberToAlignmentPosition;
    }
    public Map<String, Integer> getIdToIndex(){
    	return idToIndex;
    }
    public double getGammaDistributionParameter(){
    	return gammaDistributionParameter;
    }
    public boolean isUseRateVariation(){
    	return useRateVariation;
    }
    public boolean isEstimateGammaParameter(){
    	return optimizeGammaParameter;
    }
    public boolean isEstimateModelParameters(){
    	return estimateParameters;
    }
    public int getRateCategories(){
    	return rateCategories;
    }
    /**
     * Fills an alphaSize^4 table, 256 entries for a four-letter alphabet, from the first
     * propagator's frequencies and hands it to every propagator. With pi = (0.1, 0.2, 0.3, 0.4),
     * entry [2][3][0][1] is sqrt(0.12/0.02), about 2.449.
     */
    public void setSqrtFactors(){
    	sqrtFactors = new double[alphaSize][alphaSize][alphaSize][alphaSize];
        double[] equiFreq = ((ReversibleRatePropagatorImpl)propagators[0]).equiFreq;

        for (int i = 0; i < alphaSize; i++) {
            for (int j = 0; j < alphaSize; j++){
                for (int k = 0; k < alphaSize; k++) {
                    for (int l = 0; l < alphaSize; l++) {
                    	sqrtFactors[i][j][k][l] = Math.sqrt(equiFreq[i]*equiFreq[j]/(equiFreq[k]*equiFreq[l]));
                    }
                }
            }
        }

        for (int i = 0; i < propagators.length; i++)
        	((ReversibleRatePropagator)propagators[i]).setSqrtFactors(sqrtFactors);
    }

    /**
     * Updates both this object and the tree calculator, so scoring and EM use the same array.
     */
    public void setPropagators(Propagator[] propagators){
    	this.propagators = propagators;
    	this.treeCalculator.setPropagators(propagators);
    }
    /**
     * Chooses whether getLogLikelihood and doExpMax use the gamma mixture.
     */
    public void setUseDifferentRates(boolean useDifferentRates){
    	this.useRateVariation = useDifferentRates;
    }
    /**
     * Number of equally weighted gamma categories used by the mixture scoring.
     */
    public void setRateCategories(int rateCategories){
    	this.rateCategories = rateCategories;
    }
    public void setOptimizeGammaParameter(boolean optimizeGammaParameter){
    	this.optimizeGammaParameter = optimizeGammaParameter;
    }

    public void setEstimateSubstitutionRateParameters(boolean estimateParameters){
    	this.estimateParameters = estimateParameters;
    }
    /**
     * Shape parameter passed to the gamma rate-weight computation during mixture scoring.
     */
    public void setGammaDistributionParameter(double alpha){
    	this.gammaDistributionParameter = alpha;
    }
    /**
     * Holds the value found by the last gamma optimisation in doExpMax; it is 0 until one has run.
     */
    public double getEstimatedGammaDistributionParameter(){
    	return estimatedGammaDistributionParameter;
    }
    public PhyloTree getTree(){
    	return tree;
    }
    public Alignment getAlignment(){
    	return alignment;
    }
    public double[][][][] getSqrtFactors(){
    	return sqrtFactors;
    }
    public Propagator[] getPropagators(){
    	return propagators;
    }
}

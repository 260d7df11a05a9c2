package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.GraphDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.PosteriorDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.ExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.OverallExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.Hmm;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.HmmTransition;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.KeyValue;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraph;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraphEdgeBlue;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraphPath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Probability calculator for a whole HMM. Each state's own calculator supplies per-position
 * values, and this class combines them through the HMM transitions for forward, backward and
 * Viterbi passes. It also feeds posterior and expectation-maximization data back to the
 * transitions and to the state calculators.
 */
public class HmmCalculator extends AbstractProbabilityCalculator implements OverallExpectationMaximizer
{
    /** HMM for which probability is calculated */
    private final Hmm hmm;

    /** Caches the forward update matrices, keyed by the map array of a position */
    private final Map<KeyValue,double[][]> forwardUpdateInfo;

    /** Caches the backward update matrices, keyed by the map array of a position */
    private final Map<KeyValue,double[][]> backwardUpdateInfo;

    private Map<KeyValue, SimpleMatrix> viterbiUpdateInfo;


    // Used to store intermediate results in the calculation of probabilities
    private double[][] updateMatrix = null;
    private double[][] forwardBeforeTransitions;
    private double[][] forwardAfterTransitions;
    private double[][] backwardBeforeTransitions;
    private double[][] backwardAfterTransitions;
    private double[][] viterbiBeforeTransitions;
    private double[][] viterbiAfterTransitions;

    /** Stores the Probability Calculators for the states */
    private final ProbabilityCalculator[] stateCalculator;

    private SimpleMatrix transitionMatrix=null;

    private  SimpleMatrix zeroCorrectionMatrix=null;

    /**
     * Creates a new HMMCalculator
     * @param hmm  The Hmm
     * @param dataObject  The SequentialDataObject to be used by the ProbabilityCalculator.
     */
    public HmmCalculator(Hmm hmm, SequentialDataObject dataObject)
    {
        this.hmm = hmm;
        stateCalculator = new ProbabilityCalculator[hmm.getStateCount()];
        for(int state = 0; state < hmm.getStateCount(); state++) {
            stateCalculator[state] = hmm.getState(state).getModel().getCompatibleCalculator(dataObject);
        }
        transitionMatrix=hmm.getTransitionMatrix();
        zeroCorrectionMatrix= new SimpleMatrix(transitionMatrix.numRows());
        forwardUpdateInfo = new HashMap<KeyValue,double[][]>();
        backwardUpdateInfo = new HashMap<KeyValue,double[][]>();

    }

    /**
    * @return The Hmm
    */
    public Hmm getHmm()
    {
        return hmm;
    }
    
    /**
     * Sets the dataObject to be used by the probability calculator.
     * @param dataObject
     */
    @Override
    public void setDataObject(SequentialDataObject dataObject)
    {
        super.setDataObject(dataObject);

        // We also need to set the data object on the ProbabilityCalculators in our stateCalculator.
        int numStates = hmm.getStateCount();
        for (int i=0; i<numStates; i++){
            stateCalculator[i].setDataObject(dataObject);
        }
    }


    /**
     * Returns the total probability of a zero length sequence
     * @return The zero length probability
     */
    @Override
    public double getZeroLengthProbability()
    {
        int numStates = hmm.getStateCount();
        int startState = hmm.getStartState();
        int endState = hmm.getEndState();
        double[] src = new double[numStates];
        double[] dst = new double[numStates];
        src[startState] = 1.0;
        dst[startState] = stateCalculator[startState].getZeroLengthProbability();
        // Here the local dst is passed as the array to correct, so dst[endState] ends up as the
        // corrected end-state value. With a null data object, the cache key is null.
        doTransitionsForward(dst, src, 0);
        return dst[endState];
    }

    /**
     * Initializes the calculation of the forward probabilities. After a call to initializeForward the return value
     * of calculateProbabilityForward should be the probability of the positions 0..<position>
     * @param position
     */
    @Override
    public void initializeForward(int position)
    {
        super.initializeForward(position);

        // calls initializeForward for all the stateCalculators
        int numStates=hmm.getStateCount();
        for(int i=0;i<numStates;i++)
        {
            stateCalculator[i].initializeForward(position);
        }

        int length = dataObject.getLength();
        // The arrays are indexed [position][state], with one extra row so that positions 0..length
        // all fit. They must start at zero because the transition step only adds into them.
        this.forwardBeforeTransitions = new double[length+1][hmm.getStateCount()];
        this.forwardAfterTransitions = new double[length+1][hmm.getStateCount()];

    }

    /**
     * After a call to initializeForward the return value of calculateProbabilityForward should be the probability
     * of the positions 0..<position>
     * Calls to this method must be made with position 0, followed by 1, etc.
     * @param position
     * @return The forward-calculated probability from position 0..position
     */
    @Override
    public double calculateProbabilityForward(int position)
    {
        super.checkCalculateForward(position);
        int numStates = hmm.getStateCount();

        for (int state=0; state<numStates; state++){
            ProbabilityCalculator stateCalc = stateCalculator[state];
            // This adds rather than assigns, so any value already stored at this position by
            // setProbabilityForward is kept.
            forwardBeforeTransitions[position][state]+=stateCalc.calculateProbabilityForward(position);
        }
        doTransitionsForward(position);

        return forwardBeforeTransitions[position][hmm.getEndState()];
    }

    /**
     * After a call to setProbabilityForward, a call to calculateProbabilityForward(position+1) should
     * yield the probability of positions 0..&lt;position+1&gt; given the probabiliy of 0..&lt;position&gt; was set
     * with this method...
     * @param position
     * @param probability
     */
    @Override
    public void setProbabilityForward(int position, double probability)
    {
        // Probability is injected into the start state at this position. The start state's
        // zero-length value feeds the correction, and its transitions spread the mass to the other
        // states.
        super.setProbabilityForward(position, probability);

        int numStates = hmm.getStateCount();
        double[] src = new double[numStates];
        double[] dst = new double[numStates];
        int startState = hmm.getStartState();
        src[startState] = probability;
        dst[startState] = probability * stateCalculator[startState].getZeroLengthProbability();

        doTransitionsForward(dst, src, position);
        for(int state = 0; state < numStates; state++) {
            forwardBeforeTransitions[position][state] += dst[state];
            forwardAfterTransitions[position][state] += src[state];
        }
        // What has arrived at each state after transitions becomes that state calculator's entry
        // probability at this position.
        for(int state = 0; state < numStates; state++) {
            stateCalculator[state].setProbabilityForward(position, forwardAfterTransitions[position][state]);
        }

    }

    private void doTransitionsForward(int position)
    {
        doTransitionsForward(forwardBeforeTransitions[position], forwardAfterTransitions[position], position);
    }
    
    /**
     * Writes its results into both arrays. src is overwritten with the value after zero-length
     * paths are accounted for, and dst is added to, not assigned. Callers must therefore pass a
     * dst that holds only what should be kept.
     */
    private void doTransitionsForward(double[] src, double[] dst, int position)
    {
        // The original values are needed for the product below, because src is rewritten state by
        // state.
        double[] temp = src.clone();
        KeyValue key = null;
        // With no data object the key stays null. HashMap accepts a null key, so that case is
        // cached like any other. Otherwise the data object must be a PosteriorDataObject, or the
        // cast throws.
        if(this.dataObject != null) {
            double[] mapArray = ((PosteriorDataObject)this.dataObject).getMapArray(position);
            key = new KeyValue(mapArray);
        }
        // Positions with equal map arrays share one cached update matrix. The cache is only valid
        // while the transition matrix is unchanged, which is why expMaxUpdate clears it.
        if(!this.forwardUpdateInfo.containsKey(key)) {
            for(int i = 0; i < this.transitionMatrix.numRows(); i++) {
                this.zeroCorrectionMatrix.setEntry(i, i, this.stateCalculator[i].getZeroLengthProbability(position));
            }
            SimpleMatrix identityMatrix = new SimpleMatrix(hmm.getStateCount());
            // (I - T*Z)^-1 is the sum of the series I + T*Z + (T*Z)^2 + ..., which covers any
            // number of steps through states that emit nothing at this position. For example, one
            // state with a self-loop of 0.5 and zero-length probability 0.4 gives 1/(1 - 0.2) =
            // 1.25, so 0.8 becomes 1.0.
            updateMatrix = identityMatrix.difference(transitionMatrix.product(zeroCorrectionMatrix)).getInverse();
            
            // If the inversion fails, retry with the matrix scaled by increasing and decreasing powers of ten
            int matrixKind = -1;
            int currentKind = 0;
            // Since (c*A)^-1 = A^-1 / c, an inverse found for the matrix scaled by c = 10^k is
            // multiplied by the same 10^k to get back A^-1. For example, if A*100 inverts to B,
            // then A^-1 = 100*B. Exponents are tried as 0, -1, 1, -2, 2, ... until an inversion
            // succeeds.
            while(updateMatrix == null) {
                matrixKind++;
                updateMatrix = identityMatrix.difference(transitionMatrix.product(zeroCorrectionMatrix)).product(NumericTools.pow10(matrixKind)).getInverse();
                if((updateMatrix == null)) {
                    currentKind--;
                    updateMatrix = identityMatrix.difference(transitionMatrix.product(zeroCorrectionMatrix)).product(NumericTools.pow10(currentKind)).getInverse();
                    if(updateMatrix != null) {
                        for(int i = 0; i < updateMatrix.length; i++) {
                            for(int j = 0; j < updateMatrix[i].length; j++) {
                                updateMatrix[i][j] = updateMatrix[i][j]*NumericTools.pow10(currentKind);
                            }
                        }
                    }
                } else {
                    for(int i = 0; i < updateMatrix.length; i++) {
                        for(int j = 0; j < updateMatrix[i].length; j++) {
                            updateMatrix[i][j] = updateMatrix[i][j]*NumericTools.pow10(matrixKind);
                        }
                    }
                    break;
                }
            }
            this.forwardUpdateInfo.put(key, updateMatrix);
        } else {
            updateMatrix = this.forwardUpdateInfo.get(key);
        }
        for(int state = 0; state < this.hmm.getStateCount(); state++) {
            double value = 0;
            for(int from = 0; from < this.hmm.getStateCount(); from++) {
                // This multiplies the row vector by the matrix (temp times update): the mass from
                // each source state is spread to every state it can reach through zero-length
                // steps.
                value += updateMatrix[from][state] * temp[from];
            }
            src[state] = value;
        }

        // Do transitions
        int numTransitions= hmm.getTransitionCount();
        for (int trans=0; trans<numTransitions; trans++){
            HmmTransition t = hmm.getTransition(trans);
            // Transitions go from the source state's corrected value into the destination state's
            // accumulator.
            double probability = src[t.getSrcState()] * t.getProbability();
            dst[t.getDstState()] += probability;
        }


    }


    /**
     * Initializes the calculation of the backward probabilities. After a call to initializeBackward the return value
     * of calculateProbabilityBackward should be the probability of the positions <position>..<length>
     * @param position
     */
    @Override
    public void initializeBackward(int position)
    {
        // Only the scratch reference is dropped. The cached backward matrices remain until
        // expMaxUpdate clears them.
        updateMatrix = null;
        super.initializeBackward(position);
        int numStates=hmm.getStateCount();
        for(int i=0;i<numStates;i++)
        {
            stateCalculator[i].initializeBackward(position);
        }

        int length = dataObject.getLength();
        this.backwardBeforeTransitions = new double[length+1][hmm.getStateCount()];
        this.backwardAfterTransitions = new double[length+1][hmm.getStateCount()];
    }

    /**
     * After a call to initializeBackward, a call to calculateProbabilityBackward(position) should yield
     * the probability of the positions <position>..<length>.
     * Calls to this method must be made with position=length, followed by position=length-1, ...
     * @param position
     * @return The backward-calculated probability from position <position>..<length>
     */
    @Override
    public double calculateProbabilityBackward(int position)
    {
        super.checkCalculateBackward(position);
        int numStates=hmm.getStateCount();

        for (int state=0; state<numStates; state++){
            ProbabilityCalculator stateCalc = stateCalculator[state];
            backwardBeforeTransitions[position][state]+=stateCalc.calculateProbabilityBackward(position);
        }

        doTransitionsBackward(position);

        // The start state's value is the probability of the remaining positions.
        return backwardBeforeTransitions[position][hmm.getStartState()];
    }

    /**
     * After a call to setProbabilityBackward, a call to calculateProbabilityBackward(position-1) should
     * yield the probability of positions <position-1>..<length> given the probability of <position>..<length>
     * was set with this method...
     * @param position
     * @param probability
     */
    @Override
    public void setProbabilityBackward(int position, double probability)
    {
        super.setProbabilityBackward(position, probability);

        int numStates = hmm.getStateCount();
        double[] src = new double[numStates];
        double[] dst = new double[numStates];
        int endState = hmm.getEndState();
        // The end state takes the given probability, because the backward pass enters the model
        // from its end.
        src[endState] = probability;
        dst[endState] = probability * stateCalculator[endState].getZeroLengthProbability();
        doTransitionsBackward(dst, src, position);

        for(int state = 0; state < numStates; state++) {
            backwardBeforeTransitions[position][state] += dst[state];
            backwardAfterTransitions[position][state] += src[state];
        }

        for(int state = 0; state < numStates; state++) {
            stateCalculator[state].setProbabilityBackward(position, backwardAfterTransitions[position][state]);
        }

    }

    private void doTransitionsBackward(int position)
    {
        doTransitionsBackward(backwardBeforeTransitions[position], backwardAfterTransitions[position], position);
    }

    /**
     * This mirrors the forward step with the product taken in the other order, and the update
     * applied as matrix times column vector. Transitions carry mass from the destination state
     * back to the source state.
     */
    private void doTransitionsBackward(double[] src, double[] dst, int position)
    {
        double[] temp = src.clone();
        KeyValue key = null;
        if(this.dataObject != null) {
            double[] mapArray = ((PosteriorDataObject)this.dataObject).getMapArray(position);
            key = new KeyValue(mapArray);
        }
        if(!this.backwardUpdateInfo.containsKey(key)) {
            for(int i = 0; i < this.transitionMatrix.numRows(); i++) {
                this.zeroCorrectionMatrix.setEntry(i, i, this.stateCalculator[i].getZeroLengthProbability(position));
            }
            SimpleMatrix identityMatrix = new SimpleMatrix(hmm.getStateCount());
            // The backward update uses productLeft in place of product, so it is not the same
            // matrix as the forward one and is kept in a separate cache.
            updateMatrix = identityMatrix.difference(transitionMatrix.productLeft(zeroCorrectionMatrix)).getInverse();
            
            // If the inversion fails, retry with the matrix scaled by increasing and decreasing powers of ten
            int matrixKind = -1;
            int currentKind = 0;
            while(updateMatrix == null) {
                matrixKind++;
                updateMatrix = identityMatrix.difference(transitionMatrix.productLeft(zeroCorrectionMatrix)).product(NumericTools.pow10(matrixKind)).getInverse();
                if((updateMatrix == null)) {
                    currentKind--;
                    updateMatrix = identityMatrix.difference(transitionMatrix.productLeft(zeroCorrectionMatrix)).product(NumericTools.pow10(currentKind)).getInverse();
                    if(updateMatrix != null) {
                        for(int i = 0; i < updateMatrix.length; i++) {
                            for(int j = 0; j < updateMatrix[i].length; j++) {
                                updateMatrix[i][j] = updateMatrix[i][j]*NumericTools.pow10(currentKind);
                            }
                        }
                    }
                } else {
                    for(int i = 0; i < updateMatrix.length; i++) {
                        for(int j = 0; j < updateMatrix[i].length; j++) {
                            updateMatrix[i][j] = updateMatrix[i][j]*NumericTools.pow10(matrixKind);
                        }
                    }
                    break;
                }
            }
            this.backwardUpdateInfo.put(key, updateMatrix);
        } else {
            updateMatrix = this.backwardUpdateInfo.get(key);
        }
        for(int state = 0; state < this.hmm.getStateCount(); state++) {
            double value = 0;
            for(int from = 0; from < this.hmm.getStateCount(); from++) {
                value += updateMatrix[state][from] * temp[from];
            }
            src[state] = value;
        }

        // Do transitions
        int numTransitions= hmm.getTransitionCount();
        for (int trans=0; trans<numTransitions; trans++){
            HmmTransition t = hmm.getTransition(trans);
            double probability = src[t.getDstState()] * t.getProbability();
            dst[t.getSrcState()] += probability;
        }
    }

    /**
     * Initializes the Viterbi calculation of probability. After a call to initializeViterbi the return value
     * of calculateViterbiProbability should be the probability of positions 0..&lt;position&gt;
     * @param position The position to initialize Viterbi forward to
     */
    @Override
    public void initializeViterbi(int position)
    {
        super.initializeViterbi(position);
        int numStates=hmm.getStateCount();
        for(int i=0;i<numStates;i++)
        {
            stateCalculator[i].initializeViterbi(position);
        }

        int length = dataObject.getLength();
        // The Viterbi cache is recreated on every initialization, so expMaxUpdate does not need to
        // clear it.
        this.viterbiUpdateInfo = new HashMap<KeyValue, SimpleMatrix>();
        this.viterbiBeforeTransitions = new double[length+1][hmm.getStateCount()];
        this.viterbiAfterTransitions = new double[length+1][hmm.getStateCount()];
    }

    /**
     * After a call to initializeViterbi, the return value of calculateViterbiProbability should be the Viterbi
     * probability of the positions 0..&lt;position&gt;
     * Calls to this method must be made with position 0, followed by 1, etc.
     * @param position
     * @return The probability
     */
    @Override
    public double calculateViterbiProbability(int position)
    {
        super.checkCalculateViterbi(position);
        int numStates = hmm.getStateCount();

        for (int state=0; state<numStates; state++){
            ProbabilityCalculator stateCalc = stateCalculator[state];
            // This assigns rather than adds, unlike the forward and backward passes.
            viterbiBeforeTransitions[position][state] = stateCalc.calculateViterbiProbability(position);
        }
        doTransitionsViterbi(position);

        return viterbiBeforeTransitions[position][hmm.getEndState()];

    }


    @Override
    public void setProbabilityViterbi(int position, double probability)
    {
        super.setProbabilityViterbi(position, probability);

        int numStates = hmm.getStateCount();
        double[] src = new double[numStates];
        double[] dst = new double[numStates];
        int startState = hmm.getStartState();
        src[startState] = probability;
        dst[startState] = probability * stateCalculator[startState].getZeroLengthProbability();

        doTransitionsViterbi(dst, src, position);
        for(int state = 0; state < numStates; state++) {
            // Viterbi keeps the best single value per state instead of summing, so values from
            // different entries are combined with max.
            viterbiBeforeTransitions[position][state] = Math.max(viterbiBeforeTransitions[position][state],dst[state]);
            viterbiAfterTransitions[position][state] = Math.max(viterbiAfterTransitions[position][state],src[state]);
        }
        for(int state = 0; state < numStates; state++) {
            stateCalculator[state].setProbabilityViterbi(position, viterbiAfterTransitions[position][state]);
        }
    }


    private void doTransitionsViterbi(int position)
    {
        doTransitionsViterbi(viterbiBeforeTransitions[position], viterbiAfterTransitions[position],position);

    }

    private void doTransitionsViterbi(double[] src, double[] dst, int position)
    {
        //clone-method used so src can be overwritten while the original values are read
        double[] temp = src.clone();
        KeyValue key = null;
        if(this.dataObject != null) {
            double[] mapArray = ((PosteriorDataObject)this.dataObject).getMapArray(position);
            key = new KeyValue(mapArray);
        }
        //caches the zero-length corrected transition matrix per key
        if(this.viterbiUpdateInfo.containsKey(key)) {
            // This assigns the transitionMatrix field itself, not a local copy. expMaxUpdate and
            // later calls read the field.
            transitionMatrix = this.viterbiUpdateInfo.get(key);
        } else {
            for(int i = 0; i < this.transitionMatrix.numRows(); i++) {
                this.zeroCorrectionMatrix.setEntry(i, i, this.stateCalculator[i].getZeroLengthProbability(position));
            }
            transitionMatrix = (SimpleMatrix)transitionMatrix.product(zeroCorrectionMatrix);
            this.viterbiUpdateInfo.put(key, transitionMatrix);
        }

        // Best probability over paths of up to five zero-length steps through the corrected transition matrix
        for(int to = 0; to < transitionMatrix.numRows(); to++) {
            double max = 0;
            for(int from = 0; from < transitionMatrix.numRows(); from++) {
                SimpleMatrix vitMatrix = new SimpleMatrix(transitionMatrix.numRows());
                max = Math.max(vitMatrix.getEntry(from, to) * temp[from], max);
                for(int loopCorrection = 0; loopCorrection < 5; loopCorrection++) {
                    vitMatrix = (SimpleMatrix)vitMatrix.productLeft(transitionMatrix);
                    max = Math.max(vitMatrix.getEntry(from, to) * temp[from], max);
                }
            }
            src[to] = max;
        }

        // Do transitions
        int numTransitions= hmm.getTransitionCount();
        for (int trans=0; trans<numTransitions; trans++){
            HmmTransition t = hmm.getTransition(trans);
            double probability = src[t.getSrcState()] * t.getProbability();
            dst[t.getDstState()] += probability;
        }
    }


    /**
     * Returns -1 when no transition leads into dstState, and that is what ends the traceback in
     * getBestPath. Because the best value starts at -1, any incoming transition is chosen, even
     * one whose probability is 0. On ties the first transition wins.
     */
    public  int getBestSourceState(int dstState, int position){
        int bestSourceState=-1;
        double bestSourceStateProb=-1;


        for (int i=0; i<hmm.getTransitionCount(); i++){
            HmmTransition trans=hmm.getTransition(i);
            if (trans.getDstState()== dstState){
                double prob = viterbiBeforeTransitions[position][trans.getSrcState()]*trans.getProbability();
                if (prob>bestSourceStateProb){
                    bestSourceStateProb=prob;
                    bestSourceState=trans.getSrcState();
                }
            }
        }

        return bestSourceState;
    }

    @Override
    public int getBestPath(List<PathInformation> dst, int position){
        // Every piece is inserted at index 0, so the finished list runs from EVENT_ENTERED to
        // EVENT_EXITED even though it is built from the end state backwards.
        dst.add(0, new PathInformation(PathInformation.EVENT_EXITED, hmm, position));

        int endState=hmm.getEndState();
        while (endState!=-1){
            // Each state calculator prepends its own part of the path and returns the position
            // where that part starts, and the next source state is looked up at that position.
            position=stateCalculator[endState].getBestPath(dst,position);
            endState = getBestSourceState(endState, position);
        }

        dst.add(0, new PathInformation(PathInformation.EVENT_ENTERED, hmm, position));
        return position;
        
    }

    

    

    /**
     * Returns the total probability for being in state <state> in position <position>, using the forward
     * probability after transitions and the backward probability before transitions
     * @param position
     * @param state
     * @return State probability
     */
    public double getTotalBeforeStateProbability(int position, int state)
    {
        // This is the posterior mass in the state, before division by the total probability.
        return forwardAfterTransitions[position][state]*backwardBeforeTransitions[position][state];
    }

    /**
     * Returns the total probability for being in state <state> in position <position>, using the forward
     * probability before transitions and the backward probability after transitions
     * @param position
     * @param state
     * @return State probability
     */
    public double getTotalAfterStateProbability(int position, int state)
    {
        return forwardBeforeTransitions[position][state]*backwardAfterTransitions[position][state];
    }

    /**
     * Returns the total probability for transition <transition> at position <position>
     * @param position
     * @param transition
     * @return Transition probability
     */
    public double getTotalTransitionProbability(int position, int transition)
    {
        HmmTransition t=hmm.getTransition(transition);

        // This is the expected use of the transition at this position, before division by the
        // total probability.
        return forwardBeforeTransitions[position][t.getSrcState()]
            *t.getProbability()*backwardBeforeTransitions[position][t.getDstState()];
    }

    /**
     * Clears expectation-maximization data on all transitions, and on the state calculators which are
     * ExpectationMaximizers
     */
    @Override
    public void expMaxClear()
    {
        int i;
        for (i=0; i<hmm.getTransitionCount(); i++)
        {
            hmm.getTransition(i).expMaxClear();
        }

        for (i=0; i<hmm.getStateCount(); i++){
            ProbabilityCalculator stateCalc = stateCalculator[i];
            if (stateCalc instanceof ExpectationMaximizer){
                ((ExpectationMaximizer) stateCalc).expMaxClear();
            }
        }
    }

    /**
     * Adds expectation-maximization data for the calculator, and all states, including transitions
     * @param singleProb
     * @param total
     */
    @Override
    public void expMaxAdd(double singleProb, double total){
        // A total of zero would make every division below undefined, so nothing is added.
        if ( total == 0.0 ){
            return;
        }

        for (int i=0; i<hmm.getStateCount(); i++){

            ProbabilityCalculator stateCalc = stateCalculator[i];

            if (stateCalc instanceof PositionExpectationMaximizer){
                if (dataObject instanceof GraphDataObject){
                    addCombinedPosteriorAndExpMax(i, total, singleProb, "expMax");
                }
                else{

                    // This runs to length inclusive, covering every row of the forward and
                    // backward arrays.
                    for (int j=0; j<=dataObject.getLength(); j++){
                        double state_prob = getTotalBeforeStateProbability(j, i) / total;

                        if ( state_prob != 0.0 ){
                            ((PositionExpectationMaximizer) stateCalc).expMaxAdd(j, state_prob*singleProb);
                        }
                    }
                }
            }
            else if (stateCalc instanceof OverallExpectationMaximizer){
                ((OverallExpectationMaximizer) stateCalc).expMaxAdd(singleProb, total);
            }

            for (HmmTransition trans: hmm.getState(i).getOutgoingTransitions()){
                double trans_prob = 0.;
                int trans_id = hmm.getTransitionIndex(trans);

                for (int j=0; j<=dataObject.getLength(); j++){
                    // Expected counts are summed over all positions and then scaled by singleProb.
                    // The counts are kept per transition until expMaxUpdate.
                    trans_prob += getTotalTransitionProbability(j, trans_id) / total;
                }

                trans.expMaxAdd(trans_prob*singleProb);
            }

        }
    }


    /**
     * Updates the transition-probabilities based on the current counting data.
     * Locked transitions keep their probability.
     */
    @Override
    public void expMaxUpdate()
    {
        // Each state's unlocked outgoing transitions share the mass left by the locked ones, in
        // proportion to their counts. For example, locked mass 0.2 and counts 3 and 1 give 0.8*3/4
        // = 0.6 and 0.8*1/4 = 0.2.
        int i;
        for (i=0; i<hmm.getStateCount(); i++)
        {
            double trans_tot = 0.;
            double tot_locked_prob=0.;
            for (HmmTransition trans: hmm.getState(i).getOutgoingTransitions()){
                if( ! trans.isExpMaxLocked() ){
                    trans_tot += trans.getExpMaxCount();
                }
                else{
                    tot_locked_prob+=trans.getProbability();
                }
            }
            // When no unlocked transition of a state has counts, its probabilities stay as they
            // are and its state calculator is not updated either.
            if ( trans_tot != 0. )
            {
                for (HmmTransition trans: hmm.getState(i).getOutgoingTransitions()){
                    if( ! trans.isExpMaxLocked() ){
                        trans.setProbability( ( 1. - tot_locked_prob ) * trans.getExpMaxCount() / trans_tot );
                        // The matrix entry has to follow the new probability, because the update
                        // matrices are built from transitionMatrix.
                        transitionMatrix.setEntry(i, trans.getDstState(), trans.getProbability());
                    }
                }

                // Update the state-calculator
                if( ! hmm.getState(i).isExpMaxLocked() ){
                    ProbabilityCalculator stateCalc = stateCalculator[i];

                    if (stateCalc instanceof ExpectationMaximizer){
                        ((ExpectationMaximizer) stateCalc).expMaxUpdate();
                    }
                }
            }
            
            
            
        }
        
        //Resetting the update data
        updateMatrix = null;

        // The cached matrices were built from the old transition probabilities, so they are
        // dropped and rebuilt on demand.
        forwardUpdateInfo.clear();
        backwardUpdateInfo.clear();

    }

    /**
     * Adds the state probabilities at all positions (divided by total probability) to the state calculators
     * which are expectation maximizers.
     * @param singleProb
     * @param total
     */
    @Override
    public void addPosteriorLabeling(double singleProb, double total){
        if ( total == 0.0 ){
            return;
        }

        for (int i=0; i<hmm.getStateCount(); i++){
            ProbabilityCalculator stateCalc = stateCalculator[i];
            if (stateCalc instanceof PositionExpectationMaximizer){
                if (dataObject instanceof GraphDataObject){
                    addCombinedPosteriorAndExpMax(i, total, singleProb, "posterior");
                }
                else{
                    // This stops before length, unlike expMaxAdd.
                    for (int j=0; j<dataObject.getLength(); j++){
                        double state_prob = getTotalBeforeStateProbability(j, i) / total ;
                        if ( state_prob != 0.0  ){
                            ((PositionExpectationMaximizer) stateCalc).addPosteriorLabeling(j, state_prob*singleProb);
                        }
                    }
                }
            }
            else if (stateCalc instanceof OverallExpectationMaximizer){
                ((OverallExpectationMaximizer) stateCalc).addPosteriorLabeling(singleProb, total);
            }
        }
    }

    /**
     * addTo selects the target: "posterior" or "expMax". Any other value adds nothing. The state
     * calculator must be a SimpleGraphCalculator, or the cast throws.
     */
    public void addCombinedPosteriorAndExpMax(int actualState, double total, double singleProb,
            String addTo){
        // We need to get the probability provider from the SimpleGraphCalculator to access the length parameter 
        ProbabilityCalculator stateCalc = stateCalculator[actualState];
        ProbabilityProvider probProv = ((SimpleGraphCalculator)stateCalc).getProbabilityProvider();
        SequenceGraph graph = ((GraphDataObject)dataObject).getGraph();
        for (int j=0; j<dataObject.getLength(); j++){
            // A provider length of zero or less means no paths are collected for this state.
            if (probProv.getLength()>0){
                for(SequenceGraphPath path: graph.getIncomingPathsIncludingAtMostOneRedEdge(j,probProv.getLength())){
                    // These are the ids of the path's blue edges, and they are what the state
                    // calculator is credited with.
                    int[] sgNodeIds = getBluePathEdges(path);
                    double state_prob = getSubPathProbability(actualState, total, path);
                    if ( state_prob != 0.0  ){
                        if("posterior".equals(addTo)){
                            ((PositionExpectationMaximizer) stateCalc).addPosteriorLabeling(sgNodeIds, state_prob*singleProb);
                        }
                        else if ("expMax".equals(addTo)) {
                           ((PositionExpectationMaximizer) stateCalc).expMaxAdd(sgNodeIds, state_prob*singleProb);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the probability of the given path in the given state, divided by the total probability.
     * @param actualState
     * @param total
     * @param path
     * @return The sub path probability
     */
    public double getSubPathProbability(int actualState, double total, SequenceGraphPath path ) {
        ProbabilityCalculator simpleGraphCalc =stateCalculator[actualState];
        ProbabilityProvider probProv = ((SimpleGraphCalculator)simpleGraphCalc).getProbabilityProvider();
        int[] sgNodeIds = getBluePathEdges(path);

        // calculateProbability() from ProbabilityProvider gives us the emission probability
        double totalSubPath = path.getProbability() * probProv.calculateProbability(sgNodeIds) * forwardAfterTransitions[path.getStart().getId()][actualState] * backwardAfterTransitions[path.getEnd().getId()][actualState];


        // Dividing by total turns the path's share into a posterior. A total of zero is not
        // guarded here.
        return totalSubPath / total;

    }

    /**
     * Adds edge counts to the graph for the paths leading to each node.
     * @param weight The value each path probability is divided by
     */
    @Override
    public void addEdgeCounts(double weight) {
        if (!(dataObject instanceof GraphDataObject)) {
            //if the dataobject is not a graph the method is invalid so, don't do anything
            return;
        }
        GraphDataObject graphDataObject = (GraphDataObject)dataObject;
        SequenceGraph graph = graphDataObject.getGraph();
        
        for (int state = 0; state < hmm.getStateCount(); state++) {
            ProbabilityCalculator stateCalc = stateCalculator[state];
            if (stateCalc instanceof PositionExpectationMaximizer) {
                ProbabilityProvider probProv = ((SimpleGraphCalculator)stateCalc).getProbabilityProvider();
                if (probProv.getLength() > 0) {
                    // Each path is weighted by its sub-path probability divided by weight, and the
                    // counts are added to the graph data object.
                    for (int position = 0; position < graphDataObject.getGraph().getNodeCount(); position++) {
                        //weight each path by the probability that it emits the sequence ending at the given position in the given state
                        for(SequenceGraphPath path: graph.getIncomingPathsIncludingAtMostOneRedEdge(position, probProv.getLength())){
                            double probability=getSubPathProbability(state, weight, path);
                            graphDataObject.addEdgeCount(probability, path);
                        }
                    }
                }
            } else if (stateCalculator[state] instanceof OverallExpectationMaximizer) {
                ((OverallExpectationMaximizer)stateCalculator[state]).addEdgeCounts(weight);
            }
        }
    }

    /**
     * Returns an array with the edge ids of the blue edges in the path.
     * @param path The path to get the blue edges from
     * @return Array containing the blue edge ids of the path
     */
    private int[] getBluePathEdges(SequenceGraphPath path) {
        SequenceGraphEdgeBlue[] edges = path.getBlueEdges();
        int[] sgNodeIds = new int[edges.length];
        for (int edge = 0; edge < edges.length; edge++) {
            sgNodeIds[edge] = edges[edge].getId();
        }
        return sgNodeIds;
    }

    /**
     * Sets the multiplier on this calculator and on all state calculators.
     * @param multiplier The multiplier
     */
    @Override
    public void setMultiplier(double multiplier)
    {
        // The multiplier is passed on to every state calculator so that they all scale the same
        // way.
        super.setMultiplier(multiplier);
        for (int state = 0; state < hmm.getStateCount(); state++)
        {
            stateCalculator[state].setMultiplier(multiplier);
        }
    }

    public void print() {
        for(int i = 0; i < hmm.getStateCount(); i++) {
            ProbabilityCalculator calc = this.stateCalculator[i];
            if(calc instanceof NewHmmCalculator) {
                ((NewHmmCalculator)calc).print();
            }
        }
        System.out.println(hmm);
    }
    
    /**
     * This returns the internal array itself, so writes to it change the calculators this object
     * uses.
     */
    public ProbabilityCalculator[] getStateCalculators() {
        return this.stateCalculator;
    }
}

/*
 * Computes sequence probabilities for a hidden Markov model whose states are sub-models, each
 * scored by its own ProbabilityCalculator. For each boundary position from 0 to the data length,
 * every pass keeps a "before" row and an "after" row per state. A sweep over the transition list
 * links the two rows, and also carries mass through states that can match an empty stretch.
 * Forward and Viterbi sweep in list order, summing or taking maxima; backward sweeps in reverse.
 * The after row is handed to each child calculator as its start probability. The forward and
 * backward tables then yield the posterior counts used for expectation maximization and posterior
 * labeling.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.ExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.OverallExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.HmmIF;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.HmmTransition;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.NewHmm;

import java.util.Iterator;
import java.util.List;

public class NewHmmCalculator extends AbstractProbabilityCalculator
        implements OverallExpectationMaximizer {

    /**
     * Shared model whose transition probabilities expMaxUpdate rewrites in place.
     */
    private HmmIF hmm;

    /**
     * Indexed [position][state]: the probability that the prefix ends with that state's sub-model
     * finishing exactly at the position.
     */
    private double forwardBeforeTransitions[][];

    /**
     * Indexed [position][state]: the probability of entering the state at the position;
     * setProbabilityForward passes this to the state's calculator.
     */
    private double forwardAfterTransitions[][];

    /**
     * Backward counterpart of the before row: the probability of the remainder given the state
     * begins at the position. Paired with forwardAfterTransitions it gives state posteriors.
     */
    private double backwardBeforeTransitions[][];

    private double backwardAfterTransitions[][];

    /**
     * Same layout as the forward rows, but holding maxima instead of sums; getBestSourceState
     * reads the before row.
     */
    private double viterbiBeforeTransitions[][];

    private double viterbiAfterTransitions[][];

    /**
     * One calculator per state index, matching hmm.getState(i).
     */
    private ProbabilityCalculator stateCalculator[];

    public NewHmmCalculator(NewHmm hmm, SequentialDataObject dataObject) {

        super();

        this.hmm = hmm;
        // The calculators are built once; setDataObject later only hands them new data.
        stateCalculator = new ProbabilityCalculator[hmm.getStateCount()];
        for (int i = 0; i < hmm.getStateCount(); i++) {

            stateCalculator[i] = hmm.getState(i).getModel()
                    .getCompatibleCalculator(dataObject);
        }
    }

    public HmmIF getHmm() {

        return hmm;
    }

    public void setDataObject(SequentialDataObject dataObject) {

        // Children index into the same sequence, so they must share the data object.
        super.setDataObject(dataObject);

        int stateCount = hmm.getStateCount();
        for (int i = 0; i < stateCount; i++) {

            stateCalculator[i].setDataObject(dataObject);
        }
    }

    /**
     * Probability that the whole model matches an empty stretch. Entry into the start state is
     * certain, and mass moves only through zero-length matches. Example: start S has zero-length
     * probability 1, S→E has 0.5, and E has zero-length probability 0.4; then before[E] = 0.5 *
     * 0.4 = 0.2 is returned.
     */
    public double getZeroLengthProbability() {

        int stateCount = hmm.getStateCount();
        int startState = hmm.getStartState();
        int endState = hmm.getEndState();
        double afterTransitions[] = new double[stateCount];
        double beforeTransitions[] = new double[stateCount];

        afterTransitions[startState] = 1.0;
        double zeroProb = stateCalculator[startState]
                .getZeroLengthProbability();
        beforeTransitions[startState] += zeroProb;

        // Do transitions
        doTransitionsForward(beforeTransitions, afterTransitions);

        // Return result
        return beforeTransitions[endState];
    }

    public void initializeForward(int startPosition) {

        super.initializeForward(startPosition);

        int stateCount = hmm.getStateCount();
        for (int i = 0; i < stateCount; i++) {

            stateCalculator[i].initializeForward(startPosition);
        }

        // Forward
        int length = dataObject.getLength();
        // Rows run to length + 1 because positions are boundaries from 0 to length. Fresh arrays
        // start at zero, which the += updates rely on.
        forwardBeforeTransitions = new double[length + 1][hmm.getStateCount()];
        forwardAfterTransitions = new double[length + 1][hmm.getStateCount()];
    }

    public double calculateProbabilityForward(int position) {

        super.checkCalculateForward(position);

        // Calculate all the state probabilities after this position
        int stateCount = hmm.getStateCount();
        for (int i = 0; i < stateCount; i++) {

            ProbabilityCalculator calc = stateCalculator[i];

            // This assigns rather than adds. calculateProbabilityForward must therefore run before
            // setProbabilityForward at the same position, or it would discard what the set call
            // added.
            forwardBeforeTransitions[position][i] = calc
                    .calculateProbabilityForward(position);
        }

        // Do transitions forward
        doTransitionsForward(position);

        // Return end probability
        return forwardBeforeTransitions[position][hmm.getEndState()];
    }

    /**
     * Seeds the probability of entering this model at the position into the start state and
     * propagates it on scratch arrays. The sweep adds with +=, so running it on the stored rows
     * would count again transitions already swept by calculateProbabilityForward. Afterwards the
     * totals are added into the rows, and each state's entry probability is pushed to its
     * calculator.
     */
    public void setProbabilityForward(int position, double probability) {

        super.setProbabilityForward(position, probability);

        int stateCount = hmm.getStateCount();
        double afterTransitions[] = new double[stateCount];
        double beforeTransitions[] = new double[stateCount];

        // Do all transitions up to a state that needs positions
        int startState = hmm.getStartState();

        afterTransitions[startState] = probability;
        double zeroProb = stateCalculator[startState]
                .getZeroLengthProbability();
        beforeTransitions[startState] = probability * zeroProb;
        doTransitionsForward(beforeTransitions, afterTransitions);

        // Update values
        for (int i = 0; i < stateCount; i++) {

            forwardBeforeTransitions[position][i] += beforeTransitions[i];
            forwardAfterTransitions[position][i] += afterTransitions[i];
        }

        // Set probabilities in calculators
        for (int i = 0; i < stateCount; i++) {

            ProbabilityCalculator calc = stateCalculator[i];
            calc.setProbabilityForward(position,
                    forwardAfterTransitions[position][i]);
        }
    }

    private void doTransitionsForward(int position) {

        doTransitionsForward(forwardBeforeTransitions[position],
                forwardAfterTransitions[position]);
    }

    /**
     * Each transition is applied once, in list order. A chain through zero-length states therefore
     * carries mass only if every transition comes after those feeding its source. Example:
     * before[A]=0.6, A→B has 0.5, B has zero-length probability 0.2; then after[B] gains 0.3 and
     * before[B] gains 0.06.
     */
    private void doTransitionsForward(double beforeTransitions[],
            double afterTransitions[]) {

        // Do all transitions
        for (int i = 0; i < hmm.getTransitionCount(); i++) {

            HmmTransition trans = hmm.getTransition(i);
            double transProb = beforeTransitions[trans.getSrcState()]
                    * trans.getProbability();
            afterTransitions[trans.getDstState()] += transProb;
            ProbabilityCalculator calc = stateCalculator[trans.getDstState()];
            double zeroProb = calc.getZeroLengthProbability();

            beforeTransitions[trans.getDstState()] += transProb * zeroProb;
        }
    }

    public void initializeBackward(int endPosition) {

        super.initializeBackward(endPosition);

        int stateCount = hmm.getStateCount();
        for (int i = 0; i < stateCount; i++) {

            stateCalculator[i].initializeBackward(endPosition);
        }

        // Backward
        int length = dataObject.getLength();
        backwardBeforeTransitions = new double[length + 1][hmm.getStateCount()];
        backwardAfterTransitions = new double[length + 1][hmm.getStateCount()];
    }

    public double calculateProbabilityBackward(int position) {

        super.checkCalculateBackward(position);

        // Calculate all the state probabilities after this position
        int stateCount = hmm.getStateCount();
        for (int i = 0; i < stateCount; i++) {

            ProbabilityCalculator calc = stateCalculator[i];
            // Each child's backward value for its state starting at this position is added into
            // the row before the reverse sweep.
            backwardBeforeTransitions[position][i] += calc
                    .calculateProbabilityBackward(position);
        }

        // Do transitions backward
        doTransitionsBackward(position);

        // Return start probability
        return backwardBeforeTransitions[position][hmm.getStartState()];
    }

    /**
     * Mirror of setProbabilityForward: the probability of what follows once this model ends at the
     * position seeds the end state. It then flows back along transitions to the states that lead
     * there.
     */
    public void setProbabilityBackward(int position, double probability) {

        super.setProbabilityBackward(position, probability);

        int stateCount = hmm.getStateCount();
        double afterTransitions[] = new double[stateCount];
        double beforeTransitions[] = new double[stateCount];

        int endState = hmm.getEndState();

        afterTransitions[endState] = probability;
        double zeroProb = stateCalculator[endState].getZeroLengthProbability();
        beforeTransitions[endState] = probability * zeroProb;
        doTransitionsBackward(beforeTransitions, afterTransitions);

        // Update values
        for (int i = 0; i < stateCount; i++) {

            backwardBeforeTransitions[position][i] += beforeTransitions[i];
            backwardAfterTransitions[position][i] += afterTransitions[i];
        }

        // Set probabilities in calculators
        for (int i = 0; i < stateCount; i++) {

            ProbabilityCalculator calc = stateCalculator[i];
            calc.setProbabilityBackward(position,
                    backwardAfterTransitions[position][i]);
        }
    }

    private void doTransitionsBackward(int position) {

        doTransitionsBackward(backwardBeforeTransitions[position],
                backwardAfterTransitions[position]);
    }

    /**
     * Runs the list in reverse so that mass flows from destination to source. The source state's
     * zero-length probability lets mass pass through it without consuming positions.
     */
    private void doTransitionsBackward(double beforeTransitions[],
            double afterTransitions[]) {

        // Do all transitions
        for (int i = hmm.getTransitionCount() - 1; i >= 0; i--) {

            HmmTransition trans = hmm.getTransition(i);
            double transProb = beforeTransitions[trans.getDstState()]
                    * trans.getProbability();
            afterTransitions[trans.getSrcState()] += transProb;
            ProbabilityCalculator calc = stateCalculator[trans.getSrcState()];
            double zeroProb = calc.getZeroLengthProbability();

            beforeTransitions[trans.getSrcState()] += transProb * zeroProb;
        }
    }

    public void initializeViterbi(int startPosition) {

        super.initializeViterbi(startPosition);

        int stateCount = hmm.getStateCount();
        for (int i = 0; i < stateCount; i++) {

            stateCalculator[i].initializeViterbi(startPosition);
        }

        // Viterbi
        int length = dataObject.getLength();
        viterbiBeforeTransitions = new double[length + 1][hmm.getStateCount()];
        viterbiAfterTransitions = new double[length + 1][hmm.getStateCount()];
    }

    public double calculateViterbiProbability(int position) {

        super.checkCalculateViterbi(position);

        // Calculate all the state probabilities after this position
        int stateCount = hmm.getStateCount();
        for (int i = 0; i < stateCount; i++) {

            ProbabilityCalculator calc = stateCalculator[i];
            viterbiBeforeTransitions[position][i] = calc
                    .calculateViterbiProbability(position);
        }

        // Do transitions viterbi
        doTransitionsViterbi(position);

        // Return end probability
        return viterbiBeforeTransitions[position][hmm.getEndState()];
    }

    /**
     * Merges by maximum instead of sum, keeping only the best single route into each state.
     */
    public void setProbabilityViterbi(int position, double probability) {

        super.setProbabilityViterbi(position, probability);

        int stateCount = hmm.getStateCount();
        double afterTransitions[] = new double[stateCount];
        double beforeTransitions[] = new double[stateCount];

        // Do all transitions up to a state that needs positions
        int startState = hmm.getStartState();

        afterTransitions[startState] = probability;
        double zeroProb = stateCalculator[startState]
                .getZeroLengthProbability();
        beforeTransitions[startState] = probability * zeroProb;
        doTransitionsViterbi(beforeTransitions, afterTransitions);

        // Update values
        for (int i = 0; i < stateCount; i++) {

            viterbiBeforeTransitions[position][i] = Math.max(
                    viterbiBeforeTransitions[position][i],
                    beforeTransitions[i]);
            viterbiAfterTransitions[position][i] = Math.max(
                    viterbiAfterTransitions[position][i],
                    afterTransitions[i]);
        }

        // Set probabilities in calculators
        for (int i = 0; i < stateCount; i++) {

            ProbabilityCalculator calc = stateCalculator[i];
            calc.setProbabilityViterbi(position,
                    viterbiAfterTransitions[position][i]);
        }
    }

    private void doTransitionsViterbi(int position) {

        doTransitionsViterbi(viterbiBeforeTransitions[position],
                viterbiAfterTransitions[position]);
    }

    /**
     * Example: if after[dst] is already 0.3 and this transition gives 0.2, the value stays 0.3.
     */
    private void doTransitionsViterbi(double beforeTransitions[],
            double afterTransitions[]) {

        // Do all transitions
        for (int i = 0; i < hmm.getTransitionCount(); i++) {

            HmmTransition trans = hmm.getTransition(i);
            double transProb = beforeTransitions[trans.getSrcState()]
                    * trans.getProbability();
            afterTransitions[trans.getDstState()] = Math.max(transProb,
                    afterTransitions[trans.getDstState()]);
            ProbabilityCalculator calc = stateCalculator[trans.getDstState()];
            double zeroProb = calc.getZeroLengthProbability();

            beforeTransitions[trans.getDstState()] = Math.max(transProb
                    * zeroProb, beforeTransitions[trans.getDstState()]);
        }
    }

    /**
     * Among transitions into dstState, picks the source with the largest
     * viterbiBefore[position][src] times the transition probability. For example, A at 0.2*0.5=0.1
     * beats B at 0.05*1.0=0.05. Ties keep the earlier transition, because the test is a strict >.
     * -1 comes back when no transition enters dstState or none scores above -1; that ends the walk
     * in getBestPath.
     */
    public int getBestSourceState(int dstState, int position) {

        double max = -1.0;
        int bestSourceState = -1;
        for (int i = 0; i < hmm.getTransitionCount(); i++) {

            HmmTransition trans = hmm.getTransition(i);

            if (trans.getDstState() == dstState) {
                
                double transProb = viterbiBeforeTransitions[position][trans
                        .getSrcState()]
                        * trans.getProbability();
    
                if (transProb > max) {
                    
                    max = transProb;
                    bestSourceState = trans.getSrcState();
                }
            }
        }

        return bestSourceState;
    }

    /**
     * Walks backward from the end state. Each child's getBestPath returns the position where that
     * state began, and the previous state is chosen at that earlier position. Entries inserted at
     * index 0 make the list read from entry to exit. The returned value is where this model was
     * entered.
     */
    public int getBestPath(List<PathInformation> path, int position) {
        
        path.add(0, new PathInformation(PathInformation.EVENT_EXITED, hmm, position));
        for (int k = hmm.getEndState(); k != -1; k = getBestSourceState(k, position)) {
            
            ProbabilityCalculator calc = stateCalculator[k];
            int newPosition = calc.getBestPath(path, position);
            position = newPosition;
        }
        
        path.add(0, new PathInformation(PathInformation.EVENT_ENTERED, hmm, position));
        
        return position;
    }
    
    /**
     * Forward mass entering the state at the position times backward mass from the state starting
     * there. Dividing by the total probability gives the posterior.
     */
    public double getTotalBeforeStateProbability(int position, int state) {

        return forwardAfterTransitions[position][state]
                * backwardBeforeTransitions[position][state];
    }

    public double getTotalTransitionProbability(int position, int transition) {

        HmmTransition trans = hmm.getTransition(transition);

        // A transition consumes no positions, so its source finishes and its destination starts at
        // the same position.
        return forwardBeforeTransitions[position][trans.getSrcState()]
                * trans.getProbability()
                * backwardBeforeTransitions[position][trans.getDstState()];
    }

    /**
     * Resets every transition's counts and each child maximizer before a new round of expMaxAdd
     * calls.
     */
    public void expMaxClear() {

        for (int j = 0; j < hmm.getTransitionCount(); j++) {

            hmm.getTransition(j).expMaxClear();
        }

        for (int i = 0; i < hmm.getStateCount(); i++) {

            ProbabilityCalculator calc = stateCalculator[i];

            if (calc instanceof ExpectationMaximizer) {

                ((ExpectationMaximizer) calc).expMaxClear();
            }
        }
    }

    public void expMaxAdd(double weight, double totalProbability) {

        // Everything below divides by totalProbability, so a zero or NaN total would give
        // non-finite counts.
        if ((totalProbability == 0) || (Double.isNaN(totalProbability))) {

            return;
        }

        for (int i = 0; i < hmm.getStateCount(); i++) {

            ProbabilityCalculator calc = stateCalculator[i];

            if (calc instanceof PositionExpectationMaximizer) {

                // Children that take per-position counts get each position's posterior times the
                // weight. Other overall maximizers receive the weight and total and work out their
                // own counts.
                for (int j = 0; j <= dataObject.getLength(); j++) {

                    double p = getTotalBeforeStateProbability(j, i)
                            / totalProbability;
                    if (p != 0) {

                        ((PositionExpectationMaximizer) calc).expMaxAdd(j, p
                                * weight);
                    }
                }
            } else if (calc instanceof OverallExpectationMaximizer) {

                ((OverallExpectationMaximizer) calc).expMaxAdd(weight,
                        totalProbability);
            }

            for (Iterator k = hmm.getState(i).getOutgoingTransitions()
                    .iterator(); k.hasNext();) {

                HmmTransition transition = (HmmTransition) k.next();
                double sum = 0.0;
                int ti = hmm.getTransitionIndex(transition);

                // Expected uses of the transition, summed over all boundaries. Posteriors of 0.25
                // and 0.5 at two positions with weight 2 give a count of 1.5.
                for (int j = 0; j <= dataObject.getLength(); j++) {

                    sum += getTotalTransitionProbability(j, ti)
                            / totalProbability;
                }

                transition.expMaxAdd(sum * weight);
            }
        }
    }

    /**
     * Renormalizes each state's unlocked outgoing transitions to share 1 minus the locked
     * probabilities. Example: one locked transition at 0.2 and unlocked counts 3 and 1 give 0.6
     * and 0.2, and the row sums to 1. A state whose unlocked counts total 0 keeps its
     * probabilities, and its child is not updated either.
     */
    public void expMaxUpdate() {

        for (int i = 0; i < hmm.getStateCount(); i++) {

            double total = 0;
            double sum = 0;

            for (Iterator k = hmm.getState(i).getOutgoingTransitions()
                    .iterator(); k.hasNext();) {

                HmmTransition transition = (HmmTransition) k.next();

                if (!transition.isExpMaxLocked()) {

                    total += transition.getExpMaxCount();
                } else {

                    sum += transition.getProbability();
                }
            }

            if (total != 0) {

                for (Iterator k = hmm.getState(i).getOutgoingTransitions()
                        .iterator(); k.hasNext();) {

                    HmmTransition transition = (HmmTransition) k.next();

                    if (!transition.isExpMaxLocked()) {

                        transition.setProbability((1 - sum)
                                * transition.getExpMaxCount() / total);
                    }
                }

                if (!hmm.getState(i).isExpMaxLocked()) {

                    ProbabilityCalculator calc = stateCalculator[i];

                    if (calc instanceof ExpectationMaximizer) {

                        ((ExpectationMaximizer) calc).expMaxUpdate();
                    }
                }
            }
        }
    }

    public void addPosteriorLabeling(double weight, double totalProbability) {

        // Splits posterior weight the same way expMaxAdd does, but feeds labeling instead of
        // counts. Only a zero total is skipped here.
        if (totalProbability == 0) {

            return;
        }

        for (int i = 0; i < hmm.getStateCount(); i++) {

            ProbabilityCalculator calc = stateCalculator[i];

            if (calc instanceof PositionExpectationMaximizer) {

                for (int j = 0; j <= dataObject.getLength(); j++) {

                    double p = getTotalBeforeStateProbability(j, i)
                            / totalProbability;
                    if (p != 0) {

                        ((PositionExpectationMaximizer) calc)
                                .addPosteriorLabeling(j, p * weight);
                    }
                }
            } else if (calc instanceof OverallExpectationMaximizer) {

                ((OverallExpectationMaximizer) calc).addPosteriorLabeling(weight,
                        totalProbability);
            }
        }
    }

    /**
     * The multiplier is forwarded to every child calculator.
     */
    public void setMultiplier(double multiplier) {

        super.setMultiplier(multiplier);
        for (int i = 0; i < hmm.getStateCount(); i++) {

            stateCalculator[i].setMultiplier(multiplier);
        }
    }

    public void print() {

        // Nested models print before this one.
        for (int i = 0; i < hmm.getStateCount(); i++) {

            ProbabilityCalculator calc = stateCalculator[i];

            if (calc instanceof NewHmmCalculator) {

                ((NewHmmCalculator) calc).print();
            }
        }

        System.out.println(hmm);
    }

    public ProbabilityCalculator[] getStateCalculators() {

        // Returns the field itself, so a caller's writes to the array change the calculators used
        // here.
        return stateCalculator;
    }
}

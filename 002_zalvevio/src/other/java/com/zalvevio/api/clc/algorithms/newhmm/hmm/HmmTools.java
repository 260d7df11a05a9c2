package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.algorithms.newhmm.models.CompoundModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.models.NullModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;

/**
 * This class contains routines for making nicer Hmm models for training.
 */
public class HmmTools
{
    
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "HmmTools");
    
    private static Random random = new Random();

    ///
    /// Public functions
    ///

    /**
     * Sets the seed for the random generator used for transitions.
     * 
     * This is used to determine the initial transition weights of the HMM.
     * 
     * @param seed the seed to set.
     */
    public static void setSeed(long seed)
    {
        // All builders here share this one generator. Seeding it before a series of calls makes
        // the generated weights and frequencies repeatable.
        random.setSeed(seed);
    }
    
    /**
     * Makes a fully connected HMM model with the given states.
     * 
     * The transitions get random probabilities.
     * 
     * @param states the states to make the model with.
     * @return the fully connected HMM with the given states.
     */
    public static NewHmm getAllConnectedHmm(ModelDescription[] states)
    {
        int stateCount = states.length;
        
        // Layout shared by every builder here: the given models take indices 0 to stateCount-1,
        // the start state is stateCount and the end state is stateCount+1. These match the begin
        // and end indices passed to NewHmm.
        NewHmmState[] hmmStates = new NewHmmState[stateCount+2]; // Use null models in the start and end states
        
        for(int st=0; st<stateCount; st++)
        {
            hmmStates[st] = new NewHmmState(states[st]);
        }
        hmmStates[stateCount] = new NewHmmState(new NullModel());
        hmmStates[stateCount+1] = new NewHmmState(new NullModel());
        
        // set transitions
        HmmTransition[] trans = new HmmTransition[(stateCount*stateCount) + (2 * stateCount)];
        // The array holds stateCount*stateCount ordered pairs, self-loops included, plus one
        // transition from the start and one to the end per state. For 3 states that is 9 + 6 = 15.
        int ti = 0;
        
        // normal transitions
        for(int s0=0; s0<stateCount; s0++)
        {
            for(int s1=0; s1<stateCount; s1++)
            {
                trans[ti++] = new HmmTransition(s0, s1, 1);
            }
        }
        
        // transitions from begin
        for(int s0=0; s0<stateCount; s0++)
        {
            trans[ti++] = new HmmTransition(stateCount, s0, 1);
        }
        
        // transitions to end
        for(int s0=0; s0<stateCount; s0++)
        {
            trans[ti++] = new HmmTransition(s0, stateCount+1, 1);
        }
        
        // The weight 1 given to each transition above is overwritten here with a random value,
        // normalized per source state.
        randomizeTransitions(trans);
        
        NewHmm result = new NewHmm(hmmStates, trans, stateCount, stateCount+1);
        return result;
    }
    
    /**
     * Makes an HMM connecting every pair of distinct states, entered from the start
     * and left to the end only through the given state.
     * 
     * @param states the states of the HMM.
     * @param firstStateIndex the index of the first state
     * @return the HMM with the given states.
     */
    public static NewHmm getAllConnectedHmmNoLoopsStartAndEndGiven(ModelDescription[] states, int firstStateIndex)
    {
        // firstStateIndex must lie in 0..stateCount-1. It is the only state entered from the start
        // and the only one leading to the end, so the single start transition normalizes to 1.0.
        int stateCount = states.length;
        
        NewHmmState[] hmmStates = new NewHmmState[stateCount+2]; // Use null models in the start and end states
        
        for(int st=0; st<stateCount; st++)
        {
            hmmStates[st] = new NewHmmState(states[st]);
        }
        hmmStates[stateCount] = new NewHmmState(new NullModel());
        hmmStates[stateCount+1] = new NewHmmState(new NullModel());
        
        // set transitions
        HmmTransition[] trans = new HmmTransition[(stateCount*stateCount) - stateCount + 2];
        // The array holds every ordered pair of distinct states plus one start and one end
        // transition. For 3 states that is 9 - 3 + 2 = 8.
        int ti = 0;
        
        // transition from start to given first state
        trans[ti++] = new HmmTransition(stateCount, firstStateIndex, 1);
        
        // normal transitions
        for(int s0=0; s0<stateCount; s0++)
        {
            for(int s1=0; s1<stateCount; s1++)
            {
                if(s0 != s1)
                {
                    // The source is s1 and the destination s0, so transitions come grouped by
                    // destination. The set still covers every ordered pair of distinct states.
                    trans[ti++] = new HmmTransition(s1, s0, 1);
                }    
            }
        }
        
        // transitions to end
        trans[ti++] = new HmmTransition(firstStateIndex, stateCount+1, 1);
        
        randomizeTransitions(trans);
        
        NewHmm result = new NewHmm(hmmStates, trans, stateCount, stateCount+1);
        return result;
    }

    /**
     * Makes a fully connected HMM without transitions from a state to itself.
     * 
     * @param states the states of the HMM.
     * @return the HMM with the given states.
     */
    public static NewHmm getAllConnectedHmmNoLoops(ModelDescription[] states)
    {
        int stateCount = states.length;
        
        NewHmmState[] hmmStates = new NewHmmState[stateCount+2]; // Use null models in the start and end states
        
        for(int st=0; st<stateCount; st++)
        {
            hmmStates[st] = new NewHmmState(states[st]);
        }
        hmmStates[stateCount] = new NewHmmState(new NullModel());
        hmmStates[stateCount+1] = new NewHmmState(new NullModel());
        
        // set transitions
        HmmTransition[] trans = new HmmTransition[(stateCount*stateCount) - stateCount + (2 * stateCount)];
        // The array holds the distinct-state pairs plus a start and an end transition per state.
        // For 3 states that is 6 + 6 = 12.
        int ti = 0;
        
        // transitions from begin
        for(int s0=0; s0<stateCount; s0++)
        {
            trans[ti++] = new HmmTransition(stateCount, s0, 1);
        }
        
        // normal transitions
        for(int s0=0; s0<stateCount; s0++)
        {
            for(int s1=0; s1<stateCount; s1++)
            {
                if(s0 != s1)
                {
                    trans[ti++] = new HmmTransition(s1, s0, 1);
                }    
            }
        }
        
        // transitions to end
        for(int s0=0; s0<stateCount; s0++)
        {
            trans[ti++] = new HmmTransition(s0, stateCount+1, 1);
        }
        
        randomizeTransitions(trans);
        
        NewHmm result = new NewHmm(hmmStates, trans, stateCount, stateCount+1);
        return result;
    }
    
    /**
     * Creates a Parallel Hmm. Each state is an alternative and at the end the 'folded model' can
     * calculate the total possibility of them all.
     * 
     * @param states the different possibilities to experiment with.
     * @return the newly created HMM.
     */
    public static NewHmm getParallelHmm(ModelDescription[] states)
    {
        int stateCount = states.length;
        
        NewHmmState[] hmmStates = new NewHmmState[stateCount+2]; // Use null models in the start and end states
        
        for(int st=0; st<stateCount; st++)
        {
            hmmStates[st] = new NewHmmState(states[st]);
        }
        hmmStates[stateCount] = new NewHmmState(new NullModel());
        hmmStates[stateCount+1] = new NewHmmState(new NullModel());
        
        // set transitions
        HmmTransition[] trans = new HmmTransition[2 * stateCount];
        // There are only start-to-state and state-to-end transitions, 2*stateCount in all. After
        // normalizing, each state's single transition to the end is 1.0, so only the choice made
        // at the start is random.
        int ti = 0;
        
        // transitions from begin
        for(int s0=0; s0<stateCount; s0++)
        {
            trans[ti++] = new HmmTransition(stateCount, s0, 1);
        }
        
        // transitions to end
        for(int s0=0; s0<stateCount; s0++)
        {
            trans[ti++] = new HmmTransition(s0, stateCount+1, 1);
        }
        
        randomizeTransitions(trans);
        
        NewHmm result = new NewHmm(hmmStates, trans, stateCount, stateCount+1);
        return result;
    }
    
    /**
     * Makes a serial HMM with the given states.
     * 
     * @param states the most probable alignment will run through these states in the order of appearance.
     * @return the generated HMM
     */
    public static NewHmm getSerialHmm(ModelDescription[] states)
    {
        // Expects at least one state. The chain runs start, 0, 1, ..., stateCount-1, end.
        int stateCount = states.length;
        
        NewHmmState[] hmmStates = new NewHmmState[stateCount+2]; // Use null models in the start and end states
        
        for(int st=0; st<stateCount; st++)
        {
            hmmStates[st] = new NewHmmState(states[st]);
        }
        hmmStates[stateCount] = new NewHmmState(new NullModel());
        hmmStates[stateCount+1] = new NewHmmState(new NullModel());
        
        // set transitions
        HmmTransition[] trans = new HmmTransition[stateCount+1];        
        // One transition enters each state and one leads to the end, stateCount+1 in all, e.g. 4
        // for 3 states.
        int ti = 0;
        
        trans[ti++] = new HmmTransition(stateCount, 0, 1);
        
        for(int s0=0; s0<stateCount-1; s0++)
        {
            trans[ti++] = new HmmTransition(s0, s0+1, 1);        
        }
        
        trans[ti++] = new HmmTransition(stateCount-1, stateCount+1, 1);
        
        // Every source here has exactly one outgoing transition, so after normalizing every
        // probability is 1.0.
        randomizeTransitions(trans);
        
        NewHmm result = new NewHmm(hmmStates, trans, stateCount, stateCount+1);
        return result;
    }

    /**
     * Takes an optional model and makes a HMM that calculates whether this model
     * could generate the string.
     * 
     * @param optionalModel the model to choose.
     * @return a HMM that calculates whether or not to skip the optional state.
     */
    public static NewHmm getPossiblyCalculator(ModelDescription optionalModel)
    {
        // Index 0 holds the optional model, 1 the start and 2 the end. Only the start has two
        // outgoing transitions, so randomizing sets the initial split between using and skipping
        // the model. Optional-to-end becomes 1.0.
        NewHmmState[] hmmStates = new NewHmmState[3];
        
        hmmStates[0] = new NewHmmState(optionalModel);
        hmmStates[1] = new NewHmmState(new NullModel());
        hmmStates[2] = new NewHmmState(new NullModel());
        
        HmmTransition[] trans = new HmmTransition[3];        
        int ti = 0;
        
        trans[ti++] = new HmmTransition(1, 0, 1);   // Begin to optional
        trans[ti++] = new HmmTransition(0, 2, 1);   // Optional to end
        trans[ti++] = new HmmTransition(1, 2, 1);   // Begin to end
        
        randomizeTransitions(trans);
        
        NewHmm result = new NewHmm(hmmStates, trans, 1, 2);
        return result;
    }
    
    /**
     * Takes a framed model and makes a HMM that calculates whether this model
     * could generate the string.
     * 
     * @param frame5 frame before the framed model.
     * @param value the frame + the model.
     * @param frame3 the frame after the model.
     * @return a full HMM to calculate the probability of having a framed model or not.
     */
    public static NewHmm getPossiblyFramedCalculator(ModelDescription frame5, ModelDescription value, ModelDescription frame3)
    {
        // Index 3 is the start and 4 the end. The start goes to frame5 or straight to value, and
        // value goes to frame3 or straight to end. frame5 and frame3 each have one outgoing
        // transition, which normalizes to 1.0.
        NewHmmState[] hmmStates = new NewHmmState[5];
        
        hmmStates[0] = new NewHmmState(frame5);
        hmmStates[1] = new NewHmmState(value);
        hmmStates[2] = new NewHmmState(frame3);
        hmmStates[3] = new NewHmmState(new NullModel());
        hmmStates[4] = new NewHmmState(new NullModel());
        
        HmmTransition[] trans = new HmmTransition[6];        
        int ti = 0;
        
        trans[ti++] = new HmmTransition(0, 1, 1);   // Frame5 to value
        trans[ti++] = new HmmTransition(1, 2, 1);   // Value to frame3
        trans[ti++] = new HmmTransition(3, 0, 1);   // Start to frame5
        trans[ti++] = new HmmTransition(3, 1, 1);   // Start to value
        trans[ti]   = new HmmTransition(1, 4, 1);   // Value to end
        ti++;
        trans[ti]   = new HmmTransition(2, 4, 1);   // Frame3 to end
        ti++;
        
        
        
        randomizeTransitions(trans);
        
        NewHmm result = new NewHmm(hmmStates, trans, 3, 4);
        return result;
    }
    
    /**
     * Randomizes the transitions, normalized per source state.
     * 
     * @param toRandomizeTransitions the transitions that will be randomized.
     */
    public static void randomizeTransitions(final HmmTransition[] toRandomizeTransitions)
    {
        // The largest source index sizes the per-source totals, so source indices must be
        // non-negative. An empty array gives an empty totals array and nothing is changed.
        int maxSrc = -1;
        
        for(int t=0; t<toRandomizeTransitions.length; t++)
        {
            if(maxSrc < toRandomizeTransitions[t].getSrcState())
            {
                maxSrc = toRandomizeTransitions[t].getSrcState();
            }
        }

        double[] totalProb = new double[maxSrc+1];
        
        for(int t=0; t<toRandomizeTransitions.length; t++)
        {
            // Each raw weight lies in [0.1, 1.1), so no transition starts at zero, and two weights
            // from one source differ by less than a factor of 11. After the division below, each
            // source's outgoing probabilities sum to 1. For example, raw weights 0.5 and 1.0 from
            // one source become 1/3 and 2/3, and a source with a single outgoing transition always
            // ends at 1.0.
            toRandomizeTransitions[t].setProbability(random.nextDouble() + 0.1); 
            totalProb[toRandomizeTransitions[t].getSrcState()] += toRandomizeTransitions[t].getProbability();
        }
        
        for(int t=0; t<toRandomizeTransitions.length; t++)
        {
            toRandomizeTransitions[t].setProbability(toRandomizeTransitions[t].getProbability() / totalProb[toRandomizeTransitions[t].getSrcState()]);   
        }
    }

    /**
     * Static function to get random frequencies.
     * 
     * @param alphabet to generate frequencies for.
     * @return a random vector with frequencies.
     */
    public static double[] getRandomFrequencies(final Alphabet alphabet) 
    {
        double[] res = new double[alphabet.size()];
        
        double total = 0;
        
        for(int i=0; i<res.length; i++)
        {
            // Each raw value lies in [1, 2), so no frequency can be tiny next to another. With 4
            // letters every result falls between 1/7 and 2/5. An empty alphabet gives an empty
            // array.
            res[i] = 1 + random.nextDouble(); // avoids to small values
            total += res[i];
        }
        
        for(int i = 0; i<res.length; i++)
        {
            res[i] /= total;
        }
        
        return res;
    }

    /**
     * Adds pseudo counts to a model.
     * 
     * @param model to add pseudocounts to
     * @param pseudoCount amount of pseudocounts.
     */
    public static void addEmissionPseudoCounts(ModelDescription model, double pseudoCount)
    {
        // A fresh visited set is made per call, so each model reached gets the pseudocount once
        // per call, even when it is shared or reached again through a cycle.
        addEmissionPseudoCountsRecursion(model, pseudoCount, new HashSet<ModelDescription>());
    }
    
    /**
     * This function is the private recursion step for addEmissionPseudoCounts. 
     * 
     * Models already visited are skipped, so each model gets pseudocounts only once.
     * 
     * @param model to add pseudocounts to.
     * @param pseudoCount pseudo counts to add.
     * @param parameters recursion parameters to avoid loop.
     */
    private static void addEmissionPseudoCountsRecursion(final ModelDescription model, final double pseudoCount, Set<ModelDescription> parameters)
    {
        // Membership uses the models' equals and hashCode.
        if(parameters.contains(model)) return;
        
        parameters.add(model);
        
        if(model instanceof SingleFrequencyModel)
        {
            double[] maxCounts = ((SingleFrequencyModel)model).getExpMaxCounts();
            
            for(int i=0; i<maxCounts.length; i++)
            {
                maxCounts[i] += pseudoCount;
            }
        }
        else if(model instanceof CompoundModel)
        {
            ModelDescription[] components = ((CompoundModel)model).getModels();
            
            for(int c=0; c<components.length; c++)
            {
                addEmissionPseudoCountsRecursion(components[c], pseudoCount, parameters);
            }
        }
        else if(model instanceof NewHmm)
        {
            NewHmm hmm = (NewHmm)model;
            
            for(int s=0; s<hmm.getStateCount(); s++)
            {
                addEmissionPseudoCountsRecursion(hmm.getState(s).getModel(), pseudoCount, parameters);
            }
        }
        else if(model instanceof NullModel)
        {
            // Null models have no counts to add to
        }
        else
        {
            // Unknown model types throw rather than being skipped.
            throw new IllegalArgumentException("Adding pseudocounts not implemented for type: " + model.getClassKey() );
        }
    }

    /**
     * Adds pseudocount to all transitions of a HMM.
     * 
     * @param model to add pseudo transitions to
     * @param pseudoCount the pseudo counts to add
     */
    public static void addTransitionPseudoCounts(final ModelDescription model, final double pseudoCount)
    {
        // Only NewHmm models are handled. Any other type, CompoundModel included, is ignored
        // without error and not descended into, so HMMs nested inside a CompoundModel get no
        // transition pseudocounts.
        addTransitionPseudoCountsRecursion(model, pseudoCount, new HashSet<ModelDescription>());
    }

    /**
     * Private Recursion step to add pseudo counts to transitions.
     * 
     * @param model to add pseudocounts to
     * @param pseudoCount the amount of pseudocounts to add
     * @param usedModels recursion tracking parameter to avoid unwanted cycles.
     */
    private static void addTransitionPseudoCountsRecursion(final ModelDescription model, final double pseudoCount,
                                     final Set<ModelDescription> usedModels)
    {
        if(usedModels.contains(model)) return;
        
        usedModels.add(model);
        
        if(model instanceof NewHmm)
        {
            NewHmm hmm = (NewHmm)model;
            
            // Transitions
            for(int t=0; t<hmm.getTransitionCount(); t++)
            {
                HmmTransition trans = hmm.getTransition(t);
                // The pseudocount is added whether or not the transition is locked for expected
                // maximization.
                trans.expMaxAdd(pseudoCount);
            }
            
            // Recurse into models
            for(int s=0; s<hmm.getStateCount(); s++)
            {
                ModelDescription component = hmm.getState(s).getModel();
                addTransitionPseudoCountsRecursion(component, pseudoCount, usedModels);
            }
        }
    }

    /**
     * Checks the expected maximization counts for NaN's in the model.
     * 
     * @param model to check for NaN's
     * @return true if no NaN's found. 
     */
    public static boolean checkExpMaxForNaN(final ModelDescription model)
    {
        // Stops at the first NaN, logs it and returns false; infinite counts pass. No visited set
        // is kept, so a model shared by several parents is checked once per parent.
        if(model instanceof SingleFrequencyModel)
        {
            double[] counts = ((SingleFrequencyModel)model).getExpMaxCounts();
            
            for(int i=0; i<counts.length; i++)
            {
                if(Double.isNaN(counts[i]))
                {
                    LOGGER.error("Exp max error in frequency");
                    return false;
                }
            }
            return true;
        }
        else if(model instanceof CompoundModel)
        {
            ModelDescription[] submodels = ((CompoundModel)model).getModels();
            
            for(int i=0; i<submodels.length; i++)
            {
                boolean check = checkExpMaxForNaN(submodels[i]);
                if(check == false) return false;
            }
            return true;
        }
        else if(model instanceof NewHmm)
        {
            NewHmm hmm = (NewHmm)model;
            
            // Transitions
            for(int t=0; t<hmm.getTransitionCount(); t++)
            {
                HmmTransition trans = hmm.getTransition(t);
                if(Double.isNaN(trans.getExpMaxCount()))
                {
                    LOGGER.error("Exp max error in transition");
                    return false;
                }
            }
            
            // Submodels
            for(int i=0; i<hmm.getStateCount(); i++)
            {
                ModelDescription component = hmm.getState(i).getModel();
                
                boolean check = checkExpMaxForNaN(component);
                if(check == false) return false;
            }
            
            return true;
        }
        else if(model instanceof NullModel)
        {
            return true;
        }
        else
        {
            throw new IllegalArgumentException("Check exp max not implemented for type: " + model.getClass().getName());
        }
    }

    /**
     * Checks a model for any NaN.
     * 
     * @param model to check for NaN's
     * @return true if no NaN's found.
     */
    public static boolean checkModelForNaN(final ModelDescription model)
    {
        // Same walk as checkExpMaxForNaN, but over the current frequencies and transition
        // probabilities instead of the expected-maximization counts.
        if(model instanceof SingleFrequencyModel)
        {
            double[] counts = ((SingleFrequencyModel)model).getFrequency();
            
            for(int i=0; i<counts.length; i++)
            {
                if(Double.isNaN(counts[i]))
                {
                    LOGGER.error("Error in frequency");
                    return false;
                }
            }
            return true;
        }
        else if(model instanceof CompoundModel)
        {
            ModelDescription[] submodels = ((CompoundModel)model).getModels();
            
            for(int i=0; i<submodels.length; i++)
            {
                boolean check = checkModelForNaN(submodels[i]);
                if(check == false) return false;
            }
            return true;
        }
        else if(model instanceof NewHmm)
        {
            NewHmm hmm = (NewHmm)model;
            
            // Transitions
            for(int t=0; t<hmm.getTransitionCount(); t++)
            {
                HmmTransition trans = hmm.getTransition(t);
                if(Double.isNaN(trans.getProbability()))
                {
                    LOGGER.error("Error in transition");
                    return false;
                }
            }
            
            // Submodels
            for(int i=0; i<hmm.getStateCount(); i++)
            {
                ModelDescription component = hmm.getState(i).getModel();
                
                boolean check = checkModelForNaN(component);
                if(check == false) return false;
            }
            
            return true;
        }
        else if(model instanceof NullModel)
        {
            return true;
        }
        else
        {
            throw new IllegalArgumentException("Check model not implemented for type: " + model.getClass().getName());
        }
    }
}

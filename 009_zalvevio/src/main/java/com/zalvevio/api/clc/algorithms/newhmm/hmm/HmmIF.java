package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;

/**
 * General interface for an Hmm
 */

public interface HmmIF extends ModelDescription {

    /**
     * Returns the index of the state designated as start state
     * @return the index of the start state
     */
    int getStartState();

    /**
     * Returns the index of the state desingated as end state
     * @return the index of the end state
     */
    int getEndState();

    /**
     * Returns the number of statesdefined in this Hmm
     * @return  the number of states in this Hmm
     */
    int getStateCount();

    /**
     * Returns the state at index <code>i</code>
     * @param i the index of the state
     * @return the state at index <code>i</code>
     */
    NewHmmState getState(int i);

    /**
     * Returns the number of  transitions contained in this Hmm
     * @return the number of transitions contained in this Hmm
     */
    int getTransitionCount();

    /**
     * Returns the transition at index <code>i</code>
     * @param i the index of the transition
     * @return  the transition at index <code>i</code>
     */
    HmmTransition getTransition(int i);

    /**
     * Return the index of the transition <code>t</code> in this hmm
     * @param t the transition
     * @return i the index of the transition <code>t</code>
     */
    int getTransitionIndex(HmmTransition t);
    
 }

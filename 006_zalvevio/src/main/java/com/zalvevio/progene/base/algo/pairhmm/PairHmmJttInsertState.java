/*
 * Scores symbols inserted into the second sequence using the inherited JTT equilibrium
 * frequencies; indices 20 and above score 1.
 */
package com.zalvevio.progene.base.algo.pairhmm;

public class PairHmmJttInsertState extends PairHmmJttIndelState implements PairHmmInsertState {
    
    public PairHmmJttInsertState() {

    }

}

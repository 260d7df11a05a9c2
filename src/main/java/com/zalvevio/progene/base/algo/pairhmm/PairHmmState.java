package com.zalvevio.progene.base.algo.pairhmm;

/**
 * A state of a pair HMM. Each state is a {@link PairHmmMatchState}, a {@link PairHmmDeleteState}
 * or a {@link PairHmmInsertState}, which says which sequences a step in it advances.
 */
public interface PairHmmState {
}

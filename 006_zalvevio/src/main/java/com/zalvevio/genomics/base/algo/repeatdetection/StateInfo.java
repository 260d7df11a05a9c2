package com.zalvevio.genomics.base.algo.repeatdetection;

/**
 * StateInfo is a class that is used in the evaluation of Viterbi algorithm. It provides information of which offset
 * denotes the state.
 */
public class StateInfo {

    public enum StateType {
        BACKGROUND,
        OFFSET
    }
    private final StateType type;
    private final int offset;


    /**
     * Type and offset are fixed at construction. The offset is stored as given for either type.
     */
    public StateInfo(StateType type, int offSet) {
        this.type = type;
        this.offset = offSet;
    }

    public StateType getType() {
        return type;
    }

    public int getOffset() {
        return offset;
    }
}

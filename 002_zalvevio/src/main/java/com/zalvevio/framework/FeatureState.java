/*
 * Holds one license row's borrow checkbox: whether it is ticked, which can change, and whether it
 * may be ticked, fixed at construction.
 */
package com.zalvevio.framework;

class FeatureState {

    private boolean borrowed;
    private final boolean borrowable;

    FeatureState(boolean borrowedFlag, boolean borrowableFlag) {
        borrowed = borrowedFlag;
        borrowable = borrowableFlag;
    }

    boolean isBorrowable() {
        return borrowable;
    }

    boolean isBorrowed() {
        return borrowed;
    }

    void setBorrowed(boolean flag) {
        borrowed = flag;
    }
}

package com.zalvevio.api.clc.base.workflow.control.validate;

/**
 * Definition for an algorithm which cannot iterate.
 * <p>
 * {@link #isAlgo} is used to check if a source algorithm is the one who cannot iterate.
 */
public class InvalidIteratingAlgoDefinition {

    private final String classKey;

    /**
     * Private, so instances come only from Builder.finish, which guarantees classKey is not null.
     */
    private InvalidIteratingAlgoDefinition(String classKey) {
        this.classKey = classKey;
    }

    public boolean isAlgo(String testAlgoClassKey) {
        // classKey is never null, so a null argument returns false instead of throwing.
        return classKey.equals(testAlgoClassKey);
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {

        private String classKey;

        public InvalidIteratingAlgoDefinition.Builder algoClassKey(String classKey) {
            this.classKey = classKey;
            return this;
        }

        public InvalidIteratingAlgoDefinition finish() {
            if (classKey == null) {
                throw new IllegalArgumentException("The algo class key must be set");
            }
            return new InvalidIteratingAlgoDefinition(classKey);
        }

    }


}

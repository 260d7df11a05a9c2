/*
 * Describes which channel class keys and iteration options are allowed for one algorithm class
 * key. A fluent Builder assembles it, and its finish call checks that a class key was set. isAlgo
 * matches the exact key, allowChannel delegates to the stored predicate, and the boolean getters
 * expose the flags.
 */
package com.zalvevio.api.clc.base.workflow.control.validate;

import java.util.function.Predicate;

/**
 * Definition of an algorithm which works as in- and output for batch iteration.
 * <p>
 * Such a validation should be stored if only certain algorithms and/or certain iterating modes are allowed.
 */
public class ValidIteratableAlgoDefinition {

    private final String classKey;
    private final Predicate<String> channelClassKeyPredicate;
    private final boolean simpleIterate;
    private final boolean mustIterate;
    private final boolean disallowTandem;

    private ValidIteratableAlgoDefinition(String classKey, Predicate<String> channelClassKeyPredicate, boolean simpleIterate, boolean mustIterate, boolean disallowTandem) {
        this.classKey = classKey;
        this.channelClassKeyPredicate = channelClassKeyPredicate;
        this.simpleIterate = simpleIterate;
        this.mustIterate = mustIterate;
        this.disallowTandem = disallowTandem;
    }

    /**
     * classKey is never null after finish, so a null argument yields false rather than an
     * exception.
     */
    public boolean isAlgo(String testAlgoClassKey) {
        return classKey.equals(testAlgoClassKey);
    }

    public boolean allowChannel(String testChannelClassKey) {
        return channelClassKeyPredicate.test(testChannelClassKey);
    }

    public boolean isSimpleIterate() {
        return simpleIterate;
    }

    public boolean isMustIterate() {
        return mustIterate;
    }

    public boolean isDisallowTandem() {
        return disallowTandem;
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {

        private String classKey;
        /**
         * By default every channel class key is accepted, and all three flags stay off until their
         * setter is called.
         */
        private Predicate<String> channelClassKeyPredicate = channelClassKey -> true;
        private boolean simpleIterate = false;
        private boolean mustIterate = false;
        private boolean disallowTandem = false;

        public Builder algoClassKey(String classKey) {
            this.classKey = classKey;
            return this;
        }

        public Builder onlyChannelClassKey(String channelClassKey) {
            // The key is only captured here, so a null key fails when allowChannel runs, not now.
            // With "x", allowChannel("x") is true and allowChannel("y") is false.
            return onlyChannelClassKey(testChannelClassKey -> channelClassKey.equals(testChannelClassKey));
        }

        public Builder onlyChannelClassKey(Predicate<String> channelClassKeyPredicate) {
            // Replaces any earlier predicate instead of combining with it, so only the last
            // onlyChannelClassKey call counts.
            this.channelClassKeyPredicate = channelClassKeyPredicate;
            return this;
        }

        public Builder onlySimpleIterate() {
            this.simpleIterate = true;
            return this;
        }

        public Builder mustIterate() {
            this.mustIterate = true;
            return this;
        }

        public Builder disallowTandem() {
            this.disallowTandem = true;
            return this;
        }

        /**
         * The builder is not reset, so calling finish again returns another definition with the
         * same settings.
         */
        public ValidIteratableAlgoDefinition finish() {
            if (classKey == null) {
                throw new IllegalArgumentException("The algo class key must be set");
            }
            return new ValidIteratableAlgoDefinition(classKey, channelClassKeyPredicate, simpleIterate, mustIterate, disallowTandem);
        }

    }


}

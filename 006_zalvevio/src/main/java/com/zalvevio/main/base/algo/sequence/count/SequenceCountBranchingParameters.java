/*
 * Defines the two mandatory settings of the sequence count branch, a comparison operator and a
 * reference count, placed in one parameter group and read by SequenceCountBranchingAlgo through
 * the operator and count keys. The Operator enum supplies both the symbol shown to users and the
 * satisfies test the algo applies to each list size.
 */
package com.zalvevio.main.base.algo.sequence.count;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKey;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKeyBuilder;

import java.util.Collection;
import java.util.Set;

public class SequenceCountBranchingParameters extends AlgoParametersInterpreter {

    public final ParameterGroup group = ParameterGroup.singleChildOf("top", "Parameters", "Settings");

    /**
     * The cast back to EnumKeyBuilder is needed to reach userFormatter, which shows the user the
     * operator symbol such as ≥ rather than the constant name.
     */
    public final EnumKey<Operator> operator = ((EnumKeyBuilder<Operator>) Keys.newEnumKey(this, "comparison", Operator.class)
            .labelled("Comparison")
            .inGroup(group)
            .mandatory()
            .defaultsTo(Operator.GREATER_EQUALS))
            .userFormatter(Operator::getDisplay)
            .done();

    /**
     * Bounded below by 0, so with LESS_EQUALS the smallest count of 0 passes only empty lists.
     */
    public final LongKey count = ((LongKeyBuilder) Keys.newLongKey(this, "count")
            .labelled("Number of sequences")
            .inGroup(group)
            .mandatory())
            .minMax(0L, Long.MAX_VALUE)
            .defaultsTo(1L)
            .done();

    /**
     * setToDefault, getKeys and getKeyObjects all go through this container, so a new key must
     * also be added to this array or it is neither reset nor reported.
     */
    private final KeyContainer keys = new KeyContainer(new Key[]{operator, count});

    public SequenceCountBranchingParameters(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public String getClassKey() {
        return "SequenceCountBranchingParameters";
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public enum Operator {
        GREATER_EQUALS("≥") {
            @Override
            public boolean satisfies(long actualValue, long compareAgainst) {
                return actualValue >= compareAgainst;
            }
        },
        EQUALS("=") {
            @Override
            public boolean satisfies(long actualValue, long compareAgainst) {
                return actualValue == compareAgainst;
            }
        },
        LESS_EQUALS("≤") {
            @Override
            public boolean satisfies(long actualValue, long compareAgainst) {
                return actualValue <= compareAgainst;
            }
        };

        private final String display;

        Operator(String display) {
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }

        /**
         * Compares the list size with the configured count; for example EQUALS with a count of 5
         * passes a list of 5 sequences and fails lists of 4 or 6.
         */
        public abstract boolean satisfies(long actualValue, long compareAgainst);
    }
}

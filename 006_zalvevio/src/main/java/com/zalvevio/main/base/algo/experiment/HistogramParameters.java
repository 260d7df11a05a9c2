/*
 * Interprets AlgoParameters for the histogram as a single enum key that chooses which SampleData
 * column to analyze, defaulting to ORIGINAL. setToDefault, getKeyObjects and getKeys all delegate
 * to the KeyContainer, so the key must be registered there in the constructor.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.main.base.data.experiment.SampleData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HistogramParameters extends AlgoParametersInterpreter {
    private final KeyContainer keys = new KeyContainer();

    public HistogramParameters(AlgoParameters parameters) {
        super(parameters);
        // Field initializers run before this line, so sampleData already exists when it is added.
        keys.addKeys(sampleData);
    }

    public String getClassKey() {
        return "com.zalvevio.main.experiment.algorithms.HistogramParameters";
    }

    /** {@inheritDoc} */
    @Override
    public final void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public final List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }


    public final Set<String> getKeys() {
        // A new HashSet is returned, so a caller that changes it leaves the container's keys
        // untouched.
        return new HashSet<String>(keys.getKeySet());
    }

    /**
     * The key's option name is sample-data, and each step of the fluent chain is cast back to
     * EnumKeyBuilder before done builds it.
     */
    public final EnumKey<SampleData> sampleData = ((EnumKeyBuilder) (Object) ((EnumKeyBuilder) (Object) ((EnumKeyBuilder) (Object) ((EnumKeyBuilder) (Object) Keys.newEnumKey(this, "Sample Data", SampleData.class)
            .withOptionKey("sample-data"))
            .labelled("Values to analyze"))
            .describedAs("Choose which expression values to create a histogram over."))
            .defaultsTo(SampleData.ORIGINAL))
            .done();

}

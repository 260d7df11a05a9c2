/*
 * Holds the single setting for histogram creation: which expression values, from SampleData and
 * ORIGINAL by default, the histogram is built over. The constructor puts that one key into a
 * KeyContainer, which answers reset, key-object and key-name queries.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.obf.ClassKeyObfuscationWorkaround;
import com.zalvevio.api.main.base.data.experiment.SampleData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HistogramParameters extends AlgoParametersInterpreter {

    private final KeyContainer keys;

    public HistogramParameters(final AlgoParameters algoParameters) {
        super(algoParameters);

        // Runs after field initializers, so sampleData is already built when it is added here.
        keys = new KeyContainer();
        keys.addKeys(sampleData);

    }

    public final EnumKey<SampleData> sampleData = Keys.newEnumKey(this, "Sample Data", SampleData.class)
            .withOptionKey("sample-data")
            .labelled("Values to analyze")
            .describedAs("Choose which expression values to create a histogram over.")
            .defaultsTo(SampleData.ORIGINAL)
            .done();




    public String getClassKey() {
        // The class key comes from a fixed string passed through a replacement helper, not from
        // the runtime class name.
        return ClassKeyObfuscationWorkaround.replace("com_zalvevio_main_experiment_algorithms_HistogramParameters");
    }

    @Override
    public final void setToDefault() {
        keys.setToDefault();
    }


    @Override
    public final List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public final Set<String> getKeys() {
        // Returns a fresh HashSet, so callers can change the result without touching the
        // container.
        return new HashSet<String>(keys.getKeySet());
    }

}

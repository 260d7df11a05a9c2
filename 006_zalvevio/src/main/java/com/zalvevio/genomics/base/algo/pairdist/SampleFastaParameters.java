/*
 * Declares the sampling parameter set, which holds one mandatory key, the sample fraction, and is
 * read by SampleFastaAlglet. The key container is built from that key and backs resetting to
 * defaults, key lookup and the key-name set.
 */
package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class SampleFastaParameters extends AlgoParametersInterpreter {

    /**
     * Option key "fraction", defaulting to 0.1, limited to the range 0 to 1, and mandatory; done()
     * turns the builder chain into the key.
     */
    public final DoubleKey fraction = ((DoubleKeyBuilder) (Object) ((DoubleKeyBuilder) (Object) ((DoubleKeyBuilder) (Object)
            ((DoubleKeyBuilder) (Object) ((DoubleKeyBuilder) (Object) Keys.newDoubleKey(this, "fraction")
            .withOptionKey("fraction"))
            .defaultsTo(.1d))
            .minMax(0.0d, false, 1.0d, true)
            .labelled("Sample fraction"))
            .describedAs("The fraction to sample."))
            .mandatory()).done();

    
    /**
     * setToDefault and both key lookups go through this container, so a new key must be added to
     * this array to take part.
     */
    private KeyContainer keys = new KeyContainer(new Key[]{fraction});

    public SampleFastaParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    /**
     * Fixed identifier for this parameter set.
     */
    public String getClassKey() {
        return "com.zalvevio.plugins.SampleFastaParameters";
    }
}

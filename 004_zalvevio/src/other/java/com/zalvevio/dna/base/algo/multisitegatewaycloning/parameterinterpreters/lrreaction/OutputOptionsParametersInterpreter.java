/*
 * Holds a single optional boolean option, whether to output by-products, in the output options
 * group with a default of false. The getter and setter read and write the key directly, and the
 * KeyContainer made from that same key resets and lists it.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.lrreaction;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class OutputOptionsParametersInterpreter extends AlgoParametersInterpreter {

    /**
     * Defaults to false, so by-products are not output unless setOutputByProducts is called or the
     * parameters hold another value.
     */
    private final BooleanKey keyByproducts = ((BooleanKeyBuilder) (Keys.newBooleanKey(this, "output-byproducts")
            .defaultsTo(false).optional().labelled("Output by-products").describedAs("Output by-products")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS))).done();

    /**
     * Must follow keyByproducts, since field initializers run in order.
     */
    private final KeyContainer keyContainer = new KeyContainer(keyByproducts);

    public OutputOptionsParametersInterpreter(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        keyContainer.setToDefault();
    }

    public boolean getOutputByproducts() {
        // The stored value is cast to Boolean and unboxed, so the key is expected to hold a
        // non-null Boolean.
        return (Boolean) keyByproducts.get();
    }

    public void setOutputByProducts(boolean value) {
        keyByproducts.put(value);
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keyContainer.getKeys();
    }

    public Set<String> getKeys() {
        return keyContainer.getKeySet();
    }

    public String getClassKey() {
        // Constant identifier returned for this interpreter.
        return "LrReactionOutputOptions1";
    }

}

/*
 * Holds two integer parameters, the number of extra nucleotides for the forward primer and for the
 * reverse primer. Each defaults to 20, and each has a lower limit of 0 with no maximum given. The
 * getters and setters go straight through the keys, while a container of both keys supplies resets
 * and key listings.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.addattbsites;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class PrimerExtensionsParametersInterpreter extends AlgoParametersInterpreter {

    /**
     * minMax is given 0 and a null maximum, so only the lower limit is set here.
     */
    private final IntegerKey keyForwardPrimerExtension =
            Keys.newIntegerKey(this, "fwd")
                    .withOptionKey("fwd-primer-ext")
                    .labelled("Forward primer extension")
                    .describedAs("Number of extra nucleotides in forward primer")
                    .optional()
                    .defaultsTo(20)
                    .minMax(0, null)
                    .done();

    private final IntegerKey keyReversePrimerExtension =
            Keys.newIntegerKey(this, "rev")
                    .withOptionKey("rev-primer-ext")
                    .labelled("Reverse primer extension")
                    .describedAs("Number of extra nucleotides in reverse primer")
                    .optional()
                    .defaultsTo(20)
                    .minMax(0, null)
                    .done();

    // container.
    private final KeyContainer container = new KeyContainer(keyForwardPrimerExtension, keyReversePrimerExtension);

    public PrimerExtensionsParametersInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    // ------------------------------- c/setters ---------------------------------------------------------

    public int getForwardPrimerExtension() {
        // The key's value is auto-unboxed to int on return.
        return keyForwardPrimerExtension.get();
    }

    public int getReversePrimerExtension() {
        return keyReversePrimerExtension.get();
    }

    public void setForwardPrimerExtension(int value) {
        // This method does no range check; a negative value is passed to the key unchanged.
        keyForwardPrimerExtension.put(value);
    }

    public void setReversePrimerExtension(int value) {
        keyReversePrimerExtension.put(value);
    }

    @Override
    public void setToDefault() {
        // Sets both extensions back to 20.
        container.setToDefault();
    }

    public Set<String> getKeys() {
        return container.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }


    public String getClassKey() {
        return "AddAttBSitesPrimerExtensions";
    }
}

/*
 * Declares three paired-end distance settings as keys registered against this interpreter and
 * gathers them in one KeyContainer. The overridden methods use that container to reset defaults
 * and to list key names and key objects. Each key is built by a Keys builder chain that ends in
 * done(), and getClassKey reports the ID constant.
 */
package com.zalvevio.api.base.algo.structuralvariation.interpreter;

import com.zalvevio.api.base.algo.structuralvariation.pairedend.PairedEndDistribution;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

/**
 * Interpreter class for the PairedEndDistanceEstimator algorithm.
 */
public class PairedEndDistanceEstimatorInterpreter extends AlgoParametersInterpreter {

    public static final String ID = "StructuralVariantDetectionInterpreter";

    /**
     * These constants are the key names handed to the Keys factories below. The option keys passed
     * to withOptionKey are separate strings, so editing one set leaves the other unchanged.
     */
    private static final String ESITMATE_DISTANCE = "ESTIMATE_DISTNACE";
    private static final String PVALUE = "P_VALUE";
    private static final String DEVIATION = "DEVIATION";

    // Paired-end stuff
    public DoubleKey pValue = Keys.newDoubleKey(this, PVALUE).withOptionKey("pvalue-paired").defaultsTo(0.0001d).minMax(0d, true, 1d, true).labelled("P-Value threshold, (paired distance)").describedAs("P-Value for estimating paired distance cutoffs").done();
    public BooleanKey estimateDistance = Keys.newBooleanKey(this, ESITMATE_DISTANCE).withOptionKey("use-paired").defaultsTo(false).labelled("Use paired-distances").describedAs("Use paired-end distance to detect variants").done();
    /**
     * Defaults to MEDIAN_ABSOLUTE_DEVIATION, and its value type is the PairedEndDeviation enum
     * nested in PairedEndDistribution.
     */
    public EnumKey<PairedEndDistribution.PairedEndDeviation> deviation = Keys.newEnumKey(this, DEVIATION, PairedEndDistribution.PairedEndDeviation.class).withOptionKey("deviation").defaultsTo(PairedEndDistribution.PairedEndDeviation.MEDIAN_ABSOLUTE_DEVIATION).labelled("Deviation calculation method").describedAs("Method to calculate deviation of the mode for the Paired-end distances").done();


    /**
     * Field initializers run in declaration order, so this line must stay below the three keys;
     * placed above them, it would receive null references. The container holds the key objects
     * themselves, so reassigning a public key field later leaves the container pointing at the old
     * key.
     */
    private final KeyContainer container = new KeyContainer(pValue, deviation, estimateDistance);

    /**
     * Constructor.
     *
     * @param algoParameters reference parameters
     */
    public PairedEndDistanceEstimatorInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    /**
     * Set all parameters to default values
     */
    @Override
    public void setToDefault() {
        container.setToDefault();
    }

    /**
     * Get the keys associated with the parameter interpreter
     *
     * @return keys
     */
    public Set<String> getKeys() {
        return container.getKeySet();
    }

    /**
     * Get the Key object associated with the parameter interpreter
     *
     * @return key objects
     */
    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    /**
     * Get the class key of this interpreter
     *
     * @return class key
     */
    public String getClassKey() {
        return ID;
    }

}

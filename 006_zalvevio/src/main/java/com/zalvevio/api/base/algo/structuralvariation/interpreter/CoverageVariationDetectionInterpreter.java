package com.zalvevio.api.base.algo.structuralvariation.interpreter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;

import java.util.Collection;
import java.util.Set;

/**
 * Interpreter for the Coverage variation detection algorithm
 */
public class CoverageVariationDetectionInterpreter extends AlgoParametersInterpreter {
    /**
     * Returned by getClassKey as this interpreter's class key.
     */
    public static final String ID = "CoverageVariationDetectionInterpreter";

    /**
     * Level 1 group for coverage settings
     */
    private final ParameterGroup significance = ParameterGroup.singleChildOf("coveragesettings", "settings", "Coverage");
    /**
     * Both output flags default to true and sit in the shared output options group, not in the
     * coverage group.
     */
    public BooleanKey report = Keys.newBooleanKey(this, "report").withOptionKey("report").defaultsTo(true).labelled("Create report").describedAs("Create report").inGroup(ParameterGroup.OUTPUT_OPTIONS).done();
    public BooleanKey coverageRegion = Keys.newBooleanKey(this, "coverage").withOptionKey("create-coverage").defaultsTo(true).labelled("Create regions").describedAs("Create regions").inGroup(ParameterGroup.OUTPUT_OPTIONS).done();
    /**
     * P-Value threshold for significant regions
     */
    public DoubleKey pValue = Keys.newDoubleKey(this, "pValue").withOptionKey("pvalue").defaultsTo(0.0001d).minMax(0d, false, 1d, true).labelled("P-Value threshold").describedAs("Threshold for calling significance in the Poisson distribution of coverage of reads").inGroup(significance).done();
    /**
     * Minimum length of detected variations
     */
    public IntegerKey minLength = Keys.newIntegerKey(this, "minSize").withOptionKey("min-length").defaultsTo(50).minMax(0,null).labelled("Minimum length").describedAs("Minimum length of detected region").inGroup(significance).done();
    /**
     * Listed in the container below, so setToDefault resets it with the other keys.
     */
    public final IntegerKey keyThreads = AvailableThreadsParameters.newAvailableThreadsKey(this);
    /**
     * Only keys listed here are reset by setToDefault and returned by getKeys and getKeyObjects,
     * so a new key must be added here. Field initializers run in textual order, so this line must
     * stay below the keys it lists or it would capture nulls.
     */
    private final KeyContainer container = new KeyContainer(pValue, minLength, coverageRegion, report, keyThreads);

    /**
     * Constructor.
     *
     * @param algoParameters reference parameters
     */
    public CoverageVariationDetectionInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    /**
     * Set all parameters to default values
     */
    @Override
    public void setToDefault() {
        // Resets only the keys held by the container.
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

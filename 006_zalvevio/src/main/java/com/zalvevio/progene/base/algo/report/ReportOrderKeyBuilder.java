/*
 * Builds ReportOrderKey instances: it presets the "Order reports" label, can resolve a local key
 * through an interpreter, takes string defaults and finishes with done().
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;

import java.util.Arrays;

public class ReportOrderKeyBuilder extends AbstractKeyBuilder<String, ReportOrderKeyBuilder> {

    public static final String LABEL = "Order reports";

    public ReportOrderKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        labelled(LABEL);
    }
    
    public ReportOrderKeyBuilder(AlgoParametersInterpreter interpreter, String localKey) {
        this(interpreter.getAlgoParameters(), interpreter.getUniqueKey(localKey));
    }
    
    @Override
    public ReportOrderKeyBuilder defaultsTo(String... defaultValues) {
        // Copies the varargs array because Arrays.asList writes through to its backing array, and
        // a later change by the caller would otherwise alter the defaults.
        setDefaultValues(Arrays.asList(defaultValues.clone()));
        return this;
    }
    
    @Override
    public ReportOrderKey done() {
        return new ReportOrderKeyImpl(this);
    }
    
}

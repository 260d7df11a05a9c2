/*
 * Declares the algorithm's parameters as a single optional string key for the report type, placed
 * in a "Retyping" group. A key container wraps that key, and key lookup and default reset go
 * through it.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;

import java.util.Collection;
import java.util.Set;

/**
 * Interpreter for the parameters of SetReportTypeAlgo.
 *
 */
public class SetReportTypeParameters extends AlgoParametersInterpreter {
    public final ParameterGroup group = ParameterGroup.singleChildOf("top", "Parameters", "Retyping");
    /**
     * Multiplicity 0 to 1 allows the value to be absent, and the algorithm treats an absent value
     * as a request to clear the report type. It can be set through the "report-type" option key.
     */
    public final StringKey reportType = Keys.newStringKey(this, "reportType").
            withOptionKey("report-type").
            labelled("Report type").
            describedAs("Set the report type. Leave blank to clear previous retyping.").
            withMultiplicity(0, 1).
            inGroup(group).
            done();

    /**
     * Holds only the report type key, so the key set, the key objects and the default reset all
     * act on that one key.
     */
    private final KeyContainer keys = new KeyContainer(reportType);

    /**
     * Creates a new parameter interpreter from the given parameters.
     *
     * @param parameters the parameters
     */
    public SetReportTypeParameters(AlgoParameters parameters) { super(parameters); }

    /**
     * Fixed key for this parameter class.
     */
    public String getClassKey() {
        return "SetReportTypeParameters";
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }
}

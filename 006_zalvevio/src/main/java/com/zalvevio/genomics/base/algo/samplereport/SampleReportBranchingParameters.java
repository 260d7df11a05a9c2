/*
 * Defines the parameter set that takes one sample report as input. It has a single object key that
 * accepts exactly one Report and sits in its only parameter group. The key lives in a key
 * container. Resetting to defaults and listing key names or key objects all go through that
 * container.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Collection;
import java.util.Set;

public class SampleReportBranchingParameters extends AlgoParametersInterpreter {

    public final ParameterGroup group = ParameterGroup.singleChildOf("top", "Parameters", "Settings");

    /**
     * Multiplicity (1, 1) makes exactly one report required. The allowed types limit the choice to
     * Report objects.
     */
    public final ClcObjectKey sampleReport = Keys.newClcObjectKey(this, "sampleReport")
            .withOptionKey("sample-report").labelled("Report")
            .describedAs("A report with quality control section, produced by 'Create Sample Report' or 'Combine Reports'.")
            .inGroup(group)
            .allowedTypes(Report.class)
            .withMultiplicity(1, 1).done();

    /**
     * The container is the single source used by setToDefault, getKeys and getKeyObjects. A new
     * key field that is not listed here is neither reset nor reported.
     */
    private final KeyContainer keys = new KeyContainer(
            sampleReport
    );

    public SampleReportBranchingParameters(AlgoParameters parameters) {
        super(parameters);
    }

    public String getClassKey() {
        // This identifier does not follow the class name, so renaming the class leaves it
        // unchanged.
        return "BranchOnSampleReportParameters";
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }
}

/*
 * Holds the one user setting of the combined miRNA report: whether samples are shown by a short
 * alias or by their full name. The boolean key sits in a "Layout options" group nested under a
 * top-level "Specify settings" group and defaults to true. Resetting and key listing are delegated
 * to a KeyContainer built in the constructor.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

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

public class CreateCombinedMicroRnaReportParameters extends AlgoParametersInterpreter {
    private final KeyContainer keys;
    private final ParameterGroup group = ParameterGroup.topLevel("top", "Specify settings");
    /**
     * Nested under the top-level group, so the alias option appears under "Layout options".
     */
    private final ParameterGroup layoutOptions = ParameterGroup.childOf(group, "Layout options");

    /**
     * Field initializers run before the constructor body, so this key already exists when the
     * constructor puts it in the container.
     */
    public final BooleanKey useShortAlias = ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) Keys.newBooleanKey(this, "use-short-alias")
            .labelled("Use short alias instead of full sample name"))
            .describedAs("When ticked, an alias for each sample will be used instead of the full sample name"))
            .inGroup(layoutOptions))
            .defaultsTo(true))
            .done();

    public CreateCombinedMicroRnaReportParameters(AlgoParameters parameters) {
        super(parameters);
        // The container holds only this one key, so resetting or listing keys covers just
        // useShortAlias.
        keys = new KeyContainer(new Key[]{useShortAlias});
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

    public String getClassKey() {
        return "create_mirna_spike_in_analysis_report_parameters";
    }
}

/*
 * Holds the one setting for principal component analysis: which expression values, from SampleData
 * and ORIGINAL by default, the analysis uses. The KeyContainer built in the constructor holds that
 * key and serves reset, key listing and history recording.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.main.base.data.experiment.SampleData;

import java.util.Collection;
import java.util.Set;

public class PrincipalComponentAnalysisAlgoParameters extends AlgoParametersInterpreter {

    public PrincipalComponentAnalysisAlgoParameters(final AlgoParameters algoParameters) {
        super(algoParameters);
        // Runs after field initializers, so transformData is already built when it is added.
        this.keys = new KeyContainer(transformData);
    }

    /**
     * Declared above transformData because that key's inGroup call reads valuesGroup while it is
     * being initialized.
     */
    public final ParameterGroup topGroupAnalysis = ParameterGroup.topLevel("principal-components-analysis-parameters", "Set parameters");
    public final ParameterGroup valuesGroup = ParameterGroup.childOf(topGroupAnalysis, "Values to analyze");

    private final KeyContainer keys;

    public final EnumKey<SampleData> transformData = Keys.newEnumKey(this, "transformData", SampleData.class)
            .withOptionKey("values-to-analyze")
            .labelled("Values to analyze")
            .inGroup(valuesGroup)
            .describedAs("Transforms expression levels")
            .defaultsTo(SampleData.ORIGINAL)
            .done();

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

    public String getClassKey() {
        // A fixed literal naming a package other than this class's own, so the key does not depend
        // on where the class lives.
        return "com.zalvevio.main.experiment.actions.PrincipalComponentAnalysisAlgoParameters";
    }

    public void enrichHistoryEntry(HistoryEntry entry) {
        // Records the single transformData value in the history entry.
        keys.enrichHistoryEntry(entry);
    }
}

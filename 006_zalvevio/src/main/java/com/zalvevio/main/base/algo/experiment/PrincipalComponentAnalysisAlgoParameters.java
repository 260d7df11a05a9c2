/*
 * Holds the single principal component analysis parameter: which SampleData values to analyze,
 * defaulting to ORIGINAL, in a "Values to analyze" group. Defaults, key listing and history
 * enrichment all go through one KeyContainer.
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
    public final ParameterGroup topGroupAnalysis = ParameterGroup.topLevel("principal-components-analysis-parameters", "Set parameters");

    public final ParameterGroup valuesGroup = ParameterGroup.childOf(topGroupAnalysis, "Values to analyze");
    /**
     * Assigned in the constructor, which runs after the field initializers. transformData is
     * therefore already built even though it is declared later.
     */
    private final KeyContainer keys;
    public final EnumKey<SampleData> transformData =
            Keys.newEnumKey(this, "transformData", SampleData.class)
                    .withOptionKey("values-to-analyze")
                    .labelled("Values to analyze")
                    .inGroup(valuesGroup)
                    .describedAs("Transforms expression levels")
                    .defaultsTo(SampleData.ORIGINAL)
                    .done();

    public PrincipalComponentAnalysisAlgoParameters(AlgoParameters parameters) {
        super(parameters);
        keys = new KeyContainer(transformData);
    }

    public Set<String> getKeys() { return keys.getKeySet(); }
    public Collection<Key<?>> getKeyObjects() { return keys.getKeys(); }
    public void setToDefault() { keys.setToDefault(); }
    /**
     * A fixed string rather than the canonical class name, so this key stays the same if the class
     * is moved or renamed.
     */
    public String getClassKey() { return "com.zalvevio.main.experiment.actions.PrincipalComponentAnalysisAlgoParameters"; }
    public void enrichHistoryEntry(HistoryEntry entry) { keys.enrichHistoryEntry(entry); }
}

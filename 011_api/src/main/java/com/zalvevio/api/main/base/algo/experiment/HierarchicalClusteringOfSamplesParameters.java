/*
 * Defines the parameter keys for hierarchical clustering of samples: a distance measure, a linkage
 * criterion, which sample values to analyze, and a hidden workflow flag, each with its own
 * default. The keys are created in field initializers against this interpreter and placed under
 * one top-level step with three child groups. The constructor then gathers all four keys into a
 * KeyContainer, which the reset and key-listing methods use.
 */
package com.zalvevio.api.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.clc.math.basicstats.Distance;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.clustering.Linkage;

import java.util.Collection;
import java.util.Set;

public final class HierarchicalClusteringOfSamplesParameters extends AlgoParametersInterpreter {

    public final ParameterGroup step = ParameterGroup.topLevel("distance", "Set parameters");

    public final ParameterGroup distanceGroup = ParameterGroup.childOf(step, "Distance");
    public final EnumKey<Distance> distance = Keys.newEnumKey(this, "distance", Distance.class).inGroup(distanceGroup).labelled("Measure").defaultsTo(Distance.EUCLIDIAN).done();

    public final ParameterGroup clustersGroup = ParameterGroup.childOf(step, "Clusters");
    public final EnumKey<Linkage> linkage = Keys.newEnumKey(this, "linkage", Linkage.class).inGroup(clustersGroup).labelled("Linkage criteria").defaultsTo(Linkage.SINGLE).done();

    public final ParameterGroup valuesGroup = ParameterGroup.childOf(step, "Values to analyze");
    public final EnumKey<SampleData> sampleData = Keys.newEnumKey(this, "sampleData", SampleData.class).inGroup(valuesGroup).labelled("Samples").defaultsTo(SampleData.ORIGINAL).withOptionKey("sample-data").done();

    private final KeyContainer keys;
    /**
     * Placed in the hidden group instead of under the step, and defaults to false, so it can be
     * set through its option key without being one of the grouped settings.
     */
    public final BooleanKey isWorkflow = Keys.newBooleanKey(this, "isWorkflow").withOptionKey("is-workflow").inGroup(ParameterGroup.HIDDEN).defaultsTo(false).done();

    @SuppressWarnings("unchecked")
    public HierarchicalClusteringOfSamplesParameters(AlgoParameters parameters) {
        super(parameters);
        // Field initializers run after super(parameters) returns, so all four key fields are
        // already built when the container is created; a key missing from this list would be
        // skipped by setToDefault and the key listings.
        keys = new KeyContainer(distance, linkage, sampleData, isWorkflow);
    }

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

    public String getClassKey() {
        // The class key is a fixed literal that matches the class's current fully qualified name;
        // moving or renaming the class does not change it.
        return "com.zalvevio.api.main.base.algo.experiment.HierarchicalClusteringOfSamplesParameters";
    }

}

/*
 * Adds the same two fixed features, Dummy and Dummy2, each with a note annotation, to every
 * sequence of the input list, using the chunked scheduling inherited from BatchedSequenceAlgo.
 */
package com.zalvevio.plugins.actions.algo.test;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

public class DummyFeatureAlgo extends BatchedSequenceAlgo {
    public DummyFeatureAlgo(ApplicationContext ctx) {
        super(ctx);
    }

    /**
     * Builds the same two features whatever its arguments are.
     */
    protected List<Feature> createFeatures(Sequence sequence, Activity activity) {
        return createDummyFeatures(null);
    }

    /**
     * The sequence argument is not read, so each call builds new Feature objects with the same
     * regions, 1..5 and 8..13, and the same notes.
     */
    private List<Feature> createDummyFeatures(BasicSequence sequence) {
        final Feature feature = new Feature("Dummy", new Region(1, 5));
        feature.addAnnotation("note", "Some value: 42");
        final List<Feature> features = CreateList.of(feature);
        final Feature feature2 = new Feature("Dummy2", new Region(8, 13));
        feature2.addAnnotation("note", "Some value: 44");
        features.add(feature2);
        return features;
    }

    @Override
    public String getName() {
        return "Add dummy feat";
    }

    @Override
    protected void processSequence(BasicSequence sequence, int n, SequenceList sequenceList) {
        final List<Feature> features = createDummyFeatures(sequence);
        sequence.addFeatures(features);
    }

    @Override
    public String getClassKey() {
        return "AddDummyFeatureAlgo";
    }

    public double getVersion() {
        return 1.0;
    }
}

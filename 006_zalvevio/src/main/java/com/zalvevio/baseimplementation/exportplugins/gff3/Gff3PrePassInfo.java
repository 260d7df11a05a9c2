package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Class for storing information about features in relation to the chromosomes and gff features generated
 * for each unique id.
 */
public class Gff3PrePassInfo {

    /**
     * Landmark features per chromosome. When a circular chromosome has none, a synthetic region
     * line is added.
     */
    private final MapOfLists<Chromosome, Feature> landmarks;
    /**
     * One generator serves the whole export, so generated IDs do not repeat across chromosomes.
     */
    private final Gff3IdGenerator generator;

    public Gff3PrePassInfo(Gff3IdGenerator generator, MapOfLists<Chromosome, Feature> landmarkFeatures) {
        this.generator = generator;
        this.landmarks = landmarkFeatures;
    }

    public final MapOfLists<Chromosome, Feature> getLandmarks() {
        return landmarks;
    }

    public final Gff3IdGenerator getGenerator() {
        return generator;
    }
}

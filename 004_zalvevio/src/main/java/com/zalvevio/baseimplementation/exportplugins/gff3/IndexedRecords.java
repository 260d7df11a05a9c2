/*
 * Keeps the ID allocator together with the per-chromosome feature lists gathered during indexing,
 * so both can be passed together into record conversion. It holds the references it is given and
 * adds no logic of its own.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

final class IndexedRecords {

    private final MapOfLists<Chromosome, Feature> features;
    private final IdAllocator ids;

    public IndexedRecords(IdAllocator ids, MapOfLists<Chromosome, Feature> features) {
        this.ids = ids;
        this.features = features;
    }

    public final MapOfLists<Chromosome, Feature> getFeatures() {
        return features;
    }

    public final IdAllocator getIds() {
        return ids;
    }

}

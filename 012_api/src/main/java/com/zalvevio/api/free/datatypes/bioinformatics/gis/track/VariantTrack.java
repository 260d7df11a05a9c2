/*
 * Variant track that is also tabular. Tracklets are fetched per chromosome, and the table model is
 * narrowed to a variant table model.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.List;

@InsertionSource(InsertionSource.Inclusion.OPTIONAL)
public interface VariantTrack extends Track<Variant>, Tabular {

    String FEATURE_TYPE = "Variant";

    VariantTracklet getTracklet(Chromosome owningChromosome);

    default List<VariantTracklet> getTracklets() {
        List<VariantTracklet> tracklets = new ArrayList<>();
        // Nothing is cached: each call asks for every chromosome's tracklet again, in genome
        // iteration order.
        for (Chromosome chromosome : getGenome()) {
            tracklets.add(getTracklet(chromosome));
        }
        return tracklets;
    }

    @Override
    VariantTableModel getTableModel();
}

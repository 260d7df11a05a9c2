package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;

import java.util.List;

/**
 * A feature provider that ensures that features crossing the origin on a
 * circular sequence is returned unsplit. This is accomplished by wraping the
 * underlying source in a {@link LinearizedFeatureSource}, and, whenever a
 * feature is returned by this source, it is converted back to the original
 * feature.
 */
public class LinearizedFeatureProvider implements FeatureProvider {
    private final LinearizedFeatureSource linearizedSource;

    private final FastFeatureProvider provider;

    public LinearizedFeatureProvider(FeatureShowModel model, BasicIndexer indexer, FeatureSource source) {
        linearizedSource = new LinearizedFeatureSource(source);
        provider = new FastFeatureProvider(model, indexer, linearizedSource);
    }

    @Override
    public List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode mode, int start, int end, double trans) {
        // Features crossing the origin arrive from the wrapped source as two parts. Each part is
        // replaced in place by its original, so both entries of one split feature refer to the
        // same original. The FeatureInfo objects in the returned list are modified.
        List<FeatureInfo> result = provider.getFeatures(model, mode, start, end, trans);
        // Without split features no part can appear, so the scan is skipped.
        if (linearizedSource.hasSplitFeatures()) {
            int length = result.size();
            for (int i = 0; i < length; i++) {
                FeatureInfo info = result.get(i);
                Feature feature = info.feature;
                Feature original = linearizedSource.toOriginalFeature(feature);
                if (original != feature)
                    info.feature = original;
            }
        }
        return result;
    }

}

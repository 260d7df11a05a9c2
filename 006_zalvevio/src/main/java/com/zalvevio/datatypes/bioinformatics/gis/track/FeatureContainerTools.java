/*
 * Decides whether two feature containers hold the same features. It compares cheap totals and type
 * sets first, then walks each type's sorted features pairwise with deepEquals, returning false at
 * the first difference.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;

import java.util.Iterator;

final class FeatureContainerTools {
    private FeatureContainerTools() { }

    static boolean haveSameFeatures(FeatureContainer fc1, FeatureContainer fc2) {
        if (fc1.getFeatureCount() != fc2.getFeatureCount()) {
            return false;
        }
        if (!fc1.getFeatureTypes().equals(fc2.getFeatureTypes())) {
            return false;
        }

        // The per-type counts are equal before iterating, so fs2 runs out exactly when fs1 does
        // and next() on it cannot overrun.
        for (String featureType : fc1.getFeatureTypes()) {
            if (fc1.getFeatureCount(featureType) != fc2.getFeatureCount(featureType)) {
                return false;
            }

            Iterator<Feature> fs1 = fc1.getSortedIterator(featureType);
            Iterator<Feature> fs2 = fc2.getSortedIterator(featureType);

            while (fs1.hasNext()) {
                Feature fs1current = fs1.next();
                Feature fs2current = fs2.next();

                if (!fs1current.deepEquals(fs2current)) {
                    return false;
                }
            }
        }
        return true;
    }
}

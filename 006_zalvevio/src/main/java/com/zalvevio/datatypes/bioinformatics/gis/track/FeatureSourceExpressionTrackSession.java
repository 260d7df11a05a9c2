/*
 * Expression-track session over a FeatureSource's "Expression" features that supplies the value
 * range for display, either as given to the constructor or by scanning all features once on demand
 * and keeping the result.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ExpressionTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.Iterator;
import java.util.concurrent.Executor;

class FeatureSourceExpressionTrackSession extends AbstractFeatureSourceTrackSession implements ExpressionTrackSession {

    private DoubleDouble minMax;

    public FeatureSourceExpressionTrackSession(Executor exec, FeatureSource featureSource, DoubleDouble minMax, Tracklet<?> tracklet) {
        super(exec, featureSource, "Expression", tracklet);
        this.minMax = minMax;
    }

    @Override
    public DoubleDouble getMinMaxIfKnown() {
        return minMax;
    }

    @Override
    public DoubleDouble getMinMax(Activity activity) throws InterruptedException {
        // A null range at construction triggers one full scan; later calls return the stored pair.
        if (minMax == null) {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            int count = featureSource.getFeatureCount("Expression");
            int done = 0;
            Iterator<Feature> it = featureSource.getFeatureIterator("Expression");
            while (it.hasNext()) {
                double d = ExpressionFeature.extractExpressionValue(it.next());
                // Infinite and NaN values are skipped so they cannot become the minimum or
                // maximum.
                if (!Double.isInfinite(d) && !Double.isNaN(d) && d < min) {
                    min = d;
                }
                if (!Double.isInfinite(d) && !Double.isNaN(d) && max < d) {
                    max = d;
                }
                activity.checkStop();
                // Progress uses the value before the increment, so the last feature reports
                // (count-1)/count.
                activity.setProgress(done++ / (double) count);
            }
            // If no finite value was found, including when the source is empty, the range defaults
            // to 0 to 1.
            if (min == Double.POSITIVE_INFINITY) {
                min = 0;
            }
            if (max == Double.NEGATIVE_INFINITY) {
                max = 1;
            }
            minMax = new DoubleDouble(min, max);
        }
        return minMax;
    }

}

/*
 * Expression track session that adds a cached expression value range to a FeatureTrackSession. A
 * range may be passed to the constructor. If it is null, getMinMax scans every feature of this
 * class's type in the feature source, stores the resulting pair in minMax and returns that stored
 * pair on later calls. getMinMaxIfKnown reads the field without scanning.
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

class ExpressionTrack2 extends FeatureTrackSession implements ExpressionTrackSession
{
    private static final String featureTypeName;
    /**
     * Null means the range is not known yet; once set, getMinMax never recomputes it.
     */
    private DoubleDouble minMax;
    
    static {
        featureTypeName = decode("");
    }

    // Reverses the XOR masking applied to the string literals of this class
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            // Same five-step mask cycle as in the other track classes, with this class's own mask
            // values.
            switch (i % 5) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 7;
                    break;
                default:
                    mask = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    public ExpressionTrack2(final Executor executor, final FeatureSource featureSource, final DoubleDouble minMax, final Tracklet<?> tracklet) {
        super(executor, featureSource, ExpressionTrack2.featureTypeName, tracklet);
        this.minMax = minMax;
    }
    
    /**
     * Never triggers a scan; returns null until a range was supplied or getMinMax has finished.
     */
    public DoubleDouble getMinMaxIfKnown() {
        return this.minMax;
    }
    
    // Computes and caches the expression value range over all features; falls back to 0 and 1 when there are none
    public DoubleDouble getMinMax(final Activity activity) throws InterruptedException {
        if (this.minMax == null) {
            // Sentinels chosen so that the first feature's value replaces both the minimum and the
            // maximum.
            double n = Double.POSITIVE_INFINITY;
            double n2 = Double.NEGATIVE_INFINITY;
            // Used only as the denominator for progress reporting.
            final int featureCount = this.featureSource.getFeatureCount(ExpressionTrack2.featureTypeName);
            int n3 = 0;
            final Iterator<Feature> featureIterator = this.featureSource.getFeatureIterator(ExpressionTrack2.featureTypeName);
            while (featureIterator.hasNext()) {
                final double extractExpressionValue = ExpressionFeature.extractExpressionValue(featureIterator.next());
                if (extractExpressionValue < n) {
                    n = extractExpressionValue;
                }
                if (n2 < extractExpressionValue) {
                    n2 = extractExpressionValue;
                }
                // If checkStop throws, minMax is never assigned, so a later call starts the scan
                // again from scratch.
                activity.checkStop();
                // Post-increment reports the share done before this feature, e.g. with 4 features
                // it sets 0, 0.25, 0.5 and 0.75.
                activity.setProgress(n3++ / (double) featureCount);
            }
            // Each sentinel is tested on its own; a single feature with value 3.5 sets both ends
            // to 3.5 and neither default applies.
            if (n == Double.POSITIVE_INFINITY) {
                n = 0.0;
            }
            if (n2 == Double.NEGATIVE_INFINITY) {
                n2 = 1.0;
            }
            this.minMax = new DoubleDouble(n, n2);
        }
        return this.minMax;
    }
}

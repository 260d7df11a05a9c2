/*
 * Feature track session for "Expression" features that also works out the value range of the whole
 * track. A range given to the constructor is returned as is. With none, getMinMax scans every
 * expression feature once, caches the result and returns the cached pair on later calls.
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

class ExpressionTrackSessionImpl extends FeatureTrackSession implements ExpressionTrackSession {
	//null until the range is known; computed lazily in getMinMax
	private DoubleDouble minMax;

	public ExpressionTrackSessionImpl(Executor executor, FeatureSource featureSource, DoubleDouble minMax, Tracklet<?> tracklet) {
		super(executor, featureSource, "Expression", tracklet);
		this.minMax = minMax;
	}

	@Override
	public DoubleDouble getMinMaxIfKnown() {
		return minMax;
	}

	@Override
	public DoubleDouble getMinMax(Activity activity) throws InterruptedException {
		// The scan runs only while no range is cached; once it finishes, minMax is set and later
		// calls return at once.
		if (this.minMax==null) {
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			int rows = featureSource.getFeatureCount("Expression");
			int n = 0;
			Iterator featureIterator = featureSource.getFeatureIterator("Expression");
			while (featureIterator.hasNext()) {
				double exp = ExpressionFeature.extractExpressionValue((Feature) featureIterator.next());
				// Infinite and NaN values are skipped for both bounds. For values NaN, 3.5 and 7
				// the range becomes min 3.5 and max 7.
				if (!Double.isInfinite(exp) && !Double.isNaN(exp) && exp < min) {
					min = exp;
				}
				if (!Double.isInfinite(exp) && !Double.isNaN(exp) && max < exp) {
					max = exp;
				}
				// checkStop lets a stop request interrupt the scan between features; minMax then
				// stays null and the next call rescans.
				activity.checkStop();
				activity.setProgress(1d*n++/rows);
			}
			// When no feature held a finite value the range falls back to 0 to 1, so callers still
			// get a usable pair.
			if (min == Double.POSITIVE_INFINITY) {
				min = 0;
			}
			if (max == Double.NEGATIVE_INFINITY) {
				max = 1;
			}
			this.minMax = new DoubleDouble(min,max);
		}
		return minMax;
	}

}

/*
 * A track session that supplies features as an Iterator and also reports a min-max DoubleDouble.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Iterator;

public interface ExpressionTrackSession extends TrackSession<Iterator<Feature>> {
	public DoubleDouble getMinMaxIfKnown();
	/**
	 * Unlike getMinMaxIfKnown, this takes an Activity and may throw InterruptedException.
	 */
	public DoubleDouble getMinMax(Activity activity) throws InterruptedException;
}

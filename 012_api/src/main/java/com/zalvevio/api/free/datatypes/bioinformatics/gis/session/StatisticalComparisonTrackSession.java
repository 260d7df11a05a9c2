package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;

import java.util.Iterator;

/**
 * Session whose data is an iterator of statistical comparison items, and which can report value
 * ranges once they are loaded.
 */
public interface StatisticalComparisonTrackSession extends TrackSession<Iterator<StatisticalComparisonTrackItem>> {

	/**
	 * The method returns the lowest and highest value of the TagPropertyEnum if
	 * they are both loaded; otherwise <code>null</code> is returned.
	 * <p/>
	 * The first entry of the value is the lowest value, while the second is the
	 * highest.
	 */
	DoubleDouble getMinMaxIfKnown(TagPropertyEnum<Double> prop);
}

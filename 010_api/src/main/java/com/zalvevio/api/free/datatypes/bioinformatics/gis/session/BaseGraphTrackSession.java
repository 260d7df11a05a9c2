/*
 * Track session whose data is a double array, read item by item as Double, with a value format and
 * a min/max range.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;

public interface BaseGraphTrackSession extends PositionalTrackSession<double[], Double> {

    String getValueFormatString();

    DoubleDouble getMinMax(Activity activity) throws InterruptedException;

    DoubleDouble getMinMaxIfKnown();

}

/*
 * Graph track session keyed by Stats: data maps each Stats to a double array, items map each Stats
 * to a Double, with a value format and a min/max range.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;

import java.util.Map;

public interface StatsGraphTrackSession extends PositionalTrackSession<Map<Stats, double[]>, Map<Stats, Double>> {
    String getValueFormatString();
        
    DoubleDouble getMinMax(Activity activity) throws InterruptedException;

    DoubleDouble getMinMaxIfKnown();
}

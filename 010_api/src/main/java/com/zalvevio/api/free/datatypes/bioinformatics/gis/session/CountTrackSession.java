/*
 * Track session whose data is an int array, read item by item as Integer, with a count format and
 * a maximum count.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.base.process.Activity;

public interface CountTrackSession extends PositionalTrackSession<int[], Integer> {

    String getCountFormatString();

    int getMaxCount(Activity activity) throws InterruptedException;

    Integer getMaxCountIfKnown();

}

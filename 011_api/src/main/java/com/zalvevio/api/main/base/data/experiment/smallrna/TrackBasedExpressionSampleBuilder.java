/*
 * Declares a cleanup-capable builder whose one method turns an expression track into a track-based
 * expression sample.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.main.base.data.experiment.TrackBasedExpressionSample;

public interface TrackBasedExpressionSampleBuilder extends Cleanupable
{
  public TrackBasedExpressionSample createFromTrack(ExpressionTrack track);
}

/*
 * Serves statistics for a graph track in one synchronous pass instead of the inherited path.
 * getData widens the requested window to the granularity grid, prefills one NaN array per Stats
 * value, and fills it bin by bin through the inherited fillData. It then hands the whole block to
 * the handler as a single final part. Exceptions never escape; both data-access and interrupt
 * failures reach the handler's exception callback.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.EagerResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Stats;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class FastAccessStatsGraphTrackSession extends DefaultStatsGraphTrackSession {
	
	public FastAccessStatsGraphTrackSession(
			Executor exec,
			BaseGraphTrackSession base,
			Granularity granularity) {
		
		super(exec, base, granularity);
	}
	
	public FastAccessStatsGraphTrackSession(
			Executor exec,
			BaseGraphTrackSession base,
			DoubleStatsData statsData,
		Granularity granularity) {
		
	    super(exec,base,statsData,granularity);
	}

	
	/**
	 * The number of bins comes from the widened window divided by the level. For example, start2
	 * 100, end2 500 and level 100 give range 4, and fillData is called for bins 0..1, 1..2, 2..3
	 * and 3..4. Each call passes NullActivity, so per-bin progress is not reported; progress jumps
	 * straight to 1 once all bins are filled.
	 */
	@Override
	protected void getData(
			final int start, final int end,			
			Activity activity,
			final TrackSessionDataHandler<Map<Stats, double[]>> handler,
			Executor executor) {
		
		try {
		    int length=getLength();
			Granularity gran = getGranularity();
		    int start2 = gran.floor(start);
		    int end2 = gran.ceil(end);
		    int range = (end2-start2)/gran.level;
		    
		    Map<Stats, double[]> result = new EnumMap<Stats, double[]>(Stats.class);
		    for (Stats s : Stats.values()) {
		    	result.put(s, ArrayTools.createFilled(range, Double.NaN));
		    }
		    
		    for (int i = 0; i < range; i++) {
		    	fillData(result, start2, i, i+1, NullActivity.INSTANCE);
		    }
			
		    activity.setProgress(1);
		    
		    // The reported end is clipped to the track length, while the arrays still hold a full
		    // bin for the last, partly outside, step.
		    ResultPart<Map<Stats, double[]>> rp = new EagerResultPart<Map<Stats, double[]>>(
		    		result, start2, Math.min(end2, length) ,true);
		    
		    handler.handleResult(rp);
		} catch (TrackDataAccessException e) {
			handler.handleException(e);
		} catch (InterruptedException e) {
			handler.handleException(TrackDataAccessException.interrupted(e));
		}
		
	}
}

/*
 * Base for sessions served through an optional IntervalCache. Subclasses supply the direct fetch
 * and the slice, join and returned-interval operations the cache uses to cut, merge and widen
 * result parts.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.intervalcache.IntervalCache;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.intervalcache.IntervalCacheSupport;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.concurrent.Executor;

public abstract class AbstractCachingTrackSession<D> extends AbstractTrackSession<D> implements IntervalCacheSupport<D>{
	
	/**
	 * Optional: with null, every request bypasses caching and goes straight to getDataDirectly.
	 */
	private IntervalCache<D> cache = null;

	public AbstractCachingTrackSession(Tracklet<?> tracklet, Granularity zl,
			Executor executor, IntervalCache<D> cache) 
	{
		super(tracklet, zl, executor);
		this.cache = cache;
	}
	
	/**
	 * The cache calls this to learn the possibly wider range a direct fetch for start..end will
	 * actually return, and marks that whole range pending.
	 */
	@Override
	abstract public DoubleInt getReturnedInterval(int start, int end);

	@Override
	protected void getData(int start, int end, Activity activity,
			TrackSessionDataHandler<D> handler, Executor executor) 
	{
		if(cache == null) getDataDirectly(start, end, activity, handler, executor);
		else cache.getData(start, end, activity, handler, executor, this);
	}

	@Override
	abstract public void getDataDirectly(int start, int end, Activity activity,
			TrackSessionDataHandler<D> handler, Executor executor);

	@Override
	abstract public ResultPart<D> join(ResultPart<D> first, ResultPart<D> second);

	@Override
	abstract public ResultPart<D> slice(ResultPart<D> part, int start, int end);

}

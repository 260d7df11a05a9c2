/*
 * Base track session holding a tracklet, granularity and executor, and delivering data to a
 * handler. Subclasses implement one getData that takes an explicit executor; the public callback
 * form passes the stored executor, while the blocking form runs the same method on a synchronous
 * executor and turns the handler callbacks into a returned value or a thrown exception.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.SynchronousExecutor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.concurrent.Executor;

/**
 * 
 *
 * @param <D> the type of data returned by this session  
 */
public abstract class AbstractTrackSession<D> implements TrackSession<D> {

	private final Tracklet<?> tracklet;
	private final Granularity granularity;
	private final Executor executor;
	
	public AbstractTrackSession(Tracklet<?> tracklet, Granularity granularity, Executor executor) 
	{
		this.tracklet = tracklet;
		this.granularity = granularity;
		this.executor = executor;
	}

	@Override
	public final void getData(int start, int end, Activity activity, TrackSessionDataHandler<D> handler) 
	{
		getData(start, end, activity, handler, executor);
	}
	
	protected abstract void getData(int start, int end, Activity activity, TrackSessionDataHandler<D> handler, Executor executor);	
	
	private static final Executor SYNCHRONOUS_EXECUTOR = SynchronousExecutor.INSTANCE;
	
	/**
	 * Relies on the handler having been called before the inner getData returns, since both
	 * receivers are read right after it; with neither set it throws AssertionError.
	 */
	protected final ResultPart<D> getResultPart(int start, int end, Activity activity) throws InterruptedException
	{
		//////////////////////////////////////////////////////////////
		// Storage of the result and handling of errors is nasty...
		final SingleReference<ResultPart<D>> resultReceiver = new SingleReference<ResultPart<D>>(null);
		final SingleReference<TrackDataAccessException> errorReceiver = new SingleReference<TrackDataAccessException>(null);
		//////////////////////////////////////////////////////////////
		TrackSessionDataHandler<D> handler = new TrackSessionDataHandler<D>() 
		{

			public void handleException(TrackDataAccessException exception) {
				errorReceiver.r = exception;
			}

			public void handleResult(ResultPart<D> partialResult) {
				// Partial parts are ignored; only a complete part is kept, and a later complete
				// one overwrites an earlier one.
				if(partialResult.isComplete()) resultReceiver.r = partialResult;	
			}
		};
		getData(start, end, activity, handler, SYNCHRONOUS_EXECUTOR);
		// A complete result wins even if an exception was also reported.
		if(resultReceiver.r != null) return resultReceiver.r;
		else if(errorReceiver.r != null) throw errorReceiver.r;
		else throw new AssertionError("Neither result nor error returned by session");
	}

	@Override
	public D getData(int start, int end, Activity activity) throws InterruptedException 
	{
		ResultPart<D> data = getResultPart(start, end, activity);
		return data.getResult();
	}
	
	public final Tracklet<?> getTracklet()
	{
		return tracklet;
	}

	public final Granularity getGranularity()
	{
		return granularity;
	}
	
	@Override
	public final int getLength()
	{
		// Length comes from the tracklet, not from the granularity.
		return tracklet.getLength();
	}

}

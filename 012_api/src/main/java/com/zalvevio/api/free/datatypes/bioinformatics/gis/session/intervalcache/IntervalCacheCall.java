/*
 * One client request to the interval cache: incoming parts are clipped to the requested range,
 * joined with what came before, and passed to the handler as a growing result.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session.intervalcache;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;

import java.util.concurrent.Executor;

public class IntervalCacheCall<D> 
{
	
	private final int start, end;
	private final TrackSessionDataHandler<D>  handler;
	private final Executor executor;
	private ResultPart<D> lastReturned;
	
	public IntervalCacheCall(int start, int end,
			TrackSessionDataHandler<D> handler, Executor executor) {
		super();
		this.start = start;
		this.end = end;
		this.handler = handler;
		this.executor = executor;
	}
	
	public Executor getExecutor() {
		return executor;
	}

	public synchronized boolean isDone() {
		// Done once a complete part covers the whole requested range.
		boolean done = lastReturned != null && lastReturned.isComplete() && lastReturned.getStart()<= start && lastReturned.getEnd() >= end;
		return done;
	}
	
	public synchronized void addPart(ResultPart<D> part, IntervalCacheSupport<D> session)
	{
		// Parts arriving after completion are dropped.
		if(this.isDone()) return;
		
		ResultPart<D> res = part;
		if(res.getEnd() > end || res.getStart() < start){
			// Example: for a call on 100..200, a part covering 50..150 is sliced to 100..150.
			res = session.slice(res, Math.max(start, res.getStart()), Math.min(end, res.getEnd()));
		}
		
		// Joining with the previous result means each handler call gets everything received so
		// far.
		if(lastReturned != null) res = session.join(lastReturned, res);
		
		// Do not set progress here, but calling client is responsible for this.
		
		handler.handleResult(res);
		lastReturned = res;
	}
	
	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public TrackSessionDataHandler<D> getHandler() {
		return handler;
	}


}

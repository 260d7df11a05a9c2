package com.zalvevio.api.free.datatypes.bioinformatics.gis.session.intervalcache;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.CollectingDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

/*

Notice: By adding queries directly on returned superset, we lose the locking

 */
public class IntervalCache<D> {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, IntervalCache.class);
	
	/**
	 * Invariant: sorted, non-overlapping half-open intervals tiling [0, length), each missing,
	 * pending or complete. All access happens while synchronized on this list.
	 */
	private LinkedList<TrackDataInterval<D>> intervals = new LinkedList<TrackDataInterval<D>>();
	
	public IntervalCache(int length)
	{
		// The cache starts as one missing interval spanning the whole length.
		TrackDataInterval<D> missing = new TrackDataInterval<D>(0, length);
		intervals.add(missing);
	}
	
	List<TrackDataInterval<D>> getOverlapping(int start, int end)
	{
		List<TrackDataInterval<D>> res;
		synchronized(intervals) {
			res = new ArrayList<TrackDataInterval<D>>();
			for(TrackDataInterval<D> interval : intervals)
			{
				// Half-open overlap test. Intervals that only touch the query bounds are not
				// included.
				if(end > interval.getStart() && start < interval.getEnd()) res.add(interval);
			}
		}
		return res;
	}
	
	/**
	 * gets the data
	 */
	public void getData(int start,
			int end,
			Activity activity,
			TrackSessionDataHandler<D> handler,
			Executor executor,
			final IntervalCacheSupport<D> session) 
	{


		{
			// Repeatedly query the cache or start new queries until the entire interval is retrieved
			// Only request new parts if returned interval of missing query is larger than the requested.
			// The requests to session are not made until all caching chores have been dealt with.
			final IntervalCacheCall<D> call = new IntervalCacheCall<D>(start, end, handler, executor);
			// The session may widen the request. New pending intervals cover up to this wider
			// range so neighbouring data is fetched once.
			DoubleInt returnedInterval = session.getReturnedInterval(start, end);
			int returnedStart = returnedInterval.n1, returnedEnd = returnedInterval.n2;
			List<TrackDataInterval<D>> newPending = new ArrayList<TrackDataInterval<D>>();
			final List<IntervalCacheCall<D>> waiters = new ArrayList<IntervalCacheCall<D>>();

			synchronized (intervals) {
				ListIterator<TrackDataInterval<D>> it = intervals.listIterator();
				while(it.hasNext()){
					TrackDataInterval<D> interval = it.next();
					// Interval lies entirely to the left of the request.
					if(start >= interval.getEnd()) continue; // see if we can find another candidate to the right
					else if(end <= interval.getStart()) break; // outside interval - stop searching

					// We are definitely intersecting interval now

					// Only create new children of activity if interval is smaller than the requested query
					// - in this way we avoid eliminating the "callActivity" when the intersecting interval is large
					// we need scaling anyway, since we have a single call to the session that may span many intervals
					int endParam = Math.min(interval.getEnd(), returnedEnd);
					// Part of this interval that the widened request covers.
					int startParam = Math.max(interval.getStart(), returnedStart);
					Activity callAct = activity;
					// Child share is the overlap divided by the requested length. Request 0..100
					// meeting 40..100 gives 0.6.
					if(!(endParam == end && startParam == start))
					{
						callAct = activity.getChildActivity(((double)(Math.min(end, endParam) - Math.max(start, startParam)))/(end - start));
					} 

					if(interval.isMissing()){
						// we must create a new pending interval and replace this missing one

						it.remove(); // remove missing interval and insert instead of it, pending and missing parts
						// Any missing part left of the widened range stays missing.
						if(interval.getStart() < returnedStart) it.add(new TrackDataInterval<D>(interval.getStart(), returnedStart));
						IntervalCacheDataHandler<D> cacheHandler = new IntervalCacheDataHandler<D>(this, call, callAct, session);
						// Pending interval clipped to both the missing interval and the widened
						// range. Its handler owns the fetch.
						TrackDataInterval<D> pending = new TrackDataInterval<D>(startParam, endParam, cacheHandler); 
						newPending.add(pending);
						it.add(pending);
						// Any missing part right of the widened range stays missing.
						if(interval.getEnd() > returnedEnd) it.add(new TrackDataInterval<D>(returnedEnd, interval.getEnd()));
						// The fetch is only queued here. It starts after the lock is released.
						continue;
					}
					else if(interval.isComplete()){
						callAct.setProgress(1); // complete
						// Exact match, so the cached part is passed on unsliced.
						if(start == interval.getStart() && end == interval.getEnd()){
							// We can send in actual result part as this Because no further slicing required
							ResultPart<D> part = interval.getResultPart();
							call.addPart(part, session); // no need to slice and cache still valid if possibly joined at end
							continue; // continue with next interval
						}
						else {
							// However still more data required - put it in part and continue with activity (possible slicing)
							ResultPart<D> slice = session.slice(interval.getResultPart(), Math.max(interval.getStart(), start), Math.min(interval.getEnd(), end));
							call.addPart(slice, session);
							continue;
						}
					}
					else if(interval.isPending()){
						IntervalCacheDataHandler<D> cacheHandler = interval.getHandler();
						// Same executor: the pending fetch delivers to this call directly.
						if(executor.equals(cacheHandler.getExecutor())){
							cacheHandler.addCall(call, callAct);
						} 
						else 
						{
							/* We clash with a different executor. Allow execution by this thread and indicate
							how the final result was obtained. */
							CollectingDataHandler<D> cHandler = new CollectingDataHandler<D>();
							// Different executor: the result is collected separately and forwarded
							// by a poller running on this call's executor.
							IntervalCacheCall<D> altCall = new IntervalCacheCall<D>(start, end, cHandler, executor);
							waiters.add(altCall);
							cacheHandler.addCall(altCall, callAct);
						}
						continue;
					} // end pending part
				}  // end while
			} // end synchronize


			// Invoke callbacks for other execution context
			for(final IntervalCacheCall<D> altCall : waiters){
				Runnable waitCommand = new Runnable() {

					@Override
					public void run() {
						CollectingDataHandler<D> cHandler = (CollectingDataHandler<D>)altCall.getHandler();
						// Polls every 50 ms until the call is done or failed. Interrupts are
						// logged and the loop continues.
						while(!altCall.isDone() && cHandler.getException() == null){
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								LOGGER.warn("", e); // no-one should be interrupting this thread
							}
						}
						TrackDataAccessException e = cHandler.getException();
						// A recorded error wins over any partial result collected.
						if(e != null) handler.handleException(e);
						else handler.handleResult(cHandler.getLastResultPart());
					}
				};
				executor.execute(waitCommand);
			}

			// Execute new pending requests. The exact call from the pending interval is used - this may be a superset of the request
			for(TrackDataInterval<D> pending : newPending){
				// Notice: The pending interval may be further split in the session handler, however
				// again this need not account for the greatly superset interval, but only for the 
				// actual sub intervals with other data. This too is reflected in the session.getRetuenedInterval call internally
				DoubleInt callInterval = pending.getHandler().getIntervalOfFirstCall();
				// Runs outside the lock. It uses the pending handler's first call interval, which
				// may be wider than this request.
				session.getDataDirectly(callInterval.n1, callInterval.n2, pending.getHandler().getActivity(), pending.getHandler(), executor);
			}
		}


	}

	/**
	 * Cancels a pending part of the interval
	 * @param cacheHandler
	 */
	void cancelPending(IntervalCacheDataHandler<?> cacheHandler)
	{
		// Turns a canceled pending interval back into missing and merges it with adjacent missing
		// intervals. The handler must own a pending interval in the list; otherwise interval is
		// null and the loop fails.
		synchronized(intervals){

			ListIterator<TrackDataInterval<D>> it = intervals.listIterator();
			TrackDataInterval<D> interval=null;
			while(it.hasNext()){
				TrackDataInterval<D> next = it.next();
				if(next.isPending() && next.getHandler() == cacheHandler){
					interval = next;
					break;
				}
			}
			// Scan for missing parts next to the interval, which we can merge with it
			it = intervals.listIterator();
			int newIntervalStart = interval.getStart();
			int newIntervalEnd = interval.getEnd();
			while(it.hasNext()){
				TrackDataInterval<D> next = it.next();
				if(next.getEnd() == interval.getStart() && next.isMissing()){
					it.remove(); // removes the missing interval to the left
					newIntervalStart = next.getStart();
				}
				else if(next == interval) {

					it.remove();
					// it points to next element
					if(!it.hasNext()) it.add(new TrackDataInterval<D>(newIntervalStart, newIntervalEnd));
				}
				else if(next.getStart() == interval.getEnd()) {
					it.remove();
					// A missing right neighbour is absorbed. A non-missing one is re-added after
					// the merged interval.
					if(next.isMissing()) newIntervalEnd = next.getEnd();
					it.add(new TrackDataInterval<D>(newIntervalStart, newIntervalEnd));
					if(!next.isMissing()) it.add(next);
				}
				else if(next.getStart() > interval.getEnd()){
					break; // NB: Do not continue iteration!! this would introduce a double missing interval because the method is called when all in the interval have been canceled 
				}
			}
		}
	}

	/**
	 * Inserts received data into the cache and notifies the affected pending handlers
	 * @param resultPart
	 * @param session
	 */
	void gotData(ResultPart<D> resultPart, IntervalCacheSupport<D> session)
	{
		List<IntervalCacheDataHandler<D>> toBeNotified = new ArrayList<IntervalCacheDataHandler<D>>();
		// Splices a received part into the list. Complete intervals it touches are joined into it,
		// and pending handlers it touches are notified.
		synchronized(intervals){
			
			ListIterator<TrackDataInterval<D>> it = intervals.listIterator();
			ResultPart<D> toBeInserted = resultPart;
			
			while(it.hasNext() && toBeInserted != null) 
			{
				TrackDataInterval<D> next = it.next();
				// Skips only intervals ending strictly before the part. An adjacent interval
				// ending exactly at the part start is still replaced, and joined if complete.
				if(toBeInserted.getStart() > next.getEnd()) continue; // no action on this interval

				// we want to replace the interval
				it.remove();

				// The part intersects the interval and is not located to the left
				if(next.isComplete()){
					toBeInserted = session.join(next.getResultPart(), toBeInserted);
				}
				else if(next.isPending()){
					
					// Part ends inside the pending interval: the received data is inserted and the
					// rest stays pending with the same handler. Insertion is then finished.
					if(next.getEnd() > toBeInserted.getEnd()) 
					{
						it.add(new TrackDataInterval<D>(toBeInserted.getStart(), toBeInserted.getEnd(), toBeInserted));
						it.add(new TrackDataInterval<D>(toBeInserted.getEnd(), next.getEnd(), next.getHandler()));
						// add new pending part, since we already removed the interval
						toBeInserted = null; // above either correspond to current interval or the returned interval (or a combination)
					}
					// Notification uses the raw received part with inclusive bounds, so a pending
					// interval that merely touches it is notified too.
					if(resultPart.getEnd() >= next.getStart() && resultPart.getStart() <= next.getEnd()) toBeNotified.add(next.getHandler());
				}
				else // its missing, if the toBeInserted expanded the interval, then interval.getStart < toBeInserted.getStart, thus expanding the missing interval by the recieved
				{
					// Missing remainder left of the part stays missing.
					if(next.getStart() < toBeInserted.getStart()) it.add(new TrackDataInterval<D>(next.getStart(), toBeInserted.getStart()));
					if(next.getEnd() > toBeInserted.getEnd()) 
					{
						it.add(new TrackDataInterval<D>(toBeInserted.getStart(), toBeInserted.getEnd(), toBeInserted));
						// Missing remainder right of the part stays missing, and insertion is
						// finished.
						it.add(new TrackDataInterval<D>(toBeInserted.getEnd(), next.getEnd()));
						// add new missing part, since we already removed the missing interval
						toBeInserted = null; // above either correspond to current interval or the returned interval (or a combination)
					}
				}
			}

			
			// Handlers are notified after the list is updated but while the lock is still held.
			if(toBeInserted != null) 
			{
				// the part reaches beyond the last interval - insert it at the end
				it.add(new TrackDataInterval<D>(toBeInserted.getStart(), toBeInserted.getEnd(), toBeInserted));
			}

			// Notify all that partially need to notify of the result data
			for(IntervalCacheDataHandler<D> h : toBeNotified)
			{
				// all data handlers must receive 
				h.notifyHandlers(resultPart);
			}
		}
		
	}	
}

/*
 * Shares one track data request among several interval cache calls and their activities. Calls and
 * activities are kept in two parallel lists, paired by position. Partial result parts go straight
 * to every call. Complete parts go to the cache. Failures cancel the pending cache entry and reach
 * each call that is not done. The last part received is kept so that a call added later starts
 * from it. As an activity, it pushes its progress down to the registered activities and reports
 * them back up. `shouldStop` locks the calls list before the activities list, the same order
 * `addCall` uses, so the two lists change together.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session.intervalcache;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

public class IntervalCacheDataHandler<D> extends CacheActivity implements TrackSessionDataHandler<D>{
	private final IntervalCache<D> cache;

	private final List<IntervalCacheCall<D>> calls = new ArrayList<IntervalCacheCall<D>>();
	
	private ResultPart<D> lastReceived = null;

	private final IntervalCacheSupport<D> session;

	private final Executor executor;
	
	public IntervalCacheDataHandler(IntervalCache<D> cache, IntervalCacheCall<D> call, Activity activity, IntervalCacheSupport<D> session) {
		super(null);
		this.cache = cache;
		this.session = session;
		// The executor comes from the first call only. Executors of calls added later are not
		// consulted.
		executor = call.getExecutor();
		// Going through `addCall` puts the first call and its activity at index 0 of their lists,
		// which keeps the pairing that `shouldStop` relies on.
		addCall(call, activity);
	}
	
	public Executor getExecutor(){
		return executor;
	}
	
	public DoubleInt getIntervalOfFirstCall(){
		synchronized (calls) {
			// `shouldStop` can remove calls, so once every call has been removed, `get(0)` throws
			// `IndexOutOfBoundsException`.
			return new DoubleInt(calls.get(0).getStart(),calls.get(0).getEnd());
		}
	}

	
	public void addCall(IntervalCacheCall<D> call, Activity activity){
		synchronized (calls) {
			// The call and its activity are appended under the same calls lock, so their positions
			// in the two lists match.
			calls.add(call);
			if(lastReceived!=null)
				call.addPart(lastReceived, session);
			addActivity(activity);
		}
	}
	
	public Activity getActivity(){
		return this;
	}

	@Override
	public void handleException(TrackDataAccessException e){
		// The pending entry is cancelled in the cache before any call is told of the failure.
		cache.cancelPending(this);
		synchronized(calls){
			for(IntervalCacheCall<D> call : calls)
				if(!call.isDone())
					call.getHandler().handleException(e);
				
		}
	}

	@Override
	public void handleResult(ResultPart<D> result) {
		// The part is stored before it is dispatched, so a call added by `addCall` during dispatch
		// still gets it.
		lastReceived  = result;
		if(result.isComplete())
			cache.gotData(result, session);
		else
			notifyHandlers(result);
	}

	public void notifyHandlers(ResultPart<D> result){
		synchronized (calls) {
			for(IntervalCacheCall<D> call : calls)
				call.addPart(result, session);
		}
	}
	
	/**
	 * Parallel to `calls`: the activity at index i belongs to the call at index i.
	 */
	List<Activity> activities = new ArrayList<Activity>();
	
	public void addActivity(Activity activity){
		synchronized (activities) {
			activities.add(activity);
		}
	}
	
	@Override
	public boolean isSuspended() {
		synchronized (activities) {
			// An empty list counts as not suspended. With activities A (suspended) and B
			// (running), the loop gives true && true && false = false.
			boolean suspended = !activities.isEmpty();
			for(Activity activity : activities)
				suspended = suspended && activity.isSuspended();
			return suspended;
		}
	}
	
	@Override
	protected void stateChanged() {
		synchronized (activities) {
			for(Activity activity : activities){
				// Copies this activity's current activity and progress onto each registered
				// activity whenever the state changes.
				activity.setCurrentActivity(getCurrentActivity());
				activity.setProgress(getProgress());
			}
		}
	}
	
	@Override
	public void setSuspended(boolean isSuspended) {
		synchronized (activities) {
			for(Activity activity : activities)
				activity.stopProcess();//suspending stops the underlying activities
		}
	}
	
	@Override
	public boolean shouldStop() {
		synchronized (calls) {
			synchronized (activities) {
				// The result is true only when activities exist and every visited activity wants
				// to stop. For activities A (stop) and B (continue), A and its call are removed,
				// A's handler gets an interruption, and false is returned so the shared request
				// keeps running for B.
				boolean shouldStop = !activities.isEmpty();
				Iterator<Activity> actIt = activities.iterator();
				Iterator<IntervalCacheCall<D>> callIt = calls.iterator();
				// The walk ends at the shorter of the two lists.
				while(actIt.hasNext() && callIt.hasNext()){
					Activity activity = actIt.next();
					IntervalCacheCall<D> call = callIt.next();
					shouldStop = shouldStop && activity.shouldStop();
					if(activity.shouldStop()){
						actIt.remove();
						callIt.remove();
						call.getHandler().handleException(TrackDataAccessException.interrupted(new InterruptedException()));
					}
				}
				return shouldStop;
			}
		}

	}
	
	@Override
	public void stopProcess() {
		synchronized (activities) {
			for(Activity activity : activities)
				activity.stopProcess();
		}
	}

}

package com.zalvevio.api.base.process;

/**
 * An abstract implementation of ProgressMeasurable. This implementation stores
 * the activity given as argument. The activity can be used via the protected methods. 
 * All of which are forwarded to the activity invoked. 
 *  
 *
 */
public class AbstractProgressMeasurable implements ProgressMeasurable {

	/**
	 * Null until setActivity is called; every helper below checks for null, so subclasses run
	 * without an activity.
	 */
	protected Activity progressMeasurer = null;

	@Override
	public boolean isSuspendable() {
		// Not suspendable by default; subclasses that honour isSuspended override this.
		return false;
	}
	
	@Override
	public Activity getActivity() {
		return progressMeasurer;
	}
	
	@Override
	public void setActivity(Activity activity) {
		progressMeasurer = activity;
	}
	
	/**
	 * Reports progress on this modeler action. A general activity, typically 
	 * this, should be used.
	 */
	protected final void setProgress(double percentDone) {
		if (progressMeasurer != null) {
			progressMeasurer.setProgress(percentDone);
		}
	}
	
	protected final void setCurrentActivity(String activity) {
		if (progressMeasurer != null) {
			progressMeasurer.setCurrentActivity(activity);
		}
	}

	/**
	 * Whether the action should shut down. The semantics of this method is that the software should do whatever is necessary to make sure that the action terminate as soon as possible and then "return".
	 * If the activity has not been provided {@link NullActivity#shouldStop()} is used automatically.
	 */
	protected final boolean shouldStop() {
		// Without an activity the NullActivity answer is used, which never requests a stop.
		return progressMeasurer!=null ?
				progressMeasurer.shouldStop()
				: NullActivity.INSTANCE.shouldStop();
	}

	/**
	 * Abort the current execution if the modeler should stop.
	 * If the activity has not been provided {@link NullActivity#checkStop()} is used automatically to prevent a NullPointerException.
	 * @throws InterruptedException if the activity should stop
	 */
	protected final void checkStop() throws InterruptedException {
		if (progressMeasurer != null) {
			progressMeasurer.checkStop();
		} else {
			NullActivity.INSTANCE.checkStop();
		}
	}

	/**
	 * Whether the execution has been suspended by the user.
	 * If the activity has not been provided {@link NullActivity#isSuspended()} is used automatically to prevent a NullPointerException.
	 */
	protected final boolean isSuspended() {
		return progressMeasurer!=null ? progressMeasurer.isSuspended() : NullActivity.INSTANCE.isSuspended();
	}
	
	/**
	 * Returns a progress measurer representing a child task of the specified fraction. If no progress measurer was set during construction, return null.
	 */
	protected final Activity getChildMeasurer(double fraction) {
		// Unlike the other helpers this returns null rather than NullActivity, so callers must
		// check the result.
		return progressMeasurer != null ? progressMeasurer.getChildActivity(fraction) : null;
	}

	/**
	 * Returns the progress registered in the activity. If the activity has not been provided, 0.0 is returned.
	 */
	protected final double getProgress() {
		// Reports 0 when no activity is set.
		return progressMeasurer == null? 0 : progressMeasurer.getProgress();
	}
	
}

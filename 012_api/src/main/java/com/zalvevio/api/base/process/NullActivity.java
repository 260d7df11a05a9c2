/*
 * Inert Activity: progress stays 0, it never reports stop or suspension, and the single shared
 * instance is its own child.
 */
package com.zalvevio.api.base.process;

/**
 * Singleton Null Implementation of Activity
 *
 */
public class NullActivity implements Activity {
	public static final NullActivity INSTANCE= new NullActivity();
	private NullActivity() {}
	@Override
	public double getProgress() {
		return 0;
	}
	@Override
	public void setProgress(double progress) {
	}
	@Override
	public void setProgress(int currentIteration, int maxIteration) {
	}
	@Override
	public void setProgress(long currentIteration, long maxIteration) {
	}
	@Override
	public Activity getChildActivity(double fraction) {
		// Returning the same instance means nested child requests create no objects and stay
		// inert.
		return this;
	}
	@Override
	public void stopProcess() {
	}
	@Override
	public boolean isSuspended() {
		return false;
	}
	@Override
	public void setSuspended(boolean isSuspended) {
	}
	@Override
	public boolean shouldStop() {
		return false;
	}
	/**
	 * Never throws, so loops that check for cancellation run to completion.
	 */
	@Override
	public void checkStop() throws InterruptedException {
	}
	@Override
	public void setCurrentActivity(String activity) {
	}
	@Override
	public String getCurrentActivity() {
		// With null here and zero progress, ActivityHelper.getStatusDescription gives an empty
		// string for this instance.
		return null;
	}

}

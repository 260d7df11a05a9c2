package com.zalvevio.api.base.process;

/**
 * Provides static methods for various constructions involving the
 * Activity class.
 */
public class Activities {

	private Activities() {
	}

	/**
	 * Returns the singleton activity that ignores all calls.
	 */
	public static Activity getNullActivity() {
		return NullActivity.INSTANCE;
	}

	/**
	 * Returns an activity which makes sure that all but the {@link Activity#setProgress(double) }
	 * methods are properly delegated to the specified activity.
	 */
	public static Activity getReadOnlyWrapper(final Activity parent) {
		// Reads and stop or suspend controls reach the parent; progress and status writes are
		// dropped.
		return new Activity() {

			@Override
			public double getProgress() {
				return parent.getProgress();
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
				// Child requests return the same wrapper, so nested work cannot write progress
				// either.
				return this;
			}

			@Override
			public void stopProcess() {
				parent.stopProcess();
			}

			@Override
			public boolean isSuspended() {
				return parent.isSuspended();
			}

			@Override
			public void setSuspended(boolean isSuspended) {
				// Suspension changes pass through, so wrapped work can still be paused from here.
				parent.setSuspended(isSuspended);
			}

			@Override
			public boolean shouldStop() {
				return parent.shouldStop();
			}

			@Override
			public void checkStop() throws InterruptedException {
				parent.checkStop();
			}

			@Override
			public void setCurrentActivity(String activity) {
			}

			@Override
			public String getCurrentActivity() {
				return parent.getCurrentActivity();
			}
		};
	}
}

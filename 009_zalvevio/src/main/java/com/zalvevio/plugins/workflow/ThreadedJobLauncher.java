package com.zalvevio.plugins.workflow;

public abstract class ThreadedJobLauncher<T extends Job> implements JobLauncher<T> {
	
	public static boolean enabled;

	@Override
	public final void launch(final T job) {
		Thread jobThread = new Thread() {
			public void run() {
				try {
					innerExecute((T)job);
				} catch(Throwable t) {
					job.reportError(t);
				} finally {
					job.finish();
				}
			}
		};
		jobThread.start();
	}

	/**
	 * This method executes a job in a separate thread. Never call this method
	 * directly, call launch.
	 */
	protected abstract void innerExecute(T job) throws Exception;


}

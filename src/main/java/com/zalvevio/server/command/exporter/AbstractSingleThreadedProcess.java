package com.zalvevio.server.command.exporter;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.server.model.CLCServerProcessHolder;

/**
 * A server process that does its whole job on its own thread: it prepares (initProcess), does the
 * work (executeProcess) and hands the result to its process holder as the process output. A stop
 * request first lets the subclass cancel its work (cancelProcess), then interrupts the thread.
 *
 * @param <T> the type of output the process produces.
 */
public abstract class AbstractSingleThreadedProcess<T extends ServerCommandOutput> extends ClcProcess {

	/**
	 * How far the process had come when it was cancelled.
	 */
	public static final class AppProgress {
		private final int progress;
		private final boolean indeterminate;

		private AppProgress(int progress, boolean indeterminate) {
			this.progress = progress;
			this.indeterminate = indeterminate;
		}

		/**
		 * A number between 0 and 100; meaningless when the progress is indeterminate.
		 */
		public int getProgress() {
			return progress;
		}

		public boolean isIndeterminate() {
			return indeterminate;
		}
	}

	private final String jobName;
	private final CLCServerProcessHolder processHolder;
	private volatile int progress = 0;
	private volatile boolean indeterminate = false;
	private volatile boolean stopRequested = false;

	protected AbstractSingleThreadedProcess(ApplicationContext applicationContext, String jobName, CLCServerProcessHolder processHolder) {
		super(applicationContext, jobName);
		this.jobName = jobName;
		this.processHolder = processHolder;
	}

	/**
	 * Prepares the work; runs on the process thread before executeProcess.
	 */
	protected abstract void initProcess() throws InterruptedException;

	/**
	 * Stops the work under way; called on the thread that asks the process to stop.
	 */
	protected abstract void cancelProcess(AppProgress progress) throws InterruptedException;

	/**
	 * Does the work and returns its output.
	 */
	protected abstract T executeProcess() throws Exception;

	protected void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	protected void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
	}

	protected CLCServerProcessHolder getProcessHolder() {
		return processHolder;
	}

	@Override
	public void run() {
		super.run();
		try {
			initProcess();
			T output = executeProcess();
			if (!stopRequested) {
				processHolder.setProcessOutput(output);
				indeterminate = false;
				progress = 100;
			}
		} catch (InterruptedException e) {
			// Stopped while working: the output stays as it was.
		} catch (Exception e) {
			processHolder.addException(e);
		} finally {
			super.doStop();
		}
	}

	@Override
	public void doStop() {
		if (!isDone()) {
			stopRequested = true;
			try {
				cancelProcess(new AppProgress(progress, indeterminate));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		super.doStop();
	}

	@Override
	public int getProgress() {
		return indeterminate ? NOPROGRESS : progress;
	}

	@Override
	public String getDescription() {
		return jobName;
	}

	@Override
	public String getDescToolTip() {
		return jobName;
	}

	@Override
	public boolean isStoppable() {
		return true;
	}

	@Override
	public boolean isSuspendable() {
		return false;
	}

	@Override
	public void cleanup() {
		// The output belongs to the process holder; nothing else is held.
	}
}

/*
 * Process whose progress, suspension and stopping are carried by a replaceable Activity, with
 * status text chosen in a fixed priority order. The plain and session-aware stop, abort, suspend
 * and resume hooks set a control description and pass suspend, resume or stop on to the activity.
 * getProgress turns the activity's fraction into a percentage. The status text comes from the
 * control description first, then an explicit status description, then the activity's current
 * activity.
 */
package com.zalvevio.server.model;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ActivityHelper;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.server.model.command.UserContextProcess;

public class ClcMonitorProcess extends ClcProcess implements UserContextProcess {

	private String description;
	private String statusDescription;
	/**
	 * Starts as a fresh ProgressMeasurer; setProgressMeasurer may swap it, and every hook and
	 * getProgress use whichever one is current at call time.
	 */
	private Activity progressMeasurer = new ProgressMeasurer();
	/**
	 * Reset to empty on resume, so getStatusDescription falls through to the other text sources
	 * again.
	 */
	private String controlDescription;

	public ClcMonitorProcess(ApplicationContext applicationContext) {
		super(applicationContext);
	}

	public Activity getProgressMeasurer() {
		return this.progressMeasurer;
	}

	public void setProgressMeasurer(Activity progressMeasurer) {
		this.progressMeasurer = progressMeasurer;

	}

	@Override
	public void doResume() {
		setControlDescription("");
		applyResumed();
	}

	/**
	 * Stop and abort act the same: both set "stopped" and stop the activity, and neither runs the
	 * base class doStop.
	 */
	@Override
	public void doStop() {
		setControlDescription("stopped");
		stopProgressMeasurer();
	}

	@Override
	public void doAbort() {
		setControlDescription("stopped");
		stopProgressMeasurer();
	}

	@Override
	public void doSuspend() {
		setControlDescription("suspended");
		applySuspended();
	}

	@Override
	public void doResume(CLCServerApplicationSession session) {
		setControlDescription("");
		applyResumed();
	}

	@Override
	public void doStop(CLCServerApplicationSession session) {
		// The session's user name is formatted into a resource string, so the status shows who
		// cancelled the job.
		setControlDescription(String.format(StringResources.JOB_CANCELLED_BY_USER, session.getUsername()));
		stopProgressMeasurer();
	}

	@Override
	public void doSuspend(CLCServerApplicationSession session) {
		setControlDescription(String.format(StringResources.JOB_SUSPENDED_BY_USER, session.getUsername()));
		applySuspended();
	}

	private void applySuspended() {
		progressMeasurer.setSuspended(true);
	}

	private void applyResumed() {
		progressMeasurer.setSuspended(false);
	}

	private void stopProgressMeasurer() {
		progressMeasurer.stopProcess();

	}

	/**
	 * Runs the base class doStop, which the doStop override in this class never calls.
	 */
	protected void stopMonitorProcess() {
		super.doStop();
	}

	public String getDescToolTip() {
		return null;
	}

	@Override
	public int getProgress() {
		// The activity reports a fraction; NaN becomes -1, otherwise it is scaled and truncated,
		// so 0.427 gives 42.
		return Double.isNaN(progressMeasurer.getProgress()) ? -1 : (int) (progressMeasurer.getProgress() * 100);
	}

	@Override
	public boolean isStoppable() {
		return true;
	}

	public boolean isSuspendable() {
		return false;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public String getStatusDescription() {
		// Non-empty control text wins, so a stop or suspend message hides the normal status until
		// a resume clears it.
		if(controlDescription != null && controlDescription.length() > 0) {
			return controlDescription;
		}
		if(statusDescription != null && !statusDescription.equals("")) {
			return statusDescription;
		}
		return progressMeasurer.getCurrentActivity() == null ? "" : progressMeasurer.getCurrentActivity();
	}

	@Override
	public String getDescription() {
		if(description != null && !description.equals("")) {
			return description;
		}
		// Falls back to a description built from the activity, with null turned into an empty
		// string.
		return ActivityHelper.getStatusDescription(progressMeasurer) == null ? "" : ActivityHelper.getStatusDescription(progressMeasurer);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public String getControlDescription() {
		return controlDescription;
	}

	public void setControlDescription(String controlDescription) {
		this.controlDescription = controlDescription;
	}

}

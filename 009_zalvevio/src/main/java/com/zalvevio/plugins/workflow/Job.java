package com.zalvevio.plugins.workflow;

import java.util.List;

public interface Job {

	public boolean isStarted();

	public boolean isFinished();
	
	/**
	 * Finish this job.
	 */
	public void finish();

	/**
	 * Cancel this job.
	 */
	public void setCancelled(boolean value);

	/**
	 * Awaits completion of the job
	 */
	public void awaitCompletion() throws InterruptedException;
	
	/**
	 * Returns the errors of this job
	 */
	public List<Throwable> getErrors();
	
	/*
	 * Returns the name of the job
	 */
	public String getName();

	public void prepare();

	boolean conflictsWith(Job job);

	public void reportError(Throwable t);

}

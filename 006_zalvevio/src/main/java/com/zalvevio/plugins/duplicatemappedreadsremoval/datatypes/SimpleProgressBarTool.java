/*
 * Tracks nested progress over input files, chromosomes within each file and reads within each
 * chromosome, and turns the counters into one fraction for the Activity. Callers set each total
 * with its setter and report completions through the completed* methods; each update also calls
 * checkStop.
 */
package com.zalvevio.plugins.duplicatemappedreadsremoval.datatypes;

import com.zalvevio.api.base.process.Activity;

public class SimpleProgressBarTool{
	private final Activity activityOne;
	private int inputfiles;
	private int chromosomes;	
	private int reads;
	private int inputfilesDone;
	private int chromosomesDone;	
	private int readsDone;
	private double majorFraction;
	private double currentProgress;
	
	/**
	 * Totals start at 1 so the divisions in updateProgress have nonzero denominators before any
	 * setter runs.
	 */
	public SimpleProgressBarTool(Activity activity, double majorFraction) {
		this.activityOne = activity;
		this.inputfiles = 1;
		this.chromosomes = 1;
		this.reads = 1;
		this.inputfilesDone = 0;
		this.chromosomesDone = 0;
		this.readsDone = 0;
		this.majorFraction = majorFraction;
	}
	
	public void setInputFifes(int inputfiles) {
		this.inputfilesDone = 0;
		this.inputfiles = inputfiles;
	}
	
	public void setChromosomes(int chromosomes) {
		this.chromosomesDone = 0;
		this.chromosomes = chromosomes;
	}

	public void setReads(int reads) {
		this.readsDone = 0;
		this.reads = reads;
	}

	private void updateProgress() throws InterruptedException {
		
		// Each level adds its share of one file: with 2 files, 4 chromosomes and 1000 reads, and
		// 1, 2 and 500 done, the sum is 1/2 + 2/8 + 500/8000 = 0.8125, scaled by majorFraction.
		// The products are int, so they wrap above Integer.MAX_VALUE.
		currentProgress = majorFraction * ((double) inputfilesDone / (double) inputfiles)
		
				+ majorFraction * (((double) chromosomesDone) / (double) (chromosomes*inputfiles))
				
				+ majorFraction * (((double) readsDone)       / (double) (reads*chromosomes*inputfiles));
		
		activityOne.setProgress(currentProgress);
		activityOne.checkStop();				
	}

	public void completedInputFile() throws InterruptedException{
		readsDone = 0;
		chromosomesDone = 0;
		inputfilesDone++;
		updateProgress();
	}

	
	public void completedChromosome() throws InterruptedException{
		readsDone = 0;
		chromosomesDone++;
		updateProgress();
	}

	
	public void completedReads(int done) throws InterruptedException {
		readsDone = done;
		// Only multiples of 1000, including 0, trigger an update and stop check.
		if (readsDone % 1000 == 0)
			updateProgress();

	}
	
	
	
}

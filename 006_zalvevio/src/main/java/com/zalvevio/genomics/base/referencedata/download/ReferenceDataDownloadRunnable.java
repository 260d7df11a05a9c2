package com.zalvevio.genomics.base.referencedata.download;

/**
 * A runnable which can take part in a {@link ReferenceDataItemDownloadJob}
 *
 */
interface ReferenceDataDownloadRunnable {

	String getDescription();

	double getProgress();
	
	/**
	 * This is the step's weight in the item's total progress. The job adds it to finished progress
	 * when the next step starts.
	 */
	double getThisFractionOfTotalProgress();

	boolean cancel();

	boolean suspend();
	
	void cancelWhileSuspended();

	void resume() throws Exception;

	void retry() throws Exception;

	void execute() throws Exception;

}

package com.zalvevio.api.base.process;

/**
 * Follows the progress of the front most process.
 */
public interface FrontMostProcessObserver {

	/**
	 * @param progress the progress in percent.
	 */
	void setFrontmostProgress(int progress, String description);

	/**
	 * Called when there is no front most process to show.
	 */
	void resetFrontMostStatus();

}

package com.zalvevio.plugins.actions.importer;

/**
 * Class for progress reporting during an import sequence.
 */
public class ImporterProgress {

	/**
	 * Size of all files to be imported.
	 */
	private long totalSize;

	/**
	 * Size of previously read files.
	 */
	private long totalRead;

	/**
	 * Weighted progress within the current file.
	 */
	private long currentFile;

	/**
	 * Used to force progress to be non decreasing.
	 */
	private int highWaterMark;

	/**
	 * Constructor.
	 * 
	 * @param totalSize
	 *            size of all files to be imported.
	 */
	public ImporterProgress(long totalSize) {
		this.totalSize = totalSize;
	}// ImporterProgress()

	/**
	 * Put the progress for the file currently being imported.
	 * <p>
	 * This is scaled to 70% as the remains should be used on postprocessing of
	 * the file.
	 * 
	 * @param read
	 *            number of bytes read so far.
	 */
	public synchronized void setFileProgress(long read) {
		// Only 70% of the bytes read so far are counted. For example, reading 1000 bytes counts as
		// 700.
		currentFile = (long) (read * 0.7);
	}// setFileProgress()

	/**
	 * Update for a new file.
	 * 
	 * @param sizeOfOldFile
	 *            size of previous file.
	 */
	public synchronized void newFile(long sizeOfOldFile) {
		// The full size of the finished file is added, so the remaining 30% shows up only when the
		// next file starts.
		totalRead += sizeOfOldFile;
		currentFile = 0;
	}// newFile()

	/**
	 * Get progress.
	 * 
	 * @return result will be between 0 and 100.
	 */
	public synchronized int getProgress() {
		// An empty total reports 100 and pins the high-water mark there.
		if (totalSize == 0) {
			highWaterMark = 100;
			return highWaterMark;
		}// if
		// Example: total 10000, earlier files 4000, current read 2000 (counted as 1400), giving
		// (4000+1400)/10000*100 = 54. The result is clamped to 0..100.
		int percent = (int) Math.min(100.0, Math.max(0.0, ((float) totalRead + currentFile) / totalSize * 100.0));
		// The reported value never drops, even when addLength lowers the raw percentage.
		highWaterMark = Math.max(highWaterMark, percent);
		return highWaterMark;
	}// getProgress()

	/**
	 * Include more files in the calculation. Typically this is used when
	 * exploding the files -- when it is discovered that there is more to be
	 * done.
	 * 
	 * @param extraSize
	 *            size of the extra files.
	 */
	public void addLength(long extraSize) {
		// Raising the total lowers the raw percentage; getProgress keeps the reported value from
		// going down.
		totalSize += extraSize;
	}
}// ImporterProgress

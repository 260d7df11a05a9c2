package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;

/**
 * Adds the download settings a subclass must report. This class itself only passes the application
 * context on to ClcProcess.
 */
public abstract class DatabaseDownloadProcess extends ClcProcess
{
    public DatabaseDownloadProcess(ApplicationContext applicationContext)
	{
		super(applicationContext);
	}

	/**
	 * Set whether the downloaded file should be opened when the download
	 * is done.
	 *
	 */
	public abstract void setOpenAtEnd(boolean value);

	/**
	 * Get whether the downloaded file should be opened when the download
	 * is done.
	 */
	public abstract boolean openAtEnd();

	/**
	 * If true the download is of structures, and if false those are not.
	 */
	public abstract boolean isStructureDownload();

	public abstract String getDb();
}

/*
 * Runs as a suspendable process that downloads one reference data file into a temporary directory,
 * checks its MD5 sum and reports combined progress. run picks the directory and target file, then
 * starts a FileDownloader asynchronously. The downloader reports back through progress and
 * downloadStatus, which validate the file on completion and then stop, suspend or clean up the
 * process. Suspend, abort and stop each cancel an active downloader, and the resulting CANCELLED
 * callback decides between deleting the temporary directory and pausing. downloaderMutex guards
 * the downloader field and downloadSuccess, which both process calls and downloader callbacks
 * change.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileDownloader;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataFile;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class ReferenceDataDownloader extends ClcProcess implements FileDownloader.Listener, OutputReference {

	private final static Logger logger = ClcLogger.getLogger(ClcLogger.Algo, ReferenceDataDownloader.class);
	private final String md5sum;
	private final Object downloaderMutex = new Object();
	private File downloadedFile;
	/**
	 * Serves as the divisor for getProgress until CONNECTED replaces it with the size the
	 * downloader reports.
	 */
	private long contentSize = 1024;
	private long totalRead = 0;
	/**
	 * Counts the bytes hashed so far by validateMd5. It is reset on each CONNECTED, so a restarted
	 * download starts its validation share from zero.
	 */
	private AtomicLong bytesValidated = new AtomicLong(0);
	/**
	 * Set once the checksum matches; after that startDownload refuses to start again, so resuming
	 * a finished process does nothing.
	 */
	private boolean downloadSuccess;
	private FileDownloader downloader;
	private final String url;
	private String currentActivity;
    private File tempDir;
    private String externalDestinationFolderPath;
	/**
	 * When true, a FAILED download stops the process instead of suspending it for a later resume.
	 */
	private boolean terminateOnFail = false;

	public ReferenceDataDownloader(ApplicationContext ac, OnlineReferenceDataFile file) {
		this(ac, file.getLink(), file.getChecksum());
	}

	/**
	 *
	 * @param ac context
	 * @param file file to download
	 * @param terminateOnFail if true - will terminate this process when failing.
	 */
	public ReferenceDataDownloader(ApplicationContext ac, OnlineReferenceDataFile file, boolean terminateOnFail) {
		this(ac, file.getLink(), file.getChecksum());
		this.terminateOnFail = terminateOnFail;
	}

	public ReferenceDataDownloader(ApplicationContext ac, OnlineReferenceDataFile file, String externalDestinationFolderPath, boolean terminateOnFail) {
		this(ac, file.getLink(), file.getChecksum());
		this.externalDestinationFolderPath = externalDestinationFolderPath;
		this.terminateOnFail = terminateOnFail;
	}

	/**
	 * Main constructor; the other constructors take the link and checksum from an
	 * OnlineReferenceDataFile and then set the optional destination folder and failure mode.
	 */
	public ReferenceDataDownloader(ApplicationContext ac, String url, String md5sum) {
		super(ac, "Download reference data " + url);
		this.md5sum = md5sum;
		this.url = url;
		currentActivity = null;
		downloadSuccess = false;

	}

	@Override
	public void run() {
		try {
			// The target file name is the last path element of the URL after UTF-8 decoding; for
			// example, a link ending in my%20ref.fa.gz gives my ref.fa.gz.
			final String encodedName = new File(URLDecoder.decode(url, "UTF-8")).getName();
            //is there a specific folder defined to save the files in?
			if (externalDestinationFolderPath == null) {
				tempDir = FileUtil.getTempDir();
			}
			else {
				tempDir = FileUtil.getTempDir(externalDestinationFolderPath);
			}
			downloadedFile = new File(tempDir, encodedName);
			startDownload();
		} catch (IOException e) {
			logger.warn("Failed to create a temporary directory");
			currentActivity = "Failed to create a temporary directory";
			setTerminationReason(TerminationReason.ERROR_OCCURRED);
			super.doStop();
		}
	}

	/**
	 * Does nothing before run has set the target file or after a successful validation. Otherwise
	 * it creates a fresh downloader under the mutex and starts it asynchronously, so each resume
	 * uses a new downloader.
	 */
	private void startDownload() {
		if (downloadedFile == null) {
			return;
		}

		synchronized (downloaderMutex) {
			if (downloadSuccess) {
				return;
			}
			downloader = new FileDownloader(url, downloadedFile.getAbsolutePath(), true);
			currentActivity = "Downloading " + downloadedFile.getName();
			downloader.setListener(this);
			downloader.downloadInSeperateThread(true);
		}
	}

	/**
	 * An active downloader is only cancelled here, and its CANCELLED callback does the cleanup;
	 * the temp directory is removed directly only when no download is running and removal was
	 * asked for.
	 */
	private void cancelDownload(boolean removeTemporaryFile) {
		synchronized (downloaderMutex) {
			if (downloader != null) {
				downloader.cancel();
			} else if (removeTemporaryFile) {
				deleteTempDir();
			}
		}
	}

	@Override
	public void doSuspend() {
		cancelDownload(false);
		super.doSuspend();
	}

	@Override
	public void doResume() {
		startDownload();
		super.doResume();
	}

	@Override
	public void doAbort() {
		cancelDownload(true);
		super.doAbort();
	}

	/**
	 * Asks for the temporary files to be removed unless the process finished normally.
	 */
	@Override
	public void doStop() {
		cancelDownload(getTerminatedReason() != TerminationReason.FINISHED_NORMALLY);
		super.doStop();
	}

	/**
	 * Hashes the file in 8 KiB blocks, adding each block's size to bytesValidated. It compares the
	 * lowercase hex digest with md5sum by exact string match, so an expected sum written with
	 * upper-case letters never matches. A read error or a missing MD5 algorithm gives false.
	 */
	public static boolean validateMd5(File file, String md5sum, AtomicLong bytesValidated) {
		FileInputStream in = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0)  {
				md5.update(buffer, 0, read);
				bytesValidated.addAndGet(read);
			}
			final byte[] digest = md5.digest();
			final String string = new String(Hex.encodeHex(digest));
			return string.equals(md5sum);
		} catch (NoSuchAlgorithmException e) {
			logger.error("MD5 algorithm is missing", e);
		} catch (IOException e) {
			logger.info("Failed to read file " + file.getAbsolutePath());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// a failed close does not change the validation result
				}
			}
		}
		return false;
	}

	/**
	 * Listener callback that stores the downloader's running byte count for getProgress.
	 */
	public void progress(long totalRead) {
		this.totalRead = totalRead;
    }

	@Override
	public void downloadStatus(FileDownloader.FileDownloadStatus status) {
		switch (status) {
		case CONNECTED:
			// A new connection restarts the validation count and takes the real content size as
			// the progress divisor.
			bytesValidated.set(0);
			contentSize = downloader.getContentSize();
			break;

		case COMPLETED:
			currentActivity = "Validating";
			// Validation runs inside the callback. On success the downloader is cleared before
			// doStop, so cancelDownload finds nothing to cancel and, with FINISHED_NORMALLY, keeps
			// the temp directory.
			if (validateMd5(downloadedFile, md5sum, bytesValidated)) {
				synchronized (downloaderMutex) {
					downloadSuccess = true;
					downloader = null;
				}
				setTerminationReason(TerminationReason.FINISHED_NORMALLY);
			} else {
				currentActivity = "Validation of downloaded file failed. File was downloaded from " + url;
				setTerminationReason(TerminationReason.ERROR_OCCURRED);
				// A bad checksum deletes the file, and the following doStop, seeing ERROR_OCCURRED
				// and no downloader, deletes the whole temp directory.
				if (!downloadedFile.delete()) {
					logger.info("Failed to delete file " + downloadedFile.getAbsolutePath());

				}
				synchronized (downloaderMutex) {
					downloader = null;
				}
			}
			doStop();
			break;

		case CANCELLED:
			synchronized (downloaderMutex) {
				downloader = null;
			}
			currentActivity = "Download was paused";
			// If the process is already done, its files are removed; otherwise it is marked
			// suspended so doResume can start a new download.
			if (isDone()) {
				deleteTempDir();
			} else {
				super.doSuspend();
			}
			break;

		case FAILED:
			synchronized (downloaderMutex) {
				downloader = null;
			}
							setTerminationReason(TerminationReason.ERROR_OCCURRED);
			currentActivity = "Download failed: " + url;
			// With terminateOnFail, the process stops and its files are deleted. Otherwise a
			// failure leaves the process suspended so it can be resumed, unless the process is
			// already done.
			if (terminateOnFail) {
				doStop();
				deleteTempDir();
			} else if (isDone()) {
				deleteTempDir();
			} else {
				super.doSuspend();
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * Deletes the whole temp directory, not just the file, and clears the field so repeated calls
	 * do nothing.
	 */
	private void deleteTempDir() {
		if (tempDir != null) {
			try {
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException e) {
				logger.warn("Failed to delete temporary file " + tempDir.getAbsolutePath());
			}
			tempDir = null;
		}
	}

	@Override
	public void cleanup() {
		// Nothing to do here

	}

	@Override
	public boolean isSuspendable() {
		return true;
	}

	@Override
	public boolean isStoppable() {
		return true;
	}

	/**
	 * Weights the download at 90% and validation at 10% of a 0–100 scale. With contentSize 1000,
	 * 500 bytes read and none validated, the result is (500*90)/1000 = 45; a fully read and
	 * validated file gives 100. A zero size yields 0 instead of dividing by zero.
	 */
	@Override
	public int getProgress() {
		int progress = 0;
		if (contentSize != 0) {
			progress = (int) (((totalRead * 90) + (bytesValidated.get() * 10)) / contentSize);
		}
		return progress;
	}

	@Override
	public String getDescription() {
		return "Download reference data";
	}

	public String getStatusDescription() {
		return currentActivity;
	}

	public String getDescToolTip() {
		return "Downloading " + url;
	}

	public File getDownloadedFile() {
		return downloadedFile;
	}

	@Override
	 public List<String> getOutputReferences(ApplicationContext ac) {
		return Collections.<String>emptyList();
	}

	@Override
	public AlgoLog getLogs(ApplicationContext ac) {
		return null;
	}

	/**
	 * On error the only message is the last activity text, such as the validation or download
	 * failure text.
	 */
	@Override
	public List<String> getMessages(ApplicationContext ac) {
		if (getTerminatedReason() == TerminationReason.ERROR_OCCURRED) {
			return CreateList.of(currentActivity);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public List<ThinException> getServerExceptions() {
		return Collections.<ThinException>emptyList();
	}

	@Override
	public String toString() {
		return "ReferenceDataDownloader [md5sum=" + md5sum + ", downloaderMutex=" + downloaderMutex
				+ ", downloadedFile=" + downloadedFile + ", contentSize=" + contentSize + ", totalRead=" + totalRead
				+ ", bytesValidated=" + bytesValidated + ", downloadSuccess=" + downloadSuccess + ", downloader="
				+ downloader + ", url=" + url + ", currentActivity=" + currentActivity + ", tempDir=" + tempDir
                + ", externalDestinationFolderPath=" + externalDestinationFolderPath
                + ", terminateOnFail=" + terminateOnFail + "]";
	}
}

/*
 * First step of a download: it wraps a ReferenceDataDownloader built from the request's URL and
 * checksum and the context's data source. The callback relays properties to the context. When the
 * download completes, it attaches an ImportTask that reuses the same downloader and its file. A
 * download failure or a failed validation is reported through context.fail.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadRequest;
import com.zalvevio.referencedata.ReferenceDataDownloader;

class DownloadFileTask extends AbstractDownloadTask {

	private final ReferenceDataDownloader downloader;

	public DownloadFileTask(ReferenceDataItemDownloadRequest request, DownloadContext context) {
		super(request, context);


		String url = request.getUrl();
		String md5sum = request.getMd5sum();
		DownloadCallback listener = new DownloadCallback();

		// The callback is an inner class, so the downloader's events act on this task's context
		// and request.
		this.downloader = new ReferenceDataDownloader(url, md5sum, context.getDataSource(), listener);
	}


	@Override
	public String getCurrentActivity() {
		return downloader.getCurrentActivity();
	}


	@Override
	public double getWeight() {
		return downloader.getProgress();
	}


	@Override
	public void start() throws Exception {
		downloader.start();
	}


	@Override
	public boolean isCancellable() {
		return downloader.isCancellable();
	}


	@Override
	public void abort() {
		cancelDownload();
	}

	@Override
	public boolean isSuspendable() {
		return downloader.isSuspendable();
	}


	@Override
	public void retry() throws Exception {
		downloader.retry();

	}


	@Override
	public void resume() throws Exception {
		downloader.resume();

	}

	/**
	 * This step accounts for 0.7 of the whole job, and ImportTask for the remaining 0.3, so the
	 * two fractions sum to 1.
	 */
	@Override
	public double getFraction() {
		return 0.7;
	}

	private void cancelDownload() {
		downloader.cleanUp();

	}


	private void startImport() {
		// The import step receives this downloader so that it can read the downloaded file and
		// clean it up once importing ends.
		enqueue(new ImportTask(request, context, downloader));        	
	}

	private class DownloadCallback implements ReferenceDataDownloader.DownloaderCallback {


		@Override
		public String getProperty(String key) {
			return context.getProperty(key);
		}

		@Override
		public void setProperty(String key, String value) {
			context.setProperty(key, value);

		}

		@Override
		public void onDownloadComplete() {
			startImport();
		}

		@Override
		public void onDownloadFailed(Exception e) {
			context.fail("Download failed", e);
		}

		@Override
		public void onValidationFailed() {
			// The downloaded file is removed before the failure is reported.
			cancelDownload();
			context.fail("Validation of downloaded file failed", null);
		}

		@Override
		public void onStarted() {
			context.suspend();
		}

		@Override
		public void onResumed() {
			context.cancel();
		}
	}



}

/*
 * Second step of a download: it imports the file that the downloader fetched into the request's
 * target path, name and location, through the context's loader. Progress and the activity text
 * come from its own GeneralActivity. A normal finish cleans up the downloader's files and marks
 * the context complete; an interrupted import cleans up and cancels the context instead.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.process.GeneralActivity;
import com.zalvevio.api.clc.referencedata.ReferenceDataLocation;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadRequest;
import com.zalvevio.referencedata.ReferenceDataDownloader;

import java.io.File;

class ImportTask extends AbstractDownloadTask {


	private final ReferenceDataDownloader downloader;
	private final File file;
	private final GeneralActivity activity = new GeneralActivity();
	/**
	 * Set once the importer returns or is interrupted.
	 */
	private boolean imported;

	public ImportTask(ReferenceDataItemDownloadRequest request, DownloadContext context, ReferenceDataDownloader downloader) {
		super(request, context);
		this.downloader = downloader;
		this.file = downloader.getFile();
		activity.setCurrentActivity("Importing " + file.getName());
	}

	@Override
	public String getCurrentActivity() {
		return activity.getCurrentActivity();
	}

	@Override
	public void start() throws Exception {        		
		ReferenceDataImporter importer = context.getLoader();
		File file = downloader.getFile();
		String targetPath = this.request.getPath();
		String targetName = this.request.getTargetName();
		ReferenceDataLocation location = this.request.getLocation();
		try {
			// Exceptions other than InterruptedException leave start() with no cleanup and no
			// change to the context.
			importer.importReferenceData(file, targetPath, targetName, location, activity);
			imported = true;
			downloader.cleanUp();
			context.complete();
		} catch (InterruptedException e) {
			imported = true;
			downloader.cleanUp();
			context.cancel();
		}

	}


	@Override
	public double getFraction() {
		// The remaining 0.3 of the job, after the 0.7 that DownloadFileTask accounts for.
		return 1 - 0.7;
	}

	@Override
	public double getWeight() {
		return activity.getProgress();

	}


	@Override
	public boolean isCancellable() {
		if(!imported) {
			activity.stopProcess();
			return true;
		}
		return false;

	}



}

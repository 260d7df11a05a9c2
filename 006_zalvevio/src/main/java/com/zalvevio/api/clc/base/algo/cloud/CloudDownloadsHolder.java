package com.zalvevio.api.clc.base.algo.cloud;

import com.zalvevio.api.base.algo.cloud.CloudDownloadFile;
import com.zalvevio.api.base.algo.cloud.CloudDownloads;
import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;

/**
 * Object for holding reference to {@link CloudDownloads}.
 */
public class CloudDownloadsHolder {

	/**
	 * Null means no cloud translation, and every lookup returns the local path.
	 */
	private CloudDownloads cloudDownloads;


	/**
	 * Get downloads cloud object.
	 *
	 * @return cloud downloads object or null, if none has been set
	 */
	public CloudDownloads getCloudDownloads() {
		return cloudDownloads;
	}


	/**
	 * Set downloads cloud object to a new input.
	 * This allows for a possibility to register a newly-created object.
	 *
	 * @param cloudDownloads new cloud object or null to disable
	 */
	public void setCloudDownloads(CloudDownloads cloudDownloads) {
		this.cloudDownloads = cloudDownloads;
	}


	/**
	 * Get path for file.
	 * This will try to translate a local downloaded file to the given cloud file.
	 * In case of failure, the original local path will be used.
	 *
	 * @param file file to get path for
	 * @return path
	 */
	public String getCloudOrLocalPath(File file) {
		// Keeps any user name and password in the returned URL.
		return getCloudOrLocalPath(file, false);
	}


	/**
	 * Get path for file.
	 * This will try to translate a local downloaded file to the given cloud file.
	 * In case of failure, the original local path will be used.
	 *
	 * @param file file to get path for
	 * @param stripUserinfo if url passwords and usernames should be stripped from URL
	 * @return path
	 */
	public String getCloudOrLocalPath(File file, boolean stripUserinfo) {
		final String localPath = file.getPath();
		// Without registered downloads there is nothing to translate.
		if (cloudDownloads == null) {
			return localPath;
		}
		final Collection<CloudDownloadFile> files = cloudDownloads.getFiles();
		// The first download that is the same file as the argument wins, and its cloud URL
		// replaces the local path.
		for (CloudDownloadFile dlFile : files) {
			final File downloadedFile = dlFile.getDownloadedFile();
			try {
				// isSameFile matches different spellings of one file. It may throw if a file is
				// missing, and that entry is skipped.
				if (!Files.isSameFile(downloadedFile.toPath(), file.toPath())) {
					continue;
				}
				final ClcCloudFileUrl cloudFileUrl = dlFile.getCloudFileUrl();
				// Stripping removes user name and password so credentials do not appear in the
				// returned path.
				if (stripUserinfo) {
					return ImportUtils.getResourceWithoutUserInfo(cloudFileUrl);
				} else {
					return cloudFileUrl.getResource();
				}
			} catch (IOException ex) {
				// Ignore this. Continue search
			}
		}
		// Reached when no download matches, including an empty download list.
		return localPath;
	}


	/**
	 * Get function that translates a local {@link File} to a path. It will either use a given cloud file to translate, or use the local path.
	 *
	 * @return path function
	 */
	public ImportUtils.PathFunction getPathFunction() {
		return new CloudPathFunction();
	}


	/**
	 * Inner class for path lookup from local file (either cloud file name or local path)
	 */
	private class CloudPathFunction implements ImportUtils.PathFunction {

		@Override
		public String getPath(File f) {
			// Always strips user info, unlike the one-argument getCloudOrLocalPath.
			return getCloudOrLocalPath(f, true);
		}

	}

}

/*
 * Callback for the outcome of downloading one file source for an organism. Two error overloads
 * separate failures by exception type, and success reports how many retries were needed.
 */
package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.clc.download.DownloadFailureException;
import com.zalvevio.api.clc.download.FileSource;
import com.zalvevio.api.clc.download.SourceDownloadException;
import com.zalvevio.genomics.base.gis.download.model.SourceOrganism;

public interface DownloadReporter {

	void reportError(DownloadFailureException e, FileSource source, SourceOrganism organism);

	void reportError(SourceDownloadException e, FileSource source, SourceOrganism organism);

	void reportSuccess(int numberOfRetries, FileSource source, SourceOrganism organism);

}

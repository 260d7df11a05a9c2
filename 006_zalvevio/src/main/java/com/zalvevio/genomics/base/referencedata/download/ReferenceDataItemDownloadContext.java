/*
 * Lets a download runnable reach back into its job. Through it a runnable can hand over the next
 * runnable, record and look up partial downloads by URL, and get temp dirs, callbacks and the
 * persistence handler. It also reports suspended and terminal states.
 */
package com.zalvevio.genomics.base.referencedata.download;

import com.zalvevio.genomics.base.referencedata.ReferencePersistenceHandler;
import com.zalvevio.referencedata.TempDirProvider;

import java.util.Collection;

/**
 * Environment for the {@link ReferenceDataItemDownloadJob}
 *
 */
interface ReferenceDataItemDownloadContext {

	void startItemDownloadRunnable(ReferenceDataItemDownloadRunnableBase runnable);

	String getPartialDownload(String url);

	void putPartialDownload(String url, String absolutePath);

	TempDirProvider getTempDirProvider();

	void onCancelled();

	void onSuspended();

	void onFailure(String msg, Exception e);

	void onCompleted();

	Collection<BiomedicalReferenceDataItemDownloadCallback> getCallbacks();

	ReferencePersistenceHandler getReferencePersistenceHandler();

}

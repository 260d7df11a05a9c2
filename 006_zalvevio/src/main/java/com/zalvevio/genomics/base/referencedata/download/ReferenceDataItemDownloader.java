/*
 * Contract for starting reference-data item downloads and then steering them by token.
 * downloadItem returns a response that can carry a token. The status, cancel, suspend, resume and
 * retry calls each take that token and answer with a result value rather than a boolean, and each
 * may throw ReferenceDataItemDownloadException.
 */
package com.zalvevio.genomics.base.referencedata.download;

import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadRequest;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadResponse;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadStatus;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadCancelResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadResumeResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadRetryResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadSuspendResult;

public interface ReferenceDataItemDownloader {

    /**
     * The callback is attached to the job that serves the request; in the local implementation the
     * response says whether a download started, was already running or was already done.
     */
    ReferenceDataItemDownloadResponse downloadItem(ReferenceDataItemDownloadRequest request, BiomedicalReferenceDataItemDownloadCallback callback) throws ReferenceDataItemDownloadException;
    ReferenceDataItemDownloadStatus queryDownloadItemStatus(String token) throws ReferenceDataItemDownloadException;
    ReferenceItemDownloadCancelResult cancelItem(String token) throws ReferenceDataItemDownloadException;
    ReferenceItemDownloadSuspendResult suspendItem(String token) throws ReferenceDataItemDownloadException;
    ReferenceItemDownloadResumeResult resumeItem(String token) throws ReferenceDataItemDownloadException;
    ReferenceItemDownloadRetryResult retryItem(String token) throws ReferenceDataItemDownloadException;
}

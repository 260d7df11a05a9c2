/*
 * Declares the server operations for reference data item downloads. A download can be started to
 * get a token back, or run directly under a DirectControllable. By token, a download can be
 * queried, cancelled, suspended, resumed or retried. Every operation reports failure as
 * ReferenceDataItemDownloadServiceException.
 */
package com.zalvevio.api.genomics.base.referencedata.command;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadCancelResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadResumeResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadRetryResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadSuspendResult;

public interface ReferenceDataItemDownloadCommandDirect extends DirectServerCommand
{
    public BeginItemDownloadResponseDirectCommandBean beginDownloadReferenceDataItem(ItemDownloadRequestDirectCommandBean request) throws ReferenceDataItemDownloadServiceException;
    /**
     * Unlike beginDownloadReferenceDataItem, this takes a DirectControllable and returns a full
     * response bean instead of a token and type.
     */
    public ItemDownloadResponseDirectCommandBean downloadReferenceDataItem(ItemDownloadRequestDirectCommandBean request, DirectControllable control) throws ReferenceDataItemDownloadServiceException;
    public ItemDownloadStatusCommandBean queryDownloadItemStatus(String token) throws ReferenceDataItemDownloadServiceException;
    public ReferenceItemDownloadCancelResult cancelItem(String token) throws ReferenceDataItemDownloadServiceException;
    public ReferenceItemDownloadSuspendResult suspendItem(String token) throws ReferenceDataItemDownloadServiceException;
    public ReferenceItemDownloadResumeResult resumeItem(String token) throws ReferenceDataItemDownloadServiceException;
    public ReferenceItemDownloadRetryResult retryItem(String token) throws ReferenceDataItemDownloadServiceException;
}

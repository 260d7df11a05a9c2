package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadRequest;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadResponse;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadStatus;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadCancelResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadResumeResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadRetryResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadSuspendResult;

/**
 * Callers identify a download only by the token that startDownload returns, and every other method
 * looks the download up by that token. Cancel, suspend, resume and retry report their outcome
 * through the returned result, including the case of an unknown token. A download moves between
 * enqueued, running, suspended and failed states. Resume applies only to suspended downloads, and
 * retry applies only to failed ones.
 */
public interface ReferenceDataDownloadService {


	/**
	 * Start to download an item. 
	 * <p>
	 * If the item is already being downloaded, this method will return {@link ReferenceDataItemDownloadResponse#alreadyDownloading(String)} and the returned token will match the token of the original download. 
	 * <p>
	 * If the item is already present on the system, this method will return {@link ReferenceDataItemDownloadResponse#alreadyDownloaded()}.
	 * <p>
	 * Otherwise the item will be queued for download and the returned response will be {@link ReferenceDataItemDownloadResponse#started(String)}, and the returned token can be used to identify the download by calling {@link #getStatus(String)}.
	 * 
	 * @param request the download request, specifying the URL of the item
	 * @param listener a listener that listens for events coming from the download
	 * @return a response describing the status in the response type and possibly with a token 
	 * @throws GenomicsException if the download could not be started
	 */
	public abstract ReferenceDataItemDownloadResponse startDownload(ReferenceDataItemDownloadRequest request, DownloadListener listener) throws GenomicsException;

	/**
	 * Get the status of the current download. The status will contain activity and progress information
	 * as well as the current {@link ReferenceDataItemDownloadStatusType status type}
	 * 
	 * @param token the download token, which was returned by {@link #startDownload(ReferenceDataItemDownloadRequest, DownloadListener)}.
	 */
	public abstract ReferenceDataItemDownloadStatus getStatus(String token) throws GenomicsException;

	/**
	 * Cancel the download identified by the given token.
	 * 
	 * @param token the token identifying the download
	 * @return a result showing if the cancellation succeeded or why it did not
	 */
	public abstract ReferenceItemDownloadCancelResult cancel(String token) throws GenomicsException;

	/**
	 * Suspend the download identified by the given token.
	 * <p>
	 * If this succeeds, the download status will change to {@link ReferenceDataItemDownloadStatusType#SUSPENDED}.
	 * 
	 * @param token the token identifying the download
	 * @return a result showing if the suspension succeeded or why it did not
	 */
	public abstract ReferenceItemDownloadSuspendResult suspend(String token) throws GenomicsException;

	/**
	 * Resume the download identified by the given token.
	 * <p>
	 * If this succeeds, the download status will change from {@link ReferenceDataItemDownloadStatusType#SUSPENDED}
	 * to either {@link ReferenceDataItemDownloadStatusType#ENQUEUED} or {@link ReferenceDataItemDownloadStatusType#RUNNING}.
	 * 
	 * @param token the token identifying the download
	 * @return a result showing if the resuming succeeded or why it did not
	 */
	public abstract ReferenceItemDownloadResumeResult resume(String token) throws GenomicsException;

	/**
	 * Retry the download identified by the given token.
	 * <p> This will restart a download that has failed.
	 * 
	 * @param token the token identifying the download
	 * @return a result showing if the downloading has been restarted or why it did not
	 */
	public abstract ReferenceItemDownloadRetryResult retry(String token) throws GenomicsException;


}
